/*
 * Hosts the bottom-navigation screens and fills the process-wide Constants that every screen reads
 * before any fragment is made. onCreate applies the saved theme, sets Constants and wires the
 * navigation. On a fresh start only, it then selects the first tab, may stack the chat list on
 * top, and asks the server about updates or a ban. onStart and onStop write this user's online
 * status to Firebase, coordinated through the shared isActivityHomeOpen and isActivityChatOpen
 * flags.
 */
package com.valtevik.kitapsozleri;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.valtevik.kitapsozleri.Fragments.FragmentAuthors;
import com.valtevik.kitapsozleri.Fragments.FragmentChats;
import com.valtevik.kitapsozleri.Fragments.FragmentProfile;
import com.valtevik.kitapsozleri.Fragments.FragmentSearchNew;
import com.valtevik.kitapsozleri.Fragments.FragmentTimelinePager;
import com.valtevik.kitapsozleri.Fragments.FragmentTrending;
import com.valtevik.kitapsozleri.Functions.AMLFunctions;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.Functions.DBFunctions;
import com.valtevik.kitapsozleri.Functions.LocaleHelper;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;
import com.valtevik.kitapsozleri.Models.UserOnlineStatusTypeEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHome extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the chosen language before any resources are loaded.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("RegDetails", MODE_PRIVATE);
        // Set before super.onCreate so the activity is created in the saved mode. Follow-system is
        // the default when nothing is saved.
        AppCompatDelegate.setDefaultNightMode(prefs.getInt(Constants.PREF_THEME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM));
        super.onCreate(savedInstanceState);
        // Start-up state every screen reads: device, language, signed-in user, purchase, review.
        Constants.DEV_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Any language tag containing "tr" maps to Turkish; every other language falls back to
        // English.
        Constants.LANGUAGE = LocaleHelper.getLanguage(this).contains("tr") ? "tr" : "en";
        Constants.myUserInfo = new AMLFunctions().getSignedInUser(this);
        Constants.isPurchased = prefs.getBoolean("purchased", false);
        // Counts launches; isShowReview is true on every 10th one (10, 20, 30, ...).
        int startCount = prefs.getInt("start_count", 0) + 1;
        prefs.edit().putInt("start_count", startCount).apply();
        Constants.isShowReview = startCount % 10 == 0;

        setContentView(R.layout.activity_home);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        // Every tab builds a new fragment and first pops the whole back stack, so detail screens
        // added by the AMLFunctions helpers do not stay above the new tab.
        navigation.setOnNavigationItemSelectedListener(item -> {
            Fragment fragment;
            switch (item.getItemId()) {
                case R.id.navigation_timeline:
                    fragment = new FragmentTimelinePager();
                    break;
                case R.id.navigation_search:
                    fragment = new FragmentSearchNew();
                    break;
                case R.id.navigation_authors:
                    fragment = new FragmentAuthors();
                    break;
                case R.id.navigation_profile:
                    fragment = new FragmentProfile();
                    break;
                default:
                    // Any item not listed, including the trending one, opens FragmentTrending.
                    fragment = new FragmentTrending();
            }
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            return true;
        });
        // After recreation the fragment manager restores the screens itself. Selecting a tab again
        // would replace them and repeat the update check.
        if (savedInstanceState != null)
            return;
        Bundle extras = getIntent().getExtras();
        boolean directToChat = extras != null && "CHAT".equals(extras.getString("DIRECT_TO"));
        // Selecting the item fires the listener above, which places the first fragment. For chat,
        // the profile tab lies underneath.
        navigation.setSelectedItemId(directToChat ? R.id.navigation_profile : R.id.navigation_trending);
        if (directToChat) {
            // Added with its own back-stack entry, so Back from the chat list returns to the
            // profile tab.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FragmentChats(), "chats")
                    .addToBackStack("chats").commit();
        }
        // Checks unless the caller explicitly passed checkUpdate "false"; a missing extra still
        // checks.
        if (extras == null || !"false".equals(extras.getString("checkUpdate")))
            checkUpdates();
    }

    /**
     * The answer is one JSON object: the newest "Version" (code), its "Changes", "IsForce" ("0"/"1")
     * and "BanReason" ("" unless this device's user is banned).
     */
    private void checkUpdates() {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return new DBFunctions().getUpdates(Constants.DEV_ID);
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String version = json.getString("Version");
                    Intent intent;
                    // A ban reason takes priority over any update.
                    if (!json.getString("BanReason").equals("")) {
                        intent = new Intent(ActivityHome.this, ActivityBanned.class);
                        intent.putExtra("ban_reason", json.getString("BanReason"));
                    } else if (Integer.parseInt(version) > BuildConfig.VERSION_CODE
                            && !getSharedPreferences("RegDetails", MODE_PRIVATE).getBoolean("version" + version, false)) {
                        // Reached only when the server's Version is above this build's version
                        // code and the "version"+Version pref is not true. For example, Version
                        // "42" is skipped once version42 is set.
                        intent = new Intent(ActivityHome.this, ActivityUpdate.class);
                        intent.putExtra("Version", version);
                        intent.putExtra("Changes", json.getString("Changes"));
                        intent.putExtra("IsForce", json.getString("IsForce"));
                    } else {
                        return;
                    }
                    startActivity(intent);
                    // Home is closed so the ban or update screen takes its place.
                    finish();
                } catch (JSONException | NumberFormatException e) {
                    // A malformed reply or a non-numeric Version lands here and leaves the user on
                    // the home screen.
                    e.printStackTrace();
                }
            }
        }
        new GetDataJSON().execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        Constants.isActivityHomeOpen = true;
        // The status node is written only for users signed in to Firebase.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS).child(AMLFunctions.getFirebaseID())
                    .child("onlineStatus").setValue(new UserOnlineStatus(UserOnlineStatusTypeEnum.ONLINE));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Constants.isActivityHomeOpen = false;
        // Last seen is written only when the chat screen is not also open.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !Constants.isActivityChatOpen) {
            FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS).child(AMLFunctions.getFirebaseID())
                    .child("onlineStatus").setValue(new UserOnlineStatus(System.currentTimeMillis()));
        }
    }
}
