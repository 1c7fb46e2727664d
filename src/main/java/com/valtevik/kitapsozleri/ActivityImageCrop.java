/*
 * Shows a square cut of the decoded image that follows the seek bar. On confirm it hands the JPEG
 * bytes back through static Constants fields. getCrop reads the bar's progress each time, so the
 * bar's maximum has to be set before the first crop is drawn.
 */
package com.valtevik.kitapsozleri;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.valtevik.kitapsozleri.Functions.Constants;

import java.io.ByteArrayOutputStream;

/**
 * Crops the image at "image_path" to its largest square; the seek bar moves the square along the
 * longer side. The crop is returned with RESULT_OK as JPEG bytes in Constants.bytesCroppedMain,
 * and for "profile_images" also as a thumbnail in Constants.bytesCroppedThumb.
 */
public class ActivityImageCrop extends AppCompatActivity {

    Bitmap bitmap;
    ImageView imgCrop;
    SeekBar sbCrop;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        type = getIntent().getStringExtra("type");
        bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image_path"));
        imgCrop = findViewById(R.id.img_crop);
        sbCrop = findViewById(R.id.seek_crop);
        // The bar runs over the part of the longer side the square leaves out; it starts centred.
        sbCrop.setMax(Math.abs(bitmap.getWidth() - bitmap.getHeight()));
        sbCrop.setProgress(sbCrop.getMax() / 2);
        imgCrop.setImageBitmap(getCrop());
        sbCrop.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                imgCrop.setImageBitmap(getCrop());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.button_crop).setOnClickListener(v -> {
            Bitmap crop = getCrop();
            Constants.bytesCroppedMain = getJpeg(crop);
            // The crop is already square, so scaling it to 200x200 keeps its proportions.
            if ("profile_images".equals(type))
                Constants.bytesCroppedThumb = getJpeg(Bitmap.createScaledBitmap(crop, 200, 200, true));
            setResult(RESULT_OK);
            finish();
        });
    }

    private Bitmap getCrop() {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int offset = sbCrop.getProgress();
        // Only the longer axis uses the offset. For a square image the maximum is 0, so the whole
        // image is returned.
        return Bitmap.createBitmap(bitmap, bitmap.getWidth() > size ? offset : 0, bitmap.getHeight() > size ? offset : 0, size, size);
    }

    private byte[] getJpeg(Bitmap bmp) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG with the least loss.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
