/*
 * Keeps one private SharedPreferences file, opened once when the class loads, and exposes static
 * typed getters and setters over it. The overloads that take an int treat it as a string resource
 * id and use that resource's text, looked up through the application context, as the key. The
 * String overloads use the key as given. Each write opens an editor and calls commit, so it
 * finishes before the method returns. The file is only opened in the constructor that builds the
 * singleton, so Application.getInstance() must already return a live application when any static
 * method of this class is first called.
 */
package net.minebex.soccer.manager;

import android.content.Context;
import android.content.SharedPreferences;

import net.minebex.soccer.Application;

public class PreferencesManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Built in the static block below; that constructor is the only place securePrefs is assigned.
     */
    private static final PreferencesManager instance;

    static {
        instance = new PreferencesManager();
    }

    /**
     * Static so the static accessors can use it without an instance; set to null if opening the
     * file throws.
     */
    private static SharedPreferences securePrefs;

    /**
     * Name of the one preferences file that every key in this class is read from and written to.
     */
    private final String PREF_NAME = "tvone";

    /**
     * MODE_PRIVATE restricts the file to this app.
     */
    public static final int MODE = Context.MODE_PRIVATE;

    /**
     * Literal key names; unlike the int ids they need no resource lookup.
     */
    public static final String ADVERTISING_ID = "advertising_id";
    public static final String API_SERVER = "api_server";
    public static final String VIDEO_UPLOAD_PREF = "video_upload";

    private PreferencesManager() {
        try {
            securePrefs = Application.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, MODE);
        } catch (final Exception e) {
            securePrefs = null;
        }
        // SharedPreferences keeps its listeners only weakly, so the static instance field is what
        // keeps this registration alive.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public static PreferencesManager getInstance() {
        return instance;
    }

    public static SharedPreferences getSharedPreferences() {
        return securePrefs;
    }

    /**
     * Looks up the resource text for id and reads that key; an id whose text is "x" reads the same
     * entry as getBoolean("x", defValue).
     */
    public static boolean getBoolean(int id, boolean defValue) {
        return getSharedPreferences().getBoolean(Application.getInstance().getApplicationContext().getString(id), defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public static float getFloat(int id, float defValue) {
        return getSharedPreferences().getFloat(Application.getInstance().getApplicationContext().getString(id), defValue);
    }

    /**
     * The boolean that commit returns is ignored, so a failed write is not reported to the caller.
     */
    public static void setFloat(int id, float val) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(Application.getInstance().getApplicationContext().getString(id), val);
        editor.commit();
    }

    public static String getString(int id, String defValue) {
        return getSharedPreferences().getString(Application.getInstance().getApplicationContext().getString(id), defValue);
    }

    public static String getString(String id, String defValue) {
        return getSharedPreferences().getString(id, defValue);
    }

    public static int getInt(int id, int defValue) {
        return getSharedPreferences().getInt(Application.getInstance().getApplicationContext().getString(id), defValue);
    }

    public static void setInt(int id, int val) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(Application.getInstance().getApplicationContext().getString(id), val);
        editor.commit();
    }

    public static void setBoolean(int id, boolean val) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(Application.getInstance().getApplicationContext().getString(id), val);
        editor.commit();
    }

    public static void setBoolean(String id, boolean val) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(id, val);
        editor.commit();
    }

    public static void setString(int id, String val) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(Application.getInstance().getApplicationContext().getString(id), val);
        editor.commit();
    }

    public static void setString(String id, String val) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(id, val);
        editor.commit();
    }

    /**
     * Removes only the key named by the resource text; other entries stay.
     */
    public static void removePreference(int id) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(Application.getInstance().getApplicationContext().getString(id));
        editor.commit();
    }

    /**
     * Empties the whole file, including keys written through the String overloads.
     */
    public static void clearPreference() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
    }
}
