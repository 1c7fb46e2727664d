/*
 * Reads and writes single values and short JSON string lists in the private "RegDetails"
 * preferences file, through a Context passed in. Each method fetches the preferences again, so the
 * fields carry nothing that later calls depend on. Writes use commit, except clear, which uses
 * apply. addToList keeps a short list of distinct strings with the newest last, and it reads the
 * current list through getList.
 */
package com.valtevik.kitapsozleri.Functions;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SharedPrefHelper {
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Every method and every instance opens this one file, so all keys share one namespace.
     */
    private static final String APP_PREFS = "RegDetails";

    public SharedPrefHelper(Context context) {
        mContext = context;
    }

    public void saveString(String key, String value)
    {
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putString(key, value);
        // commit writes synchronously on the calling thread; its boolean result is ignored here.
        mEditor.commit();
    }

    //save Int
    public void saveInt(String key, int value) {
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putInt(key, value);
        mEditor.commit();
    }

    //save Boolean
    public void saveBoolean(String key, boolean value)
    {
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mEditor.putBoolean(key, value);
        mEditor.commit();
    }

    //get String
    public String getString(String key) {
        String value;
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // A missing key returns null.
        value = mSharedPreferences.getString(key, null);
        return value;
    }

    //get String with default value
    public String getString(String key, String defaultValue) {
        String value;
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        value = mSharedPreferences.getString(key, defaultValue);
        return value;
    }

    //get Integer
    public int getInt(String key) {
        int value = 0;
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // A missing key reads as 0, so a stored 0 and an absent key look the same; the
        // two-argument overload lets the caller choose the fallback.
        value = mSharedPreferences.getInt(key, 0);
        return value;
    }

    //get Integer with default value
    public int getInt(String key, int defaultValue) {
        int value;
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        value = mSharedPreferences.getInt(key, defaultValue);
        return value;
    }

    //get Boolean
    public boolean getBoolean(String key) {
        boolean value = false;
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // As with getInt, a missing key and a stored false cannot be told apart.
        value = mSharedPreferences.getBoolean(key, false);
        return value;
    }

    //get Boolean with default value
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value;
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        value = mSharedPreferences.getBoolean(key, defaultValue);
        return value;
    }

    public void clear() {
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        // apply clears the values in memory at once and writes the file in the background, unlike
        // the commit the other writers use; it removes every key, stored lists included.
        mSharedPreferences.edit().clear().apply();
    }

    public List<String> getList(String key) {
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        List<String> storedList;

        String jsonText;
        // A missing key reads as an empty string, for which Gson returns null, so callers get null
        // rather than an empty list when nothing is stored.
        jsonText = mSharedPreferences.getString(key, "");

        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a List of
        // String.
        storedList = gson.fromJson(jsonText, new TypeToken<List<String>>(){}.getType());

        return storedList;
    }

    public void addToList(String key, String value) {
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        // getList reopens the same file but does not touch mEditor, so the editor created above is
        // still the one that gets committed.
        List<String> storedList = getList(key);

        if (storedList == null) {
            storedList = new ArrayList<>();
        }

        // Removing first moves an existing value to the end instead of duplicating it; adding a to
        // [a, b, c] gives [b, c, a].
        storedList.remove(value);
        storedList.add(value);
        // Reaching six entries drops the oldest, so a list built only through this method holds at
        // most five; adding f to [a, b, c, d, e] leaves [b, c, d, e, f].
        if (storedList.size() == 6) {
            storedList.remove(0);
        }
        Gson gson = new Gson();
        String jsonText = gson.toJson(storedList);

        mEditor.putString(key, jsonText);
        mEditor.commit();
    }

    public void deleteList(String key) {
        mSharedPreferences = mContext.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        // Removes only this key and leaves other values in the file.
        mEditor.remove(key);
        mEditor.commit();
    }
}
