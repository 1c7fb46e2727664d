/*
 * Tests the settings screen, opened on the home activity through App.settings, under Robolectric.
 * Switches, spinners and radio buttons are checked against the rows they write: the device row for
 * "dev-test", or the signed-in user's row in the users table. Other checks cover the intents that
 * link rows start and which rows a guest sees. Changing the language or the night mode finishes
 * the activity; the test then takes the newly started ActivityHome from App.started and opens
 * settings again on it. The helpers settingsTitle and language wrap that reopen-and-read sequence.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.auth.FirebaseAuth;
import com.valtevik.kitapsozleri.Fragments.FragmentUsersPostsBlocked;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.ListItems.UserListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void dailyNotificationSwitchStoresTheDeviceState() {
        ActivityHome home = App.home();
        App.settings(home);
        Switch notification = home.findViewById(R.id.switchNotification);
        // Notifications start switched on for the test device, so the first click turns them off.
        assertTrue(App.until(notification::isChecked));
        App.click(notification);
        // The switch stores "0" or "1" in the device row's State, and the time spinner is enabled
        // only while notifications are on.
        assertTrue(App.until(() -> "0".equals(App.value("en", "SELECT State FROM device WHERE DevID=?", "dev-test"))));
        assertFalse(home.findViewById(R.id.spinner_time).isEnabled());
        App.click(notification);
        assertTrue(App.until(() -> "1".equals(App.value("en", "SELECT State FROM device WHERE DevID=?", "dev-test"))));
        assertTrue(home.findViewById(R.id.spinner_time).isEnabled());
    }

    @Test
    public void notificationTimeIsStoredAndShownWhenSettingsOpenAgain() {
        ActivityHome home = App.home();
        App.settings(home);
        Spinner time = home.findViewById(R.id.spinner_time);
        assertTrue(App.until(time::isEnabled));
        // The item at position 43 shows "21:30", and it is stored without the colon, as "2130".
        time.setSelection(43);
        assertEquals("21:30", time.getSelectedItem());
        assertTrue(App.until(() -> "2130".equals(App.value("en", "SELECT NotifTime FROM device WHERE DevID=?", "dev-test"))));
        // A new home launch, with "false" in the checkUpdate extra, shows that the spinner reads
        // the stored time back when settings open again.
        home = App.open(new Intent().putExtra("checkUpdate", "false"));
        App.settings(home);
        Spinner again = home.findViewById(R.id.spinner_time);
        assertTrue(App.until(() -> "21:30".equals(again.getSelectedItem())));
    }

    @Test
    public void languageChangeSignsOutAndRestartsHomeInTurkish() {
        ActivityHome home = App.ayse();
        // Item 1 of the language dialog switches to Turkish and item 0 back to English.
        home = language(home, 1);
        assertEquals("tr", Constants.LANGUAGE);
        // The switch signs the user out: the stored user id is emptied and FirebaseAuth has no
        // current user.
        assertEquals("", Constants.myUserInfo.getUserID());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        // The device row moves with the language: it is now found in the "tr" database and no
        // longer in the "en" one.
        assertEquals("dev-test", App.value("tr", "SELECT DevID FROM device WHERE DevID=?", "dev-test"));
        assertEquals(null, App.value("en", "SELECT DevID FROM device WHERE DevID=?", "dev-test"));
        assertEquals("Ayarlar", settingsTitle(home));
        App.click(home.findViewById(R.id.lyt_instagram));
        // The Instagram row shows in Turkish and starts an intent aimed at the Instagram app's
        // package; in English the row is hidden.
        Intent instagram = shadowOf(home).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());

        home = language(home, 0);
        assertEquals("en", Constants.LANGUAGE);
        assertEquals("1", App.value("en", "SELECT UserID FROM device WHERE DevID=?", "dev-test"));
        assertEquals("Settings", settingsTitle(home));
        // A cold launch with no intent keeps the chosen language, so the setting survives a
        // restart and not only this activity.
        home = App.open(null);
        assertEquals("Settings", settingsTitle(home));

        home = language(home, 1);
        assertEquals("Ayarlar", settingsTitle(home));
        assertEquals("Ayarlar", settingsTitle(App.open(null)));
    }

    @Test
    public void nightModeIsKeptAndRestartsHomeDark() {
        ActivityHome home = App.home();
        App.settings(home);
        App.click(home.findViewById(R.id.rb_open));
        // Choosing night mode finishes home at once. The newly started activity must pick the mode
        // up both as the AppCompat default and in its resource configuration.
        assertTrue(home.isFinishing());
        home = App.started(ActivityHome.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, home.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        App.settings(home);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_open)).isChecked());
    }

    @Test
    public void whoMayMessageMeIsStoredForTheUser() {
        ActivityHome home = App.signIn(App.home(), "acc-msg", "acc.msg@example.com", "acc msg");
        String id = Constants.myUserInfo.getUserID();
        App.settings(home);
        App.click(home.findViewById(R.id.txt_message));
        ActivityMessageSettings messages = App.started(ActivityMessageSettings.class);
        RadioButton everyone = messages.findViewById(R.id.rb_1);
        // The first option, everyone, is checked by default.
        assertTrue(App.until(everyone::isChecked));
        // The radio buttons store one less than their number: rb_3 stores "2" and rb_2 stores "1".
        App.click(messages.findViewById(R.id.rb_3));
        assertTrue(App.until(() -> "2".equals(App.value("en", "SELECT MessageRestriction FROM users WHERE ID=?", id))));
        App.click(messages.findViewById(R.id.rb_2));
        assertTrue(App.until(() -> "1".equals(App.value("en", "SELECT MessageRestriction FROM users WHERE ID=?", id))));
        // The home (up) menu item closes the message settings.
        shadowOf(messages).clickMenuItem(android.R.id.home);
        assertTrue(messages.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensRatePrivacyLinks() {
        ActivityHome home = App.home();
        App.settings(home);
        // The pattern ".+ v .+ - \d+" matches a name, " v ", a version, " - " and a numeric code.
        // The texts are printed on failure.
        assertTrue(App.texts(home).toString(), App.texts(home).stream().anyMatch(t -> t.matches(".+ v .+ - \\d+")));
        App.click(home.findViewById(R.id.txt_oyla));
        // The rate row opens a store search on the market scheme.
        assertEquals("market://search?q=pub:ExamplePublisher", shadowOf(home).getNextStartedActivity().getDataString());
        App.click(home.findViewById(R.id.txt_privacy));
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(home.getString(R.string.privacy_url), privacy.getDataString());
        assertEquals(View.GONE, home.findViewById(R.id.lyt_instagram).getVisibility());
    }

    @Test
    public void guestsSeeNoAccountRowsInSettings() {
        ActivityHome home = App.home();
        App.settings(home);
        // Messaging, hiding posts and account deletion need an account, so all three rows are
        // hidden for a guest.
        for (int id : new int[] {R.id.lyt_messaging, R.id.lyt_post_block, R.id.lyl_delete_account})
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
    }

    @Test
    public void usersWhosePostsIHidArePagedAndCanBeShownAgain() {
        ActivityHome home = App.signIn(App.home(), "acc-hide", "acc.hide@example.com", "acc hide");
        String id = Constants.myUserInfo.getUserID();
        // Eleven rows of Type 1, for users 2 to 12, are one more than the first page of 10 can
        // hold.
        for (int blocked = 2; blocked <= 12; blocked++)
            App.sql("en", "INSERT INTO block(Blocker, Blocked, Type) VALUES(?, ?, 1)", id, blocked);
        App.settings(home);
        App.click(home.findViewById(R.id.lyt_post_block));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("users_posts_blocked") instanceof FragmentUsersPostsBlocked);
        ListView list = home.findViewById(R.id.list_users);
        assertTrue(App.until(() -> list.getCount() >= 10));
        // Selecting position 9, the last row of the first page, makes the list fetch the rest: 10
        // + 1 = 11 rows.
        list.setSelection(9);
        assertTrue(App.until(() -> list.getCount() == 11));
        assertEquals("zeynep", ((UserListItem) list.getItemAtPosition(10)).userName);
        // The row at position 7 is built fresh; its follow button shows that user's posts again.
        View row = list.getAdapter().getView(7, null, list);
        assertEquals("mehmet", ((TextView) row.findViewById(R.id.txt_username)).getText().toString());
        App.click(row.findViewById(R.id.button_follow));
        // Showing the posts again removes the row, so the list drops from 11 to 10. The block row
        // for Blocked=2 is deleted, leaving 10 Type 1 rows in the database.
        assertTrue(App.until(() -> list.getCount() == 10));
        assertEquals(home.getString(R.string.posts_blocked_shown), ShadowToast.getTextOfLatestToast());
        assertEquals("10", App.value("en", "SELECT COUNT(*) FROM block WHERE Blocker=? AND Type=1", id));
        assertEquals(null, App.value("en", "SELECT 1 FROM block WHERE Blocker=? AND Blocked=2", id));
    }

    /** The action bar's title once the settings are open: in the language of the resources. */
    private static CharSequence settingsTitle(ActivityHome home) {
        App.settings(home);
        return home.getSupportActionBar().getTitle();
    }

    private static ActivityHome language(ActivityHome home, int item) {
        // Opens the language dialog from settings, picks the item at the given index, waits until
        // the old home finishes, and returns the home that replaced it.
        App.settings(home);
        App.click(home.findViewById(R.id.lyl_lan));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        assertTrue(App.until(home::isFinishing));
        return App.started(ActivityHome.class);
    }
}
