/*
 * Shows the entries under the Firebase interactive node as a two-column grid and loads one native
 * content ad into a placeholder frame. onViewCreated builds the grid and adapter over the urls and
 * ids lists, then starts a persistent listener through getStatuses and requests the ad. Each data
 * change clears both lists and refills them in matching order, so index i of urls belongs with
 * index i of ids. onDestroyView detaches the listener through ref and listener, which getStatuses
 * must already have set. A loaded ad is bound by populateContentAdView and replaces whatever the
 * frame held.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class InteractiveStatusFragment extends Fragment {

    /**
     * Ad unit ID given to AdLoader.Builder for every request that refreshAd makes.
     */
    private static final String ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public InteractiveStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Parallel lists given to AdminStatusAdapter at creation; getStatuses clears and refills these
     * same objects rather than replacing them.
     */
    ArrayList<String> urls = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();
    AdminStatusAdapter adapter;
    FrameLayout frameLayout;
    CardView ad_card_view;
    /**
     * Kept so onDestroyView can remove exactly the listener that getStatuses attached.
     */
    DatabaseReference ref;
    ValueEventListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_interactive_status, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // A span count of 2 lays the items out in two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        ad_card_view = (CardView) view.findViewById(R.id.ad_card_view);
        frameLayout = (FrameLayout) view.findViewById(R.id.fl_adplaceholder);

        // Both lists are still empty here; they fill once the first Firebase snapshot arrives.
        adapter = new AdminStatusAdapter(getActivity(),urls,ids,false,"interactive");
        recyclerView.setAdapter(adapter);
        // With nested scrolling off, scrolling of the grid is left to an enclosing scroll
        // container.
        recyclerView.setNestedScrollingEnabled(false);

        getStatuses();
        // Requests only content ads; if both arguments were false, refreshAd would show a toast
        // and load nothing.
        refreshAd(false, true);

    }

    void getStatuses(){
        // The listener stays attached until onDestroyView and rebuilds both lists on every change
        // under "interactive".
        ref = FirebaseDatabase.getInstance().getReference().child("interactive");
        listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {

                    // Clearing first means entries removed from the database also disappear, and
                    // the notify right after tells the adapter the lists are empty before they are
                    // refilled.
                    urls.clear();
                    ids.clear();
                    adapter.notifyDataSetChanged();
                    for (DataSnapshot child: dataSnapshot.getChildren()) {
                        // A child missing "url" or "id" is skipped, so both lists stay parallel.
                        Object url = child.child("url").getValue(), id = child.child("id").getValue();
                        if (url == null || id == null)
                            continue;
                        urls.add(url.toString());
                        ids.add(id.toString());
                    }

                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }

                }
                catch (Exception e){
                    // An exception during the rebuild is only printed, so the lists keep whatever
                    // had been added up to that point.
                    e.printStackTrace();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops database callbacks from changing the lists and adapter after the
        // view is gone.
        ref.removeEventListener(listener);
        super.onDestroyView();
    }

    /**
     * Only requestContentAd chooses a format; requestAppInstallAds is read only in the check that
     * both flags are false.
     */
    private void refreshAd(boolean requestAppInstallAds, boolean requestContentAd) {

        if (!requestAppInstallAds && !requestContentAd) {
            Toast.makeText(getContext(), "At least one ad format must be checked to request an ad.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(getContext(), ADMOB_AD_UNIT_ID);

        if (requestContentAd) {

            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    NativeContentAdView adView = (NativeContentAdView) getLayoutInflater()
                            .inflate(R.layout.ad_content, null);
                    populateContentAdView(ad, adView);
                    // Removing all views before adding keeps at most one ad in the placeholder,
                    // even if the load listener fires again.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            });
        }

        // Video ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        // A load failure is only logged with its error code; no retry is made.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("Error","Failed to load ad "+errorCode);
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    private void populateContentAdView(NativeContentAd nativeContentAd,
                                       NativeContentAdView adView) {
        // The asset views are registered on the NativeContentAdView before setNativeAd is called
        // at the end, so the SDK knows which views hold which asset.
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

        // With an empty image list, the image view keeps whatever the layout gave it.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // Some aren't guaranteed, however, and should be checked.
        NativeAd.Image logoImage = nativeContentAd.getLogo();

        if (logoImage == null) {
            // INVISIBLE keeps the logo's space in the layout, unlike GONE.
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeContentAd);
    }
}
