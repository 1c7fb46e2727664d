package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void dailyNotificationSwitchStoresTheDeviceState() {
        ActivityHome home = App.home();
        settings(home);
        Switch notification = home.findViewById(R.id.switchNotification);
        assertTrue(App.until(notification::isChecked));
        App.click(notification);
        assertTrue(App.until(() -> "0".equals(sql("en", "SELECT State FROM device WHERE DevID=?", "dev-test"))));
        assertFalse(home.findViewById(R.id.spinner_time).isEnabled());
        App.click(notification);
        assertTrue(App.until(() -> "1".equals(sql("en", "SELECT State FROM device WHERE DevID=?", "dev-test"))));
        assertTrue(home.findViewById(R.id.spinner_time).isEnabled());
    }

    @Test
    public void notificationTimeIsStoredAndShownWhenSettingsOpenAgain() {
        ActivityHome home = App.home();
        settings(home);
        Spinner time = home.findViewById(R.id.spinner_time);
        assertTrue(App.until(time::isEnabled));
        time.setSelection(43);
        assertEquals("21:30", time.getSelectedItem());
        assertTrue(App.until(() -> "2130".equals(sql("en", "SELECT NotifTime FROM device WHERE DevID=?", "dev-test"))));
        home = App.open(new Intent().putExtra("checkUpdate", "false"));
        settings(home);
        Spinner again = home.findViewById(R.id.spinner_time);
        assertTrue(App.until(() -> "21:30".equals(again.getSelectedItem())));
    }

    @Test
    public void languageChangeSignsOutAndRestartsHomeInTurkish() {
        ActivityHome home = signIn(App.home(), "fb-ayse", "ayse@example.com", "ayse");
        home = language(home, 1);
        assertEquals("tr", Constants.LANGUAGE);
        assertEquals("", Constants.myUserInfo.getUserID());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("dev-test", sql("tr", "SELECT DevID FROM device WHERE DevID=?", "dev-test"));
        assertEquals(null, sql("en", "SELECT DevID FROM device WHERE DevID=?", "dev-test"));
        settings(home);
        assertEquals("Ayarlar", home.getSupportActionBar().getTitle());
        App.click(home.findViewById(R.id.lyt_instagram));
        Intent instagram = shadowOf(home).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());

        home = language(home, 0);
        assertEquals("en", Constants.LANGUAGE);
        assertEquals("1", sql("en", "SELECT UserID FROM device WHERE DevID=?", "dev-test"));
    }

    @Test
    public void nightModeIsKeptAndRestartsHomeDark() {
        ActivityHome home = App.home();
        settings(home);
        App.click(home.findViewById(R.id.rb_open));
        assertTrue(home.isFinishing());
        home = App.started(ActivityHome.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES, home.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        settings(home);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_open)).isChecked());
    }

    @Test
    public void whoMayMessageMeIsStoredForTheUser() {
        ActivityHome home = signIn(App.home(), "acc-msg", "acc.msg@example.com", "acc msg");
        String id = Constants.myUserInfo.getUserID();
        settings(home);
        App.click(home.findViewById(R.id.txt_message));
        ActivityMessageSettings messages = App.started(ActivityMessageSettings.class);
        RadioButton everyone = messages.findViewById(R.id.rb_1);
        assertTrue(App.until(everyone::isChecked));
        App.click(messages.findViewById(R.id.rb_3));
        assertTrue(App.until(() -> "2".equals(sql("en", "SELECT MessageRestriction FROM users WHERE ID=?", id))));
        App.click(messages.findViewById(R.id.rb_2));
        assertTrue(App.until(() -> "1".equals(sql("en", "SELECT MessageRestriction FROM users WHERE ID=?", id))));
        shadowOf(messages).clickMenuItem(android.R.id.home);
        assertTrue(messages.isFinishing());
    }

    @Test
    public void aboutShowsTheVersionAndOpensRatePrivacyLinks() {
        ActivityHome home = App.home();
        settings(home);
        assertTrue(App.texts(home).toString(), App.texts(home).stream().anyMatch(t -> t.matches(".+ v .+ - \\d+")));
        App.click(home.findViewById(R.id.txt_oyla));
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
        settings(home);
        for (int id : new int[] {R.id.lyt_messaging, R.id.lyt_post_block, R.id.lyl_delete_account})
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
    }

    @Test
    public void usersWhosePostsIHidArePagedAndCanBeShownAgain() {
        ActivityHome home = signIn(App.home(), "acc-hide", "acc.hide@example.com", "acc hide");
        String id = Constants.myUserInfo.getUserID();
        for (int blocked = 2; blocked <= 12; blocked++)
            sql("en", "INSERT INTO block(Blocker, Blocked, Type) VALUES(?, ?, 1)", id, blocked);
        settings(home);
        App.click(home.findViewById(R.id.lyt_post_block));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("users_posts_blocked") instanceof FragmentUsersPostsBlocked);
        ListView list = home.findViewById(R.id.list_users);
        assertTrue(App.until(() -> list.getCount() >= 10));
        list.setSelection(9);
        assertTrue(App.until(() -> list.getCount() == 11));
        assertEquals("zeynep", ((UserListItem) list.getItemAtPosition(10)).userName);
        View row = list.getAdapter().getView(7, null, list);
        assertEquals("mehmet", ((TextView) row.findViewById(R.id.txt_username)).getText().toString());
        App.click(row.findViewById(R.id.button_follow));
        assertTrue(App.until(() -> list.getCount() == 10));
        assertEquals(home.getString(R.string.posts_blocked_shown), ShadowToast.getTextOfLatestToast());
        assertEquals("10", sql("en", "SELECT COUNT(*) FROM block WHERE Blocker=? AND Type=1", id));
        assertEquals(null, sql("en", "SELECT 1 FROM block WHERE Blocker=? AND Blocked=2", id));
    }

    /** As App.signIn, waiting for the restart: App.settle may return while a task handed to an idle AsyncTask thread has not begun. */
    private static ActivityHome signIn(ActivityHome home, String account, String email, String name) {
        App.section(home, 4);
        assertTrue(App.until(() -> home.findViewById(R.id.button_google_sign_in) != null));
        home.findViewById(R.id.button_google_sign_in).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("account_id", account).putExtra("email", email).putExtra("display_name", name));
        assertTrue(App.until(home::isFinishing));
        return App.started(ActivityHome.class);
    }

    private static ActivityHome language(ActivityHome home, int item) {
        settings(home);
        App.click(home.findViewById(R.id.lyl_lan));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        assertTrue(App.until(home::isFinishing));
        return App.started(ActivityHome.class);
    }

    private static void settings(ActivityHome home) {
        App.section(home, 4);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        App.settle();
    }

    /** The first column of the first row in the backend's store for a language (null if none); runs updates too. */
    private static String sql(String lang, String query, Object... args) {
        try (Connection db = App.db(lang); PreparedStatement st = db.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++)
                st.setObject(i + 1, args[i]);
            if (!st.execute())
                return null;
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
