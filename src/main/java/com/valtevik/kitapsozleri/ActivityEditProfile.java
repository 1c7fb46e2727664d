/*
 * Fills a profile form from the shared signed-in user and lets the user pick a birthday, change or
 * delete the photo, and save. The photo path runs through three activities in onActivityResult:
 * the gallery pick, ActivityImageCrop and ActivityProfileImage. The crop comes back through the
 * Constants byte fields, not through Intent extras. One result Intent is shared by the photo,
 * delete and save paths, so a flag set by one step stays in it until the activity finishes. Saving
 * and deleting run on AsyncTasks and count as done only when the server reply contains "ok".
 */
package com.valtevik.kitapsozleri;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.ImageFunctions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static com.valtevik.kitapsozleri.Functions.Constants.TABLE_USERS;
import static com.valtevik.kitapsozleri.Functions.Constants.myUserInfo;

/**
 * Edits the signed-in user's profile. Birthday, location and Instagram are saved here through
 * updateUserInfo and a photo is deleted here. A new user name ("username") and a crop confirmed in
 * ActivityProfileImage ("image") go back with result 98 to FragmentProfile, whose setUsername and
 * photo upload apply them before it reloads.
 */
public class ActivityEditProfile extends AppCompatActivity {

    ImageView imgProfile;
    EditText edtUsername, edtBirthday, edtLocation, edtInstagram;
    Calendar birthday;
    /**
     * Every path that calls setResult uses this one Intent. A photo flag from the crop path
     * therefore survives a later save, while a later delete removes it again.
     */
    Intent result = new Intent();
    DBFunctions dbFunctions = new DBFunctions();
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        context = this;
        imgProfile = findViewById(R.id.img_profile);
        edtUsername = findViewById(R.id.edit_username);
        edtBirthday = findViewById(R.id.edit_birthday);
        edtLocation = findViewById(R.id.edit_location);
        edtInstagram = findViewById(R.id.edit_instagram);

        Glide.with(this).load(myUserInfo.getProfileImageURLThumb()).placeholder(R.drawable.nouser).into(imgProfile);
        edtUsername.setText(myUserInfo.getUserName());
        // Cloned so the date picker changes a copy; the Calendar inside myUserInfo is not touched
        // by the picker.
        birthday = (Calendar) myUserInfo.getBirthday().clone();
        // 01.01.1900 means no birthday, as in the profile header.
        if (!AMLFunctions.convertCalendarToString(birthday).equals("01.01.1900"))
            edtBirthday.setText(AMLFunctions.convertCalendarToString(birthday));
        edtLocation.setText(myUserInfo.getLocation());
        edtInstagram.setText(myUserInfo.getInstagram());

        // The dialog opens on the current value of birthday, which is 01.01.1900 when none is set
        // (the check above).
        edtBirthday.setOnClickListener(v -> new DatePickerDialog(context, (view, year, month, day) -> {
            // DatePickerDialog hands over a 0-based month, the same as Calendar.set expects, so no
            // adjustment is needed.
            birthday.set(year, month, day);
            edtBirthday.setText(AMLFunctions.convertCalendarToString(birthday));
        }, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH)).show());
        // Request code 1 starts the photo chain handled in onActivityResult.
        findViewById(R.id.button_change_photo).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1));
        findViewById(R.id.button_delete_photo).setOnClickListener(v -> deleteImage());
        findViewById(R.id.button_save).setOnClickListener(v -> save());
    }

    /**
     * Picked image (1) -> square crop (99) -> ActivityProfileImage (97). Once confirmed, result 98
     * stands even if the user leaves with Back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, crop or confirmation ends the chain and leaves the result as it was.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 1:
                Intent intent = new Intent(context, ActivityImageCrop.class);
                // ActivityImageCrop decodes a file path, so ImageFunctions first turns the picked
                // content Uri into a file (copy, then compress).
                intent.putExtra("image_path", ImageFunctions.compressImage(ImageFunctions.copyFileToInternalStorage(data.getData(), "kitapp", context)));
                // The type "profile_images" makes the crop screen also produce the 200x200
                // thumbnail that case 97 reads.
                intent.putExtra("type", "profile_images");
                startActivityForResult(intent, 99);
                break;
            case 99:
                startActivityForResult(new Intent(context, ActivityProfileImage.class), 97);
                break;
            case 97:
                // Shows the thumbnail bytes that ActivityImageCrop left in
                // Constants.bytesCroppedThumb.
                imgProfile.setImageBitmap(BitmapFactory.decodeByteArray(Constants.bytesCroppedThumb, 0, Constants.bytesCroppedThumb.length));
                result.putExtra("image", true);
                setResult(98, result);
                break;
        }
    }

    private void save() {
        // All spaces are removed, not only the outer ones, so "a b" becomes "ab". An empty result
        // means no name change.
        final String username = edtUsername.getText().toString().trim().replace(" ", "");
        // The server gets yyyy-MM-dd while the form shows dd.MM.yyyy. An unset birthday is sent as
        // 1900-01-01.
        final String birthdayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday.getTime());
        final String location = edtLocation.getText().toString().trim();
        final String instagram = edtInstagram.getText().toString().trim();
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                // The current name is sent; a new one goes to FragmentProfile's setUsername, which
                // answers a taken name with its user-name dialog.
                return dbFunctions.updateUserInfo(myUserInfo.getUserID(), myUserInfo.getUserName(), birthdayStr, location, instagram);
            }

            @Override
            protected void onPostExecute(String s) {
                // Only a reply containing "ok" adds the name extra and closes the screen. Any
                // other reply keeps the form open with a toast.
                if (s.contains("ok")) {
                    // An empty or unchanged name adds no extra, so FragmentProfile is not asked to
                    // rename.
                    if (!username.equals("") && !username.equals(myUserInfo.getUserName()))
                        result.putExtra("username", username);
                    setResult(98, result);
                    finish();
                } else
                    Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
        new GetDataJSON().execute();
    }

    private void deleteImage() {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return dbFunctions.deleteUserImage();
            }

            @Override
            protected void onPostExecute(String s) {
                if (s.contains("ok")) {
                    // Clears the photo URL in the local user and, when signed in to Firebase, in
                    // the imageUrl field of this user's node.
                    myUserInfo.setImageURL("");
                    if (FirebaseAuth.getInstance().getCurrentUser() != null)
                        FirebaseDatabase.getInstance().getReference().child(TABLE_USERS).child(myUserInfo.getFirebaseID()).child("imageUrl").setValue("");
                    imgProfile.setImageResource(R.drawable.nouser);
                    // Drops a photo confirmed earlier in this session so FragmentProfile does not
                    // upload it after the delete. Result 98 is still set so the profile reloads.
                    result.removeExtra("image");
                    setResult(98, result);
                } else
                    Toast.makeText(context, getString(R.string.delete_photo_error), Toast.LENGTH_SHORT).show();
            }
        }
        new GetDataJSON().execute();
    }
}
