/*
 * Holds app-wide constants and mutable static state that screens share: server image folders built
 * from one base URL, table and preference key names, the current language and user, purchase and
 * screen-open flags, and buffers for an image being cropped. Nothing guards the mutable fields, so
 * any class may overwrite them at any time.
 */
package com.valtevik.kitapsozleri.Functions;

import com.valtevik.kitapsozleri.Models.UserInfo;

import java.util.Locale;

public class Constants {
    /**
     * Read once from the kitapsozleri.server system property when the class loads. The four folder
     * URLs below are concatenated from it at that same moment, so setting the property later
     * changes none of them.
     */
    public static final String SERVER_URL = System.getProperty("kitapsozleri.server", "https://quotes.example");
    public static final String POSTER_FOLDER_URL = SERVER_URL + "/apps/books/img/posters/";
    public static final String AUTHOR_IMAGE_URL = SERVER_URL + "/apps/books/img/authors/";
    public static final String BACK_IMAGE_FOLDER = SERVER_URL + "/apps/books/img/back_images/";
    public static final String USER_IMAGE_URL = SERVER_URL + "/apps/books/img/profile_images/main/";
    public static final String fbImageBefore = "https://graph.facebook.com/";
    public static final String fbImageAfter = "/picture?type=large";

    public static final String TABLE_USERS = "users";
    public static final String TABLE_CHAT = "chat";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_BLOCK = "block";

    public static final String SKU_REMOVE_ADS = "remove_ads";
    public static final String APP_HASHTAG = "#kitapsozleri";

    public static final String PREF_THEME = "theme";
    public static final String PREF_USERID_PREFIX = "userID";
    public static final String SEARCH_HISTORY_LIST = "searchHistoryList";

    /**
     * Fixed when the class loads: any default language containing "tr" gives "tr", and every other
     * language gives "en".
     */
    public static String LANGUAGE = Locale.getDefault().getLanguage().contains("tr") ? "tr" : "en";
    public static String DEV_ID = "";
    public static UserInfo myUserInfo = AMLFunctions.newUserInfo("", "", "", "", "");

    public static boolean isPurchased = false;
    public static boolean isShowReview = false;
    public static boolean isActivityHomeOpen = false;
    public static boolean isActivityChatOpen = false;

    public static String imageFilePath;
    public static byte[] bytesCroppedMain;
    public static byte[] bytesCroppedThumb;
}
