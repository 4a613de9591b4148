/*
 * Shows one image full screen, loaded by Glide from the string extra IMAGE_URL, and finishes when
 * the close icon is tapped.
 */
package com.tools.whatsbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class FullScreenImageActivity extends AppCompatActivity {

    /**
     * The intent extra key for the image source; callers put the URL under this name.
     */
    public static String IMAGE_URL ="IMAGE_URL";
    private ImageView ivZoomView, ivClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        findViews();

        String image = getIntent().getStringExtra(IMAGE_URL);
        // An absent or empty extra leaves the view blank. Exceptions thrown while starting the
        // Glide load are printed, and the screen stays open.
        if (!TextUtils.isEmpty(image)) {
            try {
                Glide.with(this).load(image).into(ivZoomView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void findViews() {
        ivClose = (ImageView)findViewById(R.id.iv_close);
        ivZoomView = (ImageView)findViewById(R.id.iv_zoom_view);
    }

}
