/*
 * Builds a shareable quote picture. A background image and an author image are downloaded off the
 * UI thread, then AMLFunctions.drawTextToBitmap draws the quote, book name and author name onto
 * them, and the result is shown in imgQuote. Each later change recomputes bmpFinal from the shared
 * fields bmpSelected and bmpAuthor, the two text sizes and the two colors, so those fields must be
 * current before every redraw. Such changes include picking one of ten background thumbnails,
 * moving either text-size seek bar, or cancelling a size edit. Sharing writes the displayed bitmap
 * to external storage as a JPEG and sends it through a chooser, first requesting write permission
 * if it is not held.
 */
package com.valtevik.kitapsozleri;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Random;

public class ActivityImageWithText extends AppCompatActivity {
    ImageView imgQuote, imgSizeOk, imgSizeCancel;
    Bitmap bmpSelected, bmpFinal, bmpAuthor;
    LinearLayout lytBackImages, lytShare, lytFont, lytBackground, lytColorPic, lytOpenFont, lytImageProperties, lytSizeSeekBar, lytSize;
    RelativeLayout lytLoading;

    Context context;
    private Activity activity;
    String COLOR_TYPE;
    HorizontalScrollView lytOpenBackgrounds;

    SeekBar sbSizeQuote, sbSizeBook;
    /**
     * Text sizes are kept in pairs: textSize* is what the picture is drawn with while a seek bar
     * moves, and tempTextSize* is the last value confirmed with imgSizeOk, which imgSizeCancel
     * restores. The starting values 22 and 16 equal twice the seek bars' initial progress of 11
     * and 8.
     */
    float textSizeQuote = 22, tempTextSizeQuote = 22, textSizeBook = 16, tempTextSizeBook = 16;
    /**
     * Seek-bar positions saved at the last confirm, restored together with the temp sizes on
     * cancel.
     */
    int tempSeekProgressQuote = 11, tempSeekProgressBook = 8;

    public final int READ_STORAGE_PERMISSION_REQUEST_CODE = 0;
    public final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0;
    /**
     * Colors passed to every redraw; both start as white in onCreate and nothing in this class
     * changes them afterwards.
     */
    private int mSelectedColorQuote, mSelectedColorBook;

    String quote, imageID, authorName, authorID, bookName;
    /**
     * Picasso keeps only a weak reference to its target, so the background target is held here
     * until its image arrives.
     */
    private Target backgroundTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle( R.string.title_activity_image_on_text );

        setContentView(R.layout.activity_image_with_text);

        context = ActivityImageWithText.this;
        activity = this;

        quote = getIntent().getStringExtra("QUOTE");
        imageID = getIntent().getStringExtra("IMAGE_ID");
        // Without an IMAGE_ID extra a background from 1 to 10 is picked at random, the same range
        // as the thumbnail strip built below: nextInt(10) gives 0 to 9, plus one.
        if(imageID == null){
            imageID = String.valueOf(new Random().nextInt(10) + 1);
        }
        authorName = getIntent().getStringExtra("AUTHOR_NAME");
        authorID = getIntent().getStringExtra( "AUTHOR_ID" );
        bookName = getIntent().getStringExtra( "BOOK_NAME" );
        String page = getIntent().getStringExtra( "PAGE" );
        AMLFunctions.firebaseEvent( context, "share_image", "page", page );

        imgQuote = findViewById( R.id.img_image_with_text);
        lytBackImages = findViewById(R.id.images_linear);
        lytOpenBackgrounds = findViewById(R.id.lyt_open_backgrounds);
        // The background strip, font panel, size panel and properties bar all start hidden; the
        // properties bar appears once the first picture has been drawn.
        lytOpenBackgrounds.setVisibility(View.GONE);
        lytOpenFont = findViewById(R.id.lyt_open_font);
        lytOpenFont.setVisibility(View.GONE);
        imgSizeOk = findViewById(R.id.img_size_ok);
        imgSizeCancel = findViewById(R.id.img_size_cancel);
        lytSizeSeekBar = findViewById(R.id.lyt_size_seek_bar);
        lytImageProperties = findViewById(R.id.lyt_image_properties);
        lytLoading = findViewById(R.id.loadingPanel_home);
        lytImageProperties.setVisibility(View.GONE);

        imgSizeOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirms the size edit by copying the current sizes and seek positions into the
                // temp fields, which become the values a later cancel returns to.
                tempTextSizeQuote = textSizeQuote;
                tempSeekProgressQuote = sbSizeQuote.getProgress();
                tempTextSizeBook = textSizeBook;
                tempSeekProgressBook = sbSizeBook.getProgress();
                lytSizeSeekBar.setVisibility(View.GONE);
                lytOpenFont.setVisibility(View.VISIBLE);
            }
        });

        imgSizeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytSizeSeekBar.setVisibility(View.GONE);
                // Restores the last confirmed sizes. setProgress also fires onProgressChanged when
                // the position differs, and the explicit redraw below covers the case where it
                // does not.
                textSizeQuote = tempTextSizeQuote;
                sbSizeQuote.setProgress(tempSeekProgressQuote);
                textSizeBook = tempTextSizeBook;
                sbSizeBook.setProgress(tempSeekProgressBook);
                lytOpenFont.setVisibility(View.VISIBLE);

                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected, bmpAuthor, quote, bookName, authorName, textSizeQuote, textSizeBook, mSelectedColorQuote, mSelectedColorBook );
                imgQuote.setImageBitmap(bmpFinal);
            }
        });

        sbSizeQuote = findViewById(R.id.sb_size_quote);
        sbSizeBook = findViewById(R.id.sb_size_book);
        lytSizeSeekBar.setVisibility(View.GONE);

        // Both bars run from 0 to 20 and the listeners double the position, so text sizes range
        // from 0 to 40; progress 11 gives 22 and progress 8 gives 16, matching the field defaults.
        sbSizeQuote.setMax(20);
        sbSizeQuote.setProgress(11);

        sbSizeBook.setMax(20);
        sbSizeBook.setProgress(8);
        sbSizeQuote.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Each change redraws the whole picture at once, pairing the new quote size with
                // the current book size and colors.
                textSizeQuote = progress * 2;
                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected, bmpAuthor, quote, bookName, authorName, textSizeQuote, textSizeBook, mSelectedColorQuote, mSelectedColorBook );
                imgQuote.setImageBitmap(bmpFinal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbSizeBook.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                textSizeBook = progress * 2;
                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected, bmpAuthor, quote, bookName, authorName, textSizeQuote, textSizeBook, mSelectedColorQuote, mSelectedColorBook );
                imgQuote.setImageBitmap(bmpFinal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        lytBackground = findViewById(R.id.lyt_background);
        lytShare = findViewById(R.id.lyt_share);
        lytFont = findViewById(R.id.lyt_font);

        // The font, background and size tabs each show their own panel and hide the other two, so
        // these clicks leave at most one editing panel open.
        lytFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytOpenFont.setVisibility(View.VISIBLE);
                lytOpenBackgrounds.setVisibility(View.GONE);
                lytSizeSeekBar.setVisibility(View.GONE);
            }
        });

        lytBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytOpenFont.setVisibility(View.GONE);
                lytOpenBackgrounds.setVisibility(View.VISIBLE);
                lytSizeSeekBar.setVisibility(View.GONE);
            }
        });

        mSelectedColorQuote = ContextCompat.getColor(context, R.color.white);
        mSelectedColorBook = ContextCompat.getColor(context, R.color.white);

        lytShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares at once when write permission is held; otherwise only the request is
                // made, and sharing then happens in onRequestPermissionsResult if the user grants
                // it.
                if(!checkPermissionForWriteExtertalStorage()){
                    try{
                        requestPermissionForWriteExtertalStorage();
                    }catch (Exception e){e.printStackTrace();}
                }else{
                    shareImage();
                }
            }
        });

        // Downloads the starting background and author images; the loading panel stays visible
        // until DownloadImage.onPostExecute hides it.
        new DownloadImage().execute();

        lytColorPic = findViewById( R.id.lyt_color );

        // Builds ten thumbnails numbered 1 to 10; each view's tag holds its number, which
        // drawIntoImageView turns back into the full image URL.
        for(int i=1; i<11; i++){
            ImageView imgView = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These sizes are raw pixels, 100 by 100, not density-scaled values.
            lp.width = 100;
            lp.height = 100;
            imgView.setLayoutParams(lp);
            imgView.setTag(i);
            String imgURL = Constants.BACK_IMAGE_FOLDER + String.valueOf(i) + ".jpg";
            // Thumbnails are resized and center-cropped to quote_image_size, and they show the
            // background drawable until loaded.
            Picasso.with( activity ).load(imgURL).resizeDimen(R.dimen.quote_image_size, R.dimen.quote_image_size).centerCrop().placeholder(R.drawable.background).into(imgView);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawIntoImageView(view);
                }
            });

            LinearLayout lyt = new LinearLayout( activity );
            LinearLayout.LayoutParams lcp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            // Each thumbnail sits in its own centered wrapper with a 30-pixel left margin that
            // spaces out the strip.
            lcp.setMargins( 30, 0, 0, 0 );
            lyt.setLayoutParams( lcp );
            lyt.setOrientation( LinearLayout.VERTICAL );
            lyt.setGravity( Gravity.CENTER );
            lyt.setHorizontalGravity( Gravity.CENTER );
            lyt.setVerticalGravity( Gravity.CENTER );
            lyt.addView( imgView );

            lytBackImages.addView( lyt );
        }

        lytSize = findViewById(R.id.lyt_size);

        lytSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytOpenBackgrounds.setVisibility(View.GONE);
                lytOpenFont.setVisibility(View.GONE);
                lytSizeSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the write request is handled, and sharing runs only when the first result is a
        // grant.
        if (requestCode == WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                shareImage();
            }
        }
    }

    public void shareImage()
    {
        if (Build.VERSION.SDK_INT >= 24) {
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Always writes to the same path, DCIM/Camera/image.jpg under external storage, so each
        // share replaces the previous file; createNewFile returns false when the file exists, and
        // FileOutputStream truncates it.
        File root = Environment.getExternalStorageDirectory();
        String fname = "image.jpg";
        String strFile = root.getAbsolutePath() + "/DCIM/Camera/" + fname;
        File imgFile = new File(strFile);
        try {
            // check if can create a new file.
            imgFile.createNewFile();

            FileOutputStream	fos	=	new FileOutputStream(imgFile);
            // The bitmap is taken from imgQuote, which holds the last bmpFinal set with
            // setImageBitmap, so the shared picture matches what is on screen.
            Bitmap	bitmap = ((BitmapDrawable)imgQuote.getDrawable()).getBitmap();
            bitmap.compress(Bitmap.CompressFormat.JPEG,	100,	fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The intent is built even if writing the file threw, since the exception is only printed.
        // The file URI goes in EXTRA_STREAM and the app hashtag in EXTRA_TEXT.
        Intent  share   =   new Intent( Intent.ACTION_SEND );
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));
        share.putExtra(Intent.EXTRA_TEXT, Constants.APP_HASHTAG);
        startActivity(Intent.createChooser(share, "Share via"));
    }

        /**
         * Returns true only on API 23 or newer with WRITE_EXTERNAL_STORAGE granted; on older
         * versions it returns false, so there the share click takes the request path.
         */
        public boolean checkPermissionForWriteExtertalStorage() {
            int result;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                result = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (result == PackageManager.PERMISSION_GRANTED){
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

            /**
             * The answer arrives asynchronously in onRequestPermissionsResult under
             * WRITE_STORAGE_PERMISSION_REQUEST_CODE. Any failure here is printed and rethrown, and
             * the share click catches it.
             */
            public void requestPermissionForWriteExtertalStorage() throws Exception {
                try {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            WRITE_STORAGE_PERMISSION_REQUEST_CODE);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

    private void drawIntoImageView(View view){

        // The clicked thumbnail's tag, 1 to 10, selects the full-size background; for example, tag
        // 3 loads BACK_IMAGE_FOLDER + "3.jpg".
        String imgURL = Constants.BACK_IMAGE_FOLDER + view.getTag() + ".jpg";

        Picasso.with( context ).load(imgURL).into(backgroundTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                // The new background replaces bmpSelected and the picture is redrawn with the
                // author image, sizes and colors already held. A failed load does nothing, so the
                // previous background stays.
                bmpSelected = b;
                bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected, bmpAuthor, quote, bookName, authorName, textSizeQuote, textSizeBook, mSelectedColorQuote, mSelectedColorBook );
                imgQuote.setImageBitmap(bmpFinal);
                lytImageProperties.setVisibility( View.VISIBLE );
            };

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    /**
     * Loads the starting images on a background thread, then draws the first picture on the UI
     * thread.
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        private String TAG = "DownloadImage";


        private DownloadImage() {
        }

        private Bitmap downloadImageBitmap( ) {
            try
            {
                // imageID comes from the intent or from the random pick in onCreate, and authorID
                // comes from the AUTHOR_ID extra.
                String imgURL = Constants.BACK_IMAGE_FOLDER + imageID + ".jpg";
                String imgAuthorURL = Constants.AUTHOR_IMAGE_URL + authorID + ".jpg";

                InputStream in = new URL( imgURL).openStream();
                // Results go into the activity fields rather than the return value. If the
                // background download throws, the author download is skipped and the exception is
                // only printed.
                bmpSelected = BitmapFactory.decodeStream(in);
                in.close();

                InputStream inAuthor = new URL( imgAuthorURL).openStream();
                bmpAuthor = BitmapFactory.decodeStream(inAuthor);
                inAuthor.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Always returns null; onPostExecute ignores its argument and reads the fields
            // instead.
            return null;
        }

        protected Bitmap doInBackground(String... urls) {
            return downloadImageBitmap();
        }

        protected void onPostExecute(Bitmap result) {
            lytLoading.setVisibility(View.GONE);
            // Runs even when a download failed, drawing with whatever bitmaps the fields hold at
            // that point.
            bmpFinal = AMLFunctions.drawTextToBitmap(context, bmpSelected, bmpAuthor, quote, bookName, authorName, textSizeQuote, textSizeBook, mSelectedColorQuote, mSelectedColorBook );
            imgQuote.setImageBitmap(bmpFinal);
            lytImageProperties.setVisibility( View.VISIBLE );
        }
    }

    private void showColorPalette(final int[] colors){
        if(COLOR_TYPE.equals( "QUOTE" )) {

        }
    }
}
