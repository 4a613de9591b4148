/*
 * Shows a searchable list of tips read from the Firebase Realtime Database under "tricks", with
 * one native content ad above it. onCreate connects the RecyclerView adapter to the tricks list
 * and the search box to searchTips, then starts getTricks and refreshAd. getTricks keeps allTricks
 * as the full copy of the database and tricks as the subset on screen. searchTips refills tricks
 * from allTricks by a case-insensitive title match, so both typing and each database update end in
 * the same filtering step. onDestroy removes the listener that getTricks registered, so getTricks
 * must have run first.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class PrivacyTipsActivity extends AppCompatActivity {
    /**
     * The list the adapter shows; searchTips rebuilds it from allTricks, so it may hold only a
     * filtered subset.
     */
    ArrayList<Trick> tricks = new ArrayList<>();
    /**
     * Full set of tricks from the latest database update. Only the listener in getTricks writes
     * it, and searchTips reads it as the source to filter.
     */
    ArrayList<Trick> allTricks = new ArrayList<>();

    TipsAdapter adapter;
    FrameLayout frameLayout;
    CardView ad_card_view;
    DatabaseReference tricksRef;
    ValueEventListener tricksListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_tips);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Tricks and Tips");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //////////Ad Stuff
        ad_card_view = (CardView) findViewById(R.id.ad_card_view);
        this.frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given the tricks list itself. Code here only clears and refills that list
        // in place and then calls notifyDataSetChanged; it never reassigns the field.
        adapter = new TipsAdapter(PrivacyTipsActivity.this, tricks);
        recyclerView.setAdapter(adapter);
        recyclerView.setNestedScrollingEnabled(false);

        EditText editText = (EditText) findViewById(R.id.search);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after each edit, so every keystroke rebuilds the shown list from allTricks.
                searchTips(editable.toString());
            }
        });

        // Both calls are asynchronous, so the tips and the ad can arrive in either order.
        getTricks();
        // Only the content ad format is requested. Passing false for both flags would just show
        // the toast in refreshAd and load nothing.
        refreshAd(false,true);
    }

    /**
     * Keeps each trick whose title contains the search text, ignoring case, in allTricks order.
     * For example, with titles "Hide Last Seen" and "Backup Chats", the search "SEEN" keeps only
     * the first.
     */
    void searchTips(String search) {
        tricks.clear();

        for (int i = 0; i < allTricks.size(); i++) {
            Trick trick = allTricks.get(i);
            if (trick.getTitle().toLowerCase().contains(search.toLowerCase()))
                tricks.add(trick);
        }

        // tricks was changed in place, and the adapter learns of that only through this call.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and is handled like the
        // back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    void getTricks() {
        // This listener stays registered until onDestroy, so it fires once at start and again on
        // every change under "tricks". Each time, both lists are rebuilt from scratch.
        tricksRef = FirebaseDatabase.getInstance().getReference().child("tricks");
        // addValueEventListener returns the listener it was given. Keeping it in tricksListener is
        // what lets onDestroy remove it.
        tricksListener = tricksRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Both lists are emptied and the adapter notified before refilling, so entries
                    // from the previous snapshot never sit beside new ones.
                    tricks.clear();
                    allTricks.clear();
                    adapter.notifyDataSetChanged();
                    // Each child of "tricks" becomes one Trick. Its sub-children "1" to "5" each
                    // supply ad, title, content, bg and image, which go to the unsuffixed setters
                    // for "1" and the 2 to 5 suffixed setters for the rest. "id" supplies the id.
                    for (DataSnapshot suggestionSnapshot : dataSnapshot.getChildren()) {
                        Trick trick = new Trick();
                        trick.setAd((Boolean) suggestionSnapshot.child("1").child("ad").getValue());
                        trick.setAd2((Boolean) suggestionSnapshot.child("2").child("ad").getValue());
                        trick.setAd3((Boolean) suggestionSnapshot.child("3").child("ad").getValue());
                        trick.setAd4((Boolean) suggestionSnapshot.child("4").child("ad").getValue());
                        trick.setAd5((Boolean) suggestionSnapshot.child("5").child("ad").getValue());


                        // From here on every value is read through toString. If a child lacks one
                        // of these fields, getValue returns null and this throws. The catch below
                        // then ends the loop before searchTips runs, leaving both lists with only
                        // the tricks added before that child.
                        trick.setTitle(suggestionSnapshot.child("1").child("title").getValue().toString());
                        trick.setTitle2(suggestionSnapshot.child("2").child("title").getValue().toString());
                        trick.setTitle3(suggestionSnapshot.child("3").child("title").getValue().toString());
                        trick.setTitle4(suggestionSnapshot.child("4").child("title").getValue().toString());
                        trick.setTitle5(suggestionSnapshot.child("5").child("title").getValue().toString());


                        trick.setContent(suggestionSnapshot.child("1").child("content").getValue().toString());
                        trick.setContent2(suggestionSnapshot.child("2").child("content").getValue().toString());
                        trick.setContent3(suggestionSnapshot.child("3").child("content").getValue().toString());
                        trick.setContent4(suggestionSnapshot.child("4").child("content").getValue().toString());
                        trick.setContent5(suggestionSnapshot.child("5").child("content").getValue().toString());

                        trick.setColor(suggestionSnapshot.child("1").child("bg").getValue().toString());
                        trick.setColor2(suggestionSnapshot.child("2").child("bg").getValue().toString());
                        trick.setColor3(suggestionSnapshot.child("3").child("bg").getValue().toString());
                        trick.setColor4(suggestionSnapshot.child("4").child("bg").getValue().toString());
                        trick.setColor5(suggestionSnapshot.child("5").child("bg").getValue().toString());

                        trick.setImage(suggestionSnapshot.child("1").child("image").getValue().toString());
                        trick.setImage2(suggestionSnapshot.child("2").child("image").getValue().toString());
                        trick.setImage3(suggestionSnapshot.child("3").child("image").getValue().toString());
                        trick.setImage4(suggestionSnapshot.child("4").child("image").getValue().toString());
                        trick.setImage5(suggestionSnapshot.child("5").child("image").getValue().toString());

                        trick.setId(suggestionSnapshot.child("id").getValue().toString());
                        Log.d("Image ", "Image Shot  " + suggestionSnapshot.child("1").child("image").getValue().toString());
                        Log.d("Image ", "Image Shot  " + suggestionSnapshot.child("2").child("image").getValue().toString());
                        Log.d("Image ", "Image Shot  " + suggestionSnapshot.child("3").child("image").getValue().toString());
                        Log.d("Image ", "Image Shot  " + suggestionSnapshot.child("4").child("image").getValue().toString());
                        Log.d("Image ", "Image Shot  " + suggestionSnapshot.child("5").child("image").getValue().toString());


                        Log.d("Shot", "Shot " + suggestionSnapshot);
                        // The same Trick instance goes into both lists, so tricks and allTricks
                        // share objects.
                        tricks.add(trick);
                        allTricks.add(trick);


                    }

                    // Shows the reloaded set, filtered again by the text already in the search box.
                    searchTips(((EditText) findViewById(R.id.search)).getText().toString());
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } catch (Exception e) {
                    // The exception is only printed. The listener stays registered, so the next
                    // change under "tricks" rebuilds the lists again.
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops database callbacks from touching this activity's lists and views after it is
        // destroyed. tricksRef and tricksListener are set by getTricks in onCreate.
        tricksRef.removeEventListener(tricksListener);
        super.onDestroy();
    }

    /**
     * AdMob ad unit identifier passed to AdLoader.Builder in refreshAd.
     */
    private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    // A native ad loader is used to load ads.
    private void refreshAd(boolean requestNativeAd, boolean requestContentAd) {
        // With both flags false, no loader is built and a toast explains why.
        if (!requestNativeAd && !requestContentAd) {
            Toast.makeText(this, "At least one ad format must be checked to request an ad.",
                    Toast.LENGTH_SHORT).show();
            return;
        }


        AdLoader.Builder builder = new AdLoader.Builder(this, ADMOB_AD_UNIT_ID);

        if (requestContentAd) {
            // Each loaded ad gets a freshly inflated view, and removeAllViews makes the new ad
            // replace any earlier one in frameLayout instead of stacking below it.
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {

                    // The view is inflated with no parent. addView then gives it frameLayout's
                    // default layout params rather than those in the layout file.
                    NativeContentAdView adView = (NativeContentAdView) getLayoutInflater()
                            .inflate(R.layout.ad_content, null);
                    populateContentAdView(ad, adView);
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);

                }
            });
        }

        // Video assets in the ad start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        // A failed load is only logged with its error code, and frameLayout keeps whatever it
        // showed before.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Error", "Failed to load ad " + errorCode);
            }
        }).build();

        // Loading is asynchronous; the listeners above run later, when the ad arrives or fails.
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Populates a {@link NativeContentAdView} object with data from a given
     * {@link NativeContentAd}.
     *
     * @param nativeContentAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    private void populateContentAdView(NativeContentAd nativeContentAd,
                                       NativeContentAdView adView) {
        // Each asset view is registered with the ad view first, so setNativeAd at the end can find
        // them.
        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));


        // Some assets are guaranteed to be in every NativeContentAd.
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeContentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());

        List<NativeAd.Image> images = nativeContentAd.getImages();

        // Only the first image is shown. With no images, the image view keeps what the layout gave
        // it.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Some aren't guaranteed, however, and should be checked.
        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // INVISIBLE rather than GONE keeps the logo's space, so the layout does not shift between
        // ads with and without a logo.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // Called last, after every asset view is registered and filled.
        adView.setNativeAd(nativeContentAd);
    }

}
