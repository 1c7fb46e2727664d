/*
 * Previews a cropped profile picture and lets the user accept it. The main and thumbnail crops are
 * decoded from byte arrays held in Constants, which must already be filled when this activity
 * starts, and only the main one is shown. Choosing the set-image menu item returns RESULT_OK to
 * the caller and closes the screen.
 */
package com.valtevik.kitapsozleri;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;

public class ActivityProfileImage extends AppCompatActivity {

    ImageView imgProfile;
    Bitmap bmp, bmpThumb;
    DBFunctions dbFunctions = new DBFunctions();
    MenuInflater inflater;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image);

        context = this;
        imgProfile = findViewById(R.id.img_profile);
        bmp = BitmapFactory.decodeByteArray(Constants.bytesCroppedMain, 0, Constants.bytesCroppedMain.length);
        bmpThumb = BitmapFactory.decodeByteArray(Constants.bytesCroppedThumb, 0, Constants.bytesCroppedThumb.length);
        imgProfile.setImageBitmap(bmp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflater = getMenuInflater();
        // Clears the menu before inflating, so its items are not added twice.
        menu.clear();
        inflater.inflate(R.menu.menu_profile_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_set_image:
                // No result intent is attached, so the caller only learns that the user accepted.
                setResult( Activity.RESULT_OK );
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
