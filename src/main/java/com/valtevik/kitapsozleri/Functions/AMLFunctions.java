/*
 * Holds helpers shared across screens. They cover fragment navigation onto R.id.container, date
 * and relative-time text, and the signed-in session kept in the RegDetails preferences and
 * mirrored in Constants.myUserInfo. They also cover Firebase writes and analytics, ads, the
 * storage permission, drawing quote images and quote dialogs. appSignIn and appSignOut write the
 * preferences and then rebuild myUserInfo, so any reader of Constants.myUserInfo sees the change
 * at once. The network helpers run DBFunctions calls on AsyncTasks and handle the replies on the
 * main thread.
 */
package com.valtevik.kitapsozleri.Functions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.valtevik.kitapsozleri.ActivityChat;
import com.valtevik.kitapsozleri.AsyncTasks.SetBelonging;
import com.valtevik.kitapsozleri.Fragments.FragmentBook;
import com.valtevik.kitapsozleri.Fragments.FragmentBooksByAuthor;
import com.valtevik.kitapsozleri.Fragments.FragmentFavorites;
import com.valtevik.kitapsozleri.Fragments.FragmentSingleQuote;
import com.valtevik.kitapsozleri.Fragments.FragmentUser;
import com.valtevik.kitapsozleri.Models.User;
import com.valtevik.kitapsozleri.Models.UserInfo;
import com.valtevik.kitapsozleri.Models.UserOnlineStatus;
import com.valtevik.kitapsozleri.Models.UserOnlineStatusTypeEnum;
import com.valtevik.kitapsozleri.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AMLFunctions {
    private static final String PREFS = "RegDetails";
    private static final String PREF_USER_ID = "sessionUserID";
    private static final String PREF_USER_NAME = "sessionUserName";
    private static final String PREF_USER_MAIL = "sessionUserMail";
    private static final String PREF_USER_IMAGE = "sessionUserImage";
    private static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-3940256099942544/1033173712";
    /**
     * 0 means not fetched yet. It becomes 3 on first use and is replaced by the server value when
     * that arrives.
     */
    private static int adsFrequency = 0;
    /**
     * Counts interstitial requests in this process; an ad is loaded on every adsFrequency-th
     * request.
     */
    private static int adsCounter = 0;

    /**
     * Every field not passed is empty or zero, and the birthday is 01.01.1900, the value screens
     * treat as no birthday.
     */
    static UserInfo newUserInfo(String userID, String firebaseID, String userName, String imageURL, String mail) {
        Calendar birthday = Calendar.getInstance();
        birthday.set(1900, Calendar.JANUARY, 1);
        return new UserInfo(userID, firebaseID, userName, imageURL, "", birthday, "", mail, "", "", "", "", 0, "0", "0", false, "");
    }

    /**
     * Adds the fragment over the current screen instead of replacing it, using the tag as the
     * back-stack name, so Back returns to the screen below. commitAllowingStateLoss lets this run
     * even after the activity's state has been saved.
     */
    private static void addFragment(FragmentActivity activity, Fragment fragment, Bundle args, String tag) {
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
    }

    public static void gotoUserProfile(FragmentActivity activity, Context context, String userID, String userName, String userImage, String firebaseID) {
        // No screen opens for a missing or empty ID, or for the literal string "null".
        if (userID == null || userID.equals("") || userID.equals("null"))
            return;
        Bundle args = new Bundle();
        args.putString("USER_ID", userID);
        args.putString("USER_NAME", userName);
        args.putString("USER_IMAGE", userImage);
        args.putString("FIREBASE_ID", firebaseID);
        addFragment(activity, new FragmentUser(), args, "user");
    }

    public static void gotoBook(FragmentActivity activity, String bookID) {
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookID);
        addFragment(activity, new FragmentBook(), args, "movie");
    }

    public static void gotoAuthor(FragmentActivity activity, String authorID, String authorName) {
        Bundle args = new Bundle();
        args.putString("AUTHOR_ID", authorID);
        args.putString("AUTHOR_NAME", authorName);
        addFragment(activity, new FragmentBooksByAuthor(), args, "author_books");
    }

    public static void goToQuote(FragmentActivity activity, String quoteID) {
        FragmentSingleQuote fragment = FragmentSingleQuote.newInstance(quoteID, null);
        // newInstance has already set the arguments; that same Bundle is passed back in and set
        // again.
        addFragment(activity, fragment, fragment.getArguments(), "single_quote");
    }

    public static void gotoFavorites(FragmentActivity activity, int order, String userID) {
        Bundle args = new Bundle();
        args.putInt("Order", order);
        args.putString("userID", userID);
        addFragment(activity, new FragmentFavorites(), args, "favorites");
    }

    public static void replyPost(Fragment fragment, String firebaseID, String userName, String userImageThumb, String postText) {
        // The chat is keyed by the other user's Firebase ID; post_text carries the post being
        // replied to.
        Intent chatIntent = new Intent(fragment.getActivity(), ActivityChat.class);
        chatIntent.putExtra("user_id", firebaseID);
        chatIntent.putExtra("user_name", userName);
        chatIntent.putExtra("user_image", userImageThumb);
        chatIntent.putExtra("post_text", postText);
        fragment.startActivity(chatIntent);
    }

    public static void gotoStorePage(Context context) {
        try {
            // Tries the store app first and falls back to the store's web page when no app handles
            // the first link.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static Date convertStringToCalendar(String date) throws ParseException {
        // Parses the dd.MM.yyyy form that convertCalendarToString writes and returns a Date.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(date);
    }

    public static Date convertStringToCalendarWithTime(String dateTime) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
    }

    public static String convertCalendarToString(Calendar calendar) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(calendar.getTime());
    }

    public static String getTimeAgo(Calendar calendar, Context context) throws ParseException {
        // Measures elapsed time up to now. A future calendar gives a negative value, which matches
        // no unit and reads as just now.
        return convertLongDateToAgoString(System.currentTimeMillis() - calendar.getTimeInMillis(), context);
    }

    public static String convertLongDateToAgoString(long elapsed, Context context) {
        boolean tr = Constants.LANGUAGE.equals("tr");
        String[] units = tr ? new String[]{"yıl", "ay", "gün", "saat", "dakika"} : new String[]{"year", "month", "day", "hour", "minute"};
        // Months count as 30 days and years as 365, largest unit first, and the first unit that
        // fits at least once wins. For example, 50 days gives "1 month ago" and 90 minutes gives
        // "1 hour ago".
        long[] sizes = {365 * DateUtils.DAY_IN_MILLIS, 30 * DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS};
        for (int i = 0; i < sizes.length; i++) {
            long count = elapsed / sizes[i];
            // The Turkish text has no plural suffix; the English unit gets "s" when the count is
            // above 1.
            if (count > 0)
                return tr ? count + " " + units[i] + " önce" : count + " " + units[i] + (count > 1 ? "s" : "") + " ago";
        }
        return tr ? "az önce" : "just now";
    }

    public static String convertToLocalTimeChat(String dateTime) throws ParseException {
        // No locale is given, so month names are read and written in the device's default
        // language.
        Date date = new SimpleDateFormat("dd MMM yyyy HH:mm:ss").parse(dateTime);
        // A time from today shows only the hour and minute; other days add the date.
        return new SimpleDateFormat(DateUtils.isToday(date.getTime()) ? "HH:mm" : "dd MMM yyyy HH:mm").format(date);
    }

    public String getMessageTime(long millis) {
        return new SimpleDateFormat(DateUtils.isToday(millis) ? "HH:mm" : "dd.MM.yyyy").format(new Date(millis));
    }

    public CharSequence setHighLight(String text, String query) {
        SpannableString spannable = new SpannableString(text);
        // An empty query returns the text without spans.
        if (query == null || query.equals(""))
            return spannable;
        // Case-insensitive check at every index, so overlapping matches each get spans; "aa" in
        // "aaa" marks 0 to 2 and 1 to 3.
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, query.length())) {
                spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(Color.BLACK), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    public Intent createShareIntent(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    public static String profileImageThumb(String url) {
        // Swaps the main folder for the thumb folder in the path. A URL without that part comes
        // back unchanged, and null stays null.
        return url == null ? null : url.replace("img/profile_images/main", "img/profile_images/thumb");
    }

    public static String createMessageTableKey(String userA, String userB) {
        // Orders the two IDs so both users get the same key: ("b","a") and ("a","b") both give
        // "a_b".
        return userA.compareTo(userB) < 0 ? userA + "_" + userB : userB + "_" + userA;
    }

    public static String setDirectoryFromFileName(String firebaseID) {
        // Takes the first two characters in lower case; a shorter ID gives all of its characters.
        return firebaseID.substring(0, Math.min(2, firebaseID.length())).toLowerCase(Locale.US);
    }

    public static String getFirebaseID() {
        // Returns an empty string when no Firebase user is signed in.
        return FirebaseAuth.getInstance().getCurrentUser() == null ? "" : FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    public void appSignIn(Context context, String userID, String userName, String mail, String imageURL) {
        // commit writes before returning, so the getSignedInUser call below reads the new values.
        // The ID is also stored under a key for the current language.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_USER_ID, userID)
                .putString(PREF_USER_NAME, userName)
                .putString(PREF_USER_MAIL, mail)
                .putString(PREF_USER_IMAGE, imageURL)
                .putString(Constants.PREF_USERID_PREFIX + "-" + Constants.LANGUAGE, userID)
                .commit();
        // Only the ID, name, image, mail and Firebase ID are filled; every other profile field
        // goes back to the newUserInfo defaults.
        Constants.myUserInfo = getSignedInUser(context);
    }

    public void appSignOut(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(PREF_USER_ID)
                .remove(PREF_USER_NAME)
                .remove(PREF_USER_MAIL)
                .remove(PREF_USER_IMAGE)
                .commit();
        // The per-language user ID written by appSignIn is not removed here.
        Constants.myUserInfo = newUserInfo("", "", "", "", "");
    }

    public UserInfo getSignedInUser(Context context) {
        // Missing keys read as empty strings through prefGetString.
        return newUserInfo(prefGetString(context, PREF_USER_ID), getFirebaseID(), prefGetString(context, PREF_USER_NAME),
                prefGetString(context, PREF_USER_IMAGE), prefGetString(context, PREF_USER_MAIL));
    }

    public void firebaseSignIn(String name, String imageUrl, String userID, String deviceToken) {
        String firebaseID = getFirebaseID();
        User user = new User(name, imageUrl, deviceToken, new UserOnlineStatus(UserOnlineStatusTypeEnum.ONLINE), userID, firebaseID);
        // setValue replaces the whole user node under the current Firebase ID and marks the status
        // as ONLINE.
        FirebaseDatabase.getInstance().getReference().child(Constants.TABLE_USERS).child(firebaseID).setValue(user);
    }

    public String prefGetString(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getUserCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the SIM country first. Anything that is not two letters falls back to the device
        // locale's country, and the result is lower-cased.
        String country = telephonyManager.getSimCountryIso();
        if (country == null || country.length() != 2)
            country = Locale.getDefault().getCountry();
        return country.toLowerCase(Locale.US);
    }

    public static void firebasePage(Context context, Activity activity, String screen) {
        FirebaseAnalytics.getInstance(context).setCurrentScreen(activity, screen, null);
    }

    public static void firebaseEvent(Context context, String event, String paramKey, String paramValue) {
        Bundle bundle = new Bundle();
        bundle.putString(paramKey, paramValue);
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    public static void showInterstitialAd(Context context) {
        // Purchased users never get interstitials.
        if (Constants.isPurchased)
            return;
        // On the first call, 3 is used at once while the server value is fetched on a background
        // thread. A non-number keeps 3, and values below 1 become 1 so the modulo below never
        // divides by zero.
        if (adsFrequency == 0) {
            adsFrequency = 3;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adsFrequency = Math.max(1, Integer.parseInt(new DBFunctions().getAdsFrequency().trim()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // With a frequency of 3, calls 3, 6 and 9 go on to load an ad; all others return here.
        if (++adsCounter % adsFrequency != 0)
            return;
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(INTERSTITIAL_AD_UNIT);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown as soon as it loads, not kept for later.
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showBannerAd(AdView adView) {
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static boolean checkPermission(Context context) {
        // From Android 10 (Q) on, the storage permission counts as granted without a check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity) {
        // Uses request code 1; the answer arrives in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // The smaller ratio fits both sides into the box and keeps the proportions: 2000x1000 into
        // 500 gives 0.25 and 500x250. A small image gets a ratio above 1 and is enlarged.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        return Bitmap.createScaledBitmap(realImage, Math.round(ratio * realImage.getWidth()), Math.round(ratio * realImage.getHeight()), filter);
    }

    public static Bitmap drawTextToBitmap(Context context, Bitmap background, Bitmap authorImage, String quote, String bookName, String authorName,
                                          float quoteSize, float bookSize, int quoteColor, int bookColor) {
        float scale = context.getResources().getDisplayMetrics().density;
        // With no background, draws on a 1080x1080 canvas filled dark gray. Otherwise it draws on
        // a mutable copy, so the given bitmap is not changed.
        Bitmap bitmap = background == null ? Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888) : background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        if (background == null)
            canvas.drawColor(Color.DKGRAY);
        // The margin is 1/12 of the width on each side and the text wraps in the rest: a 1080
        // width gives 90 and 900.
        int margin = bitmap.getWidth() / 12;
        int width = bitmap.getWidth() - 2 * margin;

        TextPaint quotePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        quotePaint.setColor(quoteColor);
        // Sizes are multiplied by screen density, so they behave like dp values.
        quotePaint.setTextSize(quoteSize * scale);
        quotePaint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
        // Built from the quote paint, so the anti-aliasing and shadow carry over to the book text.
        TextPaint bookPaint = new TextPaint(quotePaint);
        bookPaint.setColor(bookColor);
        bookPaint.setTextSize(bookSize * scale);
        StaticLayout quoteLayout = new StaticLayout(quote, quotePaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        StaticLayout bookLayout = new StaticLayout(bookName + "\n" + authorName, bookPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // The author image takes 1/6 of the width (180 on 1080), or 0 when there is none.
        int imageSize = authorImage == null ? 0 : bitmap.getWidth() / 6;

        // Centres the quote, margin gap, image and book block vertically; top goes negative when
        // the block is taller than the bitmap.
        float top = (bitmap.getHeight() - quoteLayout.getHeight() - margin - imageSize - bookLayout.getHeight()) / 2f;
        canvas.save();
        canvas.translate(margin, top);
        quoteLayout.draw(canvas);
        canvas.translate(0, quoteLayout.getHeight() + margin);
        if (authorImage != null) {
            // The Rect is in translated coordinates and centres the image within the text width.
            canvas.drawBitmap(authorImage, null, new Rect((width - imageSize) / 2, 0, (width + imageSize) / 2, imageSize), new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.translate(0, imageSize);
        }
        bookLayout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    public static void setQuoteMenu(final Context context, final String quoteID, final ImageView menuIcon, final ProgressBar progressBar) {
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean tr = Constants.LANGUAGE.equals("tr");
                PopupMenu popup = new PopupMenu(context, menuIcon);
                popup.getMenu().add(0, 1, 0, tr ? "Alıntı başka bir kitaba ait" : "Quote belongs to another book");
                popup.getMenu().add(0, 2, 0, tr ? "Alıntıda yazım hatası var" : "Quote has a typo");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Sends the chosen item ID, 1 or 2, as the report type string.
                        new SetBelonging(context, quoteID, Constants.myUserInfo.getUserID(), String.valueOf(item.getItemId()), progressBar, menuIcon).execute();
                        return true;
                    }
                });
                popup.show();
            }
        });
    }

    public static void showQuoteDialog(final String quoteID, final Context context, final FragmentActivity activity) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return new DBFunctions().getQuoteInfo(Constants.DEV_ID, Constants.myUserInfo.getUserID(), quoteID);
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // Uses only the first entry of quote_info; an empty array throws JSONException
                    // and no dialog appears.
                    JSONObject quote = new JSONObject(result).getJSONArray("quote_info").getJSONObject(0);
                    final String bookID = quote.getString("BookID");
                    new AlertDialog.Builder(context)
                            .setTitle(quote.getString("AuthorName"))
                            .setMessage(quote.getString("Text"))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNeutralButton(quote.getString("BookName"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The neutral button, titled with the book name, opens that
                                    // book.
                                    gotoBook(activity, bookID);
                                }
                            })
                            .show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        new GetDataJSON().execute();
    }

    public static void setBioQuote(final String quoteID, final Context context) {
        class GetDataJSON extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                return new DBFunctions().setBio(quoteID);
            }

            @Override
            protected void onPostExecute(String result) {
                // Only success shows a toast; any other reply shows nothing.
                if (result.contains("ok")) {
                    Toast.makeText(context, context.getResources().getString(R.string.bio_changed), Toast.LENGTH_SHORT).show();
                }
            }
        }
        new GetDataJSON().execute();
    }
}
