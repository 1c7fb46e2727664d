/*
 * Shows one image full screen in a zoomable PhotoView, loading the URL from the "IMAGE_URL" extra
 * through GlideApp.
 */
package com.valtevik.kitapsozleri;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.valtevik.kitapsozleri.Functions.GlideApp;

public class ActivityUserImage extends AppCompatActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_image);
        Intent intent = getIntent();
        String imgUrl = intent.getStringExtra("IMAGE_URL");
        PhotoView photoView = findViewById(R.id.photo_view);
        // Uses the base context rather than the activity.
        GlideApp.with(getBaseContext())
                .load(imgUrl)
                .into(photoView);
    }
}
