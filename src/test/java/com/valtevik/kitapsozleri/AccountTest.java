/*
 * Robolectric tests that drive account flows end to end through the App helpers: sign-in with
 * existing and new accounts, refused sign-ins, sign-out, bans, deletion, the remove-ads purchase,
 * token refresh, push notifications and online status. Each test starts from App.home() or
 * App.ayse() and checks three stores together: SQL tables read with App.value, Firebase nodes read
 * with App.firebase, and the static fields in Constants. Writes that land later are polled with
 * App.until rather than read once. Section 4 of ActivityHome is the profile, and its action bar
 * title shows the username.
 */
package com.valtevik.kitapsozleri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.valtevik.kitapsozleri.Functions.Constants;
import com.valtevik.kitapsozleri.GCM2.MyFirebaseInstanceIDService;
import com.valtevik.kitapsozleri.GCM2.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signInWithGoogleRestartsHomeSignedInAsTheExistingUser() {
        // fb-ayse is an existing account with user ID 1, so signing in reuses it, and the dev-test
        // device row is then bound to ID 1.
        ActivityHome home = App.signIn(App.home(), "fb-ayse", "ayse@example.com", "ayse");
        assertEquals("Welcome ayse", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Constants.myUserInfo.getUserID());
        assertTrue(App.until(() -> "1".equals(App.value("en", "SELECT UserID FROM device WHERE DevID=?", "dev-test"))));
        assertEquals("ayse", ((Map<?, ?>) App.firebase("users/fb-ayse")).get("name"));
        App.section(home, 4);
        assertEquals("ayse", home.getSupportActionBar().getTitle());
    }

    @Test
    public void signInWithFacebookSignsUpANewUserNamedWithoutSpaces() {
        ActivityHome home = App.home();
        profile(home);
        App.click(home.findViewById(R.id.button_facebook_sign_in));
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // The result carries user_id, email and display_name extras. The display name "Fb User"
        // must come back as the username FbUser, and the image must become fbImageBefore + fbu-77
        // + fbImageAfter.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("user_id", "fbu-77")
                .putExtra("email", "fb.user@example.com").putExtra("display_name", "Fb User"));
        // Home finishes after a successful sign-in and starts again, so the later assertions run
        // against the newly started activity.
        assertTrue(App.until(home::isFinishing));
        home = App.started(ActivityHome.class);
        App.section(home, 4);
        assertEquals("FbUser", home.getSupportActionBar().getTitle());
        assertEquals("FbUser", App.value("en", "SELECT Username FROM users WHERE Mail=?", "fb.user@example.com"));
        assertEquals(Constants.fbImageBefore + "fbu-77" + Constants.fbImageAfter, App.value("en", "SELECT Image FROM users WHERE FirebaseID=?", "fbu-77"));
        assertEquals("FbUser", Constants.myUserInfo.getUserName());
    }

    @Test
    public void signInWithGoogleSendsTheNameAndPhotoLinkWhole() {
        ActivityHome home = App.home();
        profile(home);
        App.click(home.findViewById(R.id.button_google_sign_in));
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // The display name mixes spaces, an ampersand and Ş. The expected username Tom&JerrySen
        // shows that spaces are dropped, Ş becomes S and & is kept. The photo link must keep its
        // query string intact.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("account_id", "g-tom").putExtra("email", "tom@example.com")
                .putExtra("display_name", "Tom & Jerry Şen").putExtra("photo_url", "https://photos.example.com/tom.jpg?sz=96&v=2"));
        assertTrue(App.until(home::isFinishing));
        try {
            assertEquals("Tom&JerrySen", App.value("en", "SELECT Username FROM users WHERE FirebaseID=?", "g-tom"));
            assertEquals("https://photos.example.com/tom.jpg?sz=96&v=2", App.value("en", "SELECT Image FROM users WHERE FirebaseID=?", "g-tom"));
        } finally {
            // Deleting the new row in finally keeps it from remaining for later tests.
            App.sql("en", "DELETE FROM users WHERE FirebaseID=?", "g-tom");
        }
    }

    @Test
    public void signInRefusedWithoutAFacebookMailOrWhenGoogleIsCancelled() {
        ActivityHome home = App.home();
        profile(home);
        App.click(home.findViewById(R.id.button_facebook_sign_in));
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // This result has no email extra, which must produce the facebook_nomail toast instead of
        // a sign-in.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("user_id", "fbu-nomail").putExtra("display_name", "No Mail"));
        App.settle();
        assertEquals(home.getString(R.string.facebook_nomail), ShadowToast.getTextOfLatestToast());

        App.click(home.findViewById(R.id.button_google_sign_in));
        // A cancelled Google result carries no data. Nobody is signed in afterwards, and home
        // keeps running.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        App.settle();
        assertEquals("", Constants.myUserInfo.getUserID());
        assertFalse(home.isFinishing());
    }

    @Test
    public void signOutFromTheProfileMenuDetachesTheDevice() {
        ActivityHome home = App.ayse();
        App.section(home, 4);
        shadowOf(home).clickMenuItem(R.id.action_logout);
        // Sign-out needs the positive button of the confirmation dialog. Afterwards the device row
        // loses its user, Firebase auth is empty, the online status reads OFFLINE and the profile
        // shows the sign-up warning.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.until(() -> App.value("en", "SELECT UserID FROM device WHERE DevID=?", "dev-test") == null));
        home = App.started(ActivityHome.class);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", Constants.myUserInfo.getUserID());
        assertEquals("OFFLINE", ((Map<?, ?>) App.firebase("users/fb-ayse/onlineStatus")).get("onlineStatusType"));
        profile(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_sign_up_warning).getVisibility());
    }

    @Test
    public void bannedUserSeesTheReasonAndCanOnlySignOut() {
        // The spammer account is banned, so sign-in finishes home and opens ActivityBanned with
        // the stored reason. Its only way out is signing out, which also detaches the device.
        ActivityHome home = App.signIn(App.home(), "fb-spammer", "spammer@example.com", "spammer");
        assertTrue(App.until(home::isFinishing));
        ActivityBanned banned = App.started(ActivityBanned.class);
        assertTrue(App.texts(banned).contains("Posting spam"));
        App.click(banned.findViewById(R.id.button_sign_out));
        assertTrue(banned.isFinishing());
        assertTrue(App.until(() -> App.value("en", "SELECT UserID FROM device WHERE DevID=?", "dev-test") == null));
        App.started(ActivityHome.class);
        assertEquals("", Constants.myUserInfo.getUserID());
    }

    @Test
    public void deleteAccountFromSettingsRemovesTheUser() {
        // A display name containing a space becomes AccDel in the users table, the same rule as
        // Facebook sign-up.
        ActivityHome home = App.signIn(App.home(), "acc-del", "acc.del@example.com", "Acc Del");
        String id = Constants.myUserInfo.getUserID();
        assertEquals("AccDel", App.value("en", "SELECT Username FROM users WHERE ID=?", id));
        App.settings(home);
        App.click(home.findViewById(R.id.lyl_delete_account));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(App.until(home::isFinishing));
        assertEquals(home.getString(R.string.delete_account_succes), ShadowToast.getTextOfLatestToast());
        // Deletion removes the SQL row but keeps the Firebase node, renamed to Inactive user.
        assertNull(App.value("en", "SELECT ID FROM users WHERE ID=?", id));
        assertEquals("Inactive user", ((Map<?, ?>) App.firebase("users/acc-del")).get("name"));
        App.started(ActivityHome.class);
        assertEquals("", Constants.myUserInfo.getUserID());
    }

    @Test
    public void removeAdsStaysUnpaidUntilTheStoreReportsThePurchase() {
        ActivityHome home = App.home();
        App.settings(home);
        App.click(home.findViewById(R.id.txt_puchase));
        ActivityPurchase purchase = App.started(ActivityPurchase.class);
        assertTrue(App.texts(purchase).contains(purchase.getString(R.string.not_purchased)));
        // Pressing buy with no store purchase changes nothing: the screen stays open, and neither
        // Constants.isPurchased nor the purchased flag in RegDetails is set.
        App.click(purchase.findViewById(R.id.btn_buy));
        assertFalse(purchase.isFinishing());
        assertFalse(Constants.isPurchased);
        assertFalse(prefs().getBoolean("purchased", false));

        // setTestPurchase makes BillingClient report the remove_ads SKU as owned. Opening the
        // purchase screen then finishes it at once and stores the flag, and isPurchased follows
        // once home starts again.
        BillingClient.setTestPurchase(Constants.SKU_REMOVE_ADS);
        try {
            App.settings(home);
            App.click(home.findViewById(R.id.txt_puchase));
            assertTrue(App.started(ActivityPurchase.class).isFinishing());
            assertTrue(prefs().getBoolean("purchased", false));
            App.started(ActivityHome.class);
            assertTrue(Constants.isPurchased);
        } finally {
            // Clearing it in finally keeps the purchase from reaching other tests.
            BillingClient.setTestPurchase(null);
        }
        // With the purchase cleared, the screen still shows purchased and hides buy, so the saved
        // preference alone drives this state.
        App.settings(home);
        App.click(home.findViewById(R.id.txt_puchase));
        purchase = App.started(ActivityPurchase.class);
        assertTrue(App.texts(purchase).contains(purchase.getString(R.string.purchased)));
        assertEquals(View.GONE, purchase.findViewById(R.id.btn_buy).getVisibility());
    }

    @Test
    public void tokenRefreshRegistersTheDeviceWithItsUser() {
        App.ayse();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The refreshed token, user ID 1 and the fb-ayse Firebase id must all land in the dev-test
        // device row.
        assertTrue(App.until(() -> FirebaseInstanceId.getInstance().getToken().equals(App.value("en", "SELECT Token FROM device WHERE DevID=?", "dev-test"))));
        assertEquals("1", App.value("en", "SELECT UserID FROM device WHERE DevID=?", "dev-test"));
        assertEquals("fb-ayse", App.value("en", "SELECT FirebaseID FROM device WHERE DevID=?", "dev-test"));
    }

    @Test
    public void incomingPushesShowOneNotificationPerKind() {
        App.home();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Five pushes give three notifications under the tag KITAPP. Both message pushes share ID
        // 102, so the second replaces the first. The follow push uses ID 101, the untyped push
        // uses ID 0, and the data-only push posts nothing.
        service.onMessageReceived(push("message", "ayse", "Hello"));
        service.onMessageReceived(push("message", "ayse", "Are you there?"));
        service.onMessageReceived(push("follow", "KitApp", "mehmet follows you"));
        service.onMessageReceived(push(null, "KitApp", "Quote of the day"));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("type", "follow");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, shadowOf(manager).size());
        assertEquals("Are you there?", shadowOf(shadowOf(manager).getNotification("KITAPP", 102)).getContentText());
        assertEquals("mehmet follows you", shadowOf(shadowOf(manager).getNotification("KITAPP", 101)).getContentText());
        Notification daily = shadowOf(manager).getNotification("KITAPP", 0);
        assertEquals("Quote of the day", shadowOf(daily).getContentText());
        assertEquals(R.drawable.notification, daily.getSmallIcon().getResId());
    }

    @Test
    public void homeMarksTheSignedInUserLastSeenWhenLeftAndOnlineWhenBack() {
        App.ayse();
        // The activity is built directly, with checkUpdate set to false, so its lifecycle can be
        // stepped by hand.
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class, new Intent().putExtra("checkUpdate", "false")).setup();
        long before = System.currentTimeMillis();
        home.pause().stop();
        Map<?, ?> status = (Map<?, ?>) App.firebase("users/fb-ayse/onlineStatus");
        assertEquals("OFFLINE", status.get("onlineStatusType"));
        // lastSeenTime must be no earlier than the time taken before pausing, which shows that the
        // OFFLINE write records the moment of leaving.
        assertTrue(((Number) status.get("lastSeenTime")).longValue() >= before);
        home.restart().start().resume();
        assertEquals("ONLINE", ((Map<?, ?>) App.firebase("users/fb-ayse/onlineStatus")).get("onlineStatusType"));
    }

    /** The profile section with its header shown (the header waits for the user's counts). */
    private static void profile(ActivityHome home) {
        // Tests click the sign-in buttons right after this returns, so it waits until App.until
        // finds one of them.
        App.section(home, 4);
        assertTrue(App.until(() -> home.findViewById(R.id.button_google_sign_in) != null));
    }

    private static android.content.SharedPreferences prefs() {
        // The purchase flag lives in the private RegDetails preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RegDetails", Context.MODE_PRIVATE);
    }

    private static RemoteMessage push(String type, String title, String body) {
        Bundle bundle = new Bundle();
        // Leaving out the type gives an untyped push, which is used for the daily-quote case.
        if (type != null)
            bundle.putString("type", type);
        // Title and body go under the gcm.notification keys, which RemoteMessage reads as the
        // notification part. A bundle without them is data-only.
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        return new RemoteMessage(bundle);
    }
}
