/*
 * Static helpers used across the app for display metrics and unit conversion, network and package
 * queries, device and user-agent identifiers, number, size, date and duration formatting, string
 * joining and hashing, and view cleanup. The class initializer fills the shared display fields
 * once from the application context, so `Application.getInstance()` must already return a usable
 * context when this class is first touched. `dp()` and `getViewInset()` read those cached fields;
 * `checkDisplaySize()` can be called again, for example on a configuration change, to refresh
 * them. The formatters call `twoDigitString()` and `safeLongToInt()`, and `limitNWords()` builds
 * its result through `join()`.
 */
package net.minebex.soccer.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.inmobi.sdk.InMobiSdk;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;

/**
 * Class Util
 * berisi static method yang sering digunakan
 * untuk global applications
 * dan static object
 */
public class Util {
    public static int roundedImage = 6;
    /**
     * Scale factor from dp to pixels; it stays 1 until `checkDisplaySize()` reads the real value,
     * and `dp()` multiplies by it.
     */
    public static float density = 1;
    public static int statusBarHeight = 0;
    private static Boolean isTablet = null;
    /**
     * Reflection handles cached after the first successful lookup in `getViewInset()`, so later
     * calls skip `getDeclaredField()`.
     */
    private static Field mAttachInfoField;
    private static Field mStableInsetsField;
    /**
     * Reused objects that `checkDisplaySize()` fills in place; callers that keep a reference see
     * later updates.
     */
    public static Point displaySize = new Point();
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    public static boolean usingHardwareInput;
    public static boolean isInMultiwindow;

    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * Static initializer: reads the display metrics once
     */
    static {
        // Runs once when the class loads, passing null so the current resource configuration is
        // used.
        checkDisplaySize(Application.getInstance(), null);
    }

    /**
     * Updates density, hardware keyboard state and display size
     * @param context
     * @param newConfiguration configuration to use, or null for the current one
     */
    public static void checkDisplaySize(Context context, Configuration newConfiguration) {
        try {
            // Any exception in this block is printed and swallowed, so the fields keep whatever
            // values they held before the call.
            density = context.getResources().getDisplayMetrics().density;
            Configuration configuration = newConfiguration;
            if (configuration == null) {
                configuration = context.getResources().getConfiguration();
            }

            // True only when the device reports a physical keyboard and that keyboard is not
            // hidden.
            usingHardwareInput = configuration.keyboard != Configuration.KEYBOARD_NOKEYS && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;

            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    display.getMetrics(displayMetrics);
                    display.getSize(displaySize);
                }
            }
            // The configuration's dp size overrides the display size only when they differ by more
            // than 3 px; for example 360 dp at density 3 gives 1080, and a reported width of 1080
            // is kept as is.
            if (configuration.screenWidthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
                int newSize = (int) Math.ceil(configuration.screenWidthDp * density);
                if (Math.abs(displaySize.x - newSize) > 3) {
                    displaySize.x = newSize;
                }
            }
            if (configuration.screenHeightDp != Configuration.SCREEN_HEIGHT_DP_UNDEFINED) {
                int newSize = (int) Math.ceil(configuration.screenHeightDp * density);
                if (Math.abs(displaySize.y - newSize) > 3) {
                    displaySize.y = newSize;
                }
            }

            Log.d(Util.class.getSimpleName(), "display size = " + displaySize.x + " " + displaySize.y + " " + displayMetrics.xdpi + "x" + displayMetrics.ydpi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to check availability network internet
     * @param context
     * @return boolean
     */
    public static boolean isAvailableNetwork(Context context){
        try{
            // A null result or a network that is neither connected nor connecting gives false, and
            // so does any exception, such as a missing connectivity service.
            NetworkInfo info = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }catch (Exception e){
            return false;
        }
        return false;
    }

    /**
     * function to check if a device is a table or not
     * @return boolean
     */
    public static boolean isTablet() {
        // The cached value is set to false on the first call and returned on every call after it.
        if (isTablet == null) {
            isTablet = false;
        }
        return isTablet;
    }

    /**
     * function to format number in views count
     * @param num
     * @return String number
     */
    public static String formatNumber (int num){
        String hasil = String.valueOf(num);
        try
        {
            DecimalFormat decim = new DecimalFormat("#.##");
            int ribu = 1000;
            // Values up to 9999 stay as plain digits; between the bounds the value is whole
            // thousands with integer division, so 12345 gives "12K".
            if (num > 9999 && num < 999999){
                int thousands =  num / ribu;
                hasil = decim.format(thousands)+"K";
            }else if(num > 999999){
                int juta = 1000000;
                // Millions use double division so "#.##" keeps up to two decimals: 1234567 gives
                // "1.23M". DecimalFormat uses the default locale, so the decimal separator can
                // differ.
                double millions = (double) num / juta;
                hasil = decim.format(millions)+"M";
            }
        }
        catch (Exception e)
        {
        }
        return hasil;
    }

    /**
     * Function to get inset from bottom (physical size)
     *
     * @param view
     * @return inset bottom
     */
    public static int getViewInset(View view) {
        // No inset is reported for a null view, for API levels below Lollipop, or when the view
        // already fills the display height, with or without `statusBarHeight` subtracted.
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || view.getHeight() == displaySize.y || view.getHeight() == displaySize.y - statusBarHeight) {
            return 0;
        }
        int inset = 0;
        try {
            if (mAttachInfoField == null) {
                // Reads the view's hidden attach info through reflection and then its stable
                // insets rectangle; the bottom edge is the result.
                mAttachInfoField = View.class.getDeclaredField("mAttachInfo");
                mAttachInfoField.setAccessible(true);
            }
            Object mAttachInfo = mAttachInfoField.get(view);
            // A view that is not attached has no attach info, and the inset stays 0.
            if (mAttachInfo != null) {
                if (mStableInsetsField == null) {
                    mStableInsetsField = mAttachInfo.getClass().getDeclaredField("mStableInsets");
                    mStableInsetsField.setAccessible(true);
                }
                Rect insets = (Rect) mStableInsetsField.get(mAttachInfo);
                inset = insets.bottom;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return inset;
    }

    /**
     * function to get application version name
     * @param context
     * @return String version name
     */
    public static String getAppVersionName(Context context){
        // Falls back to "0" when the package lookup throws NameNotFoundException.
        String versionName = "0";
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * function to get application package name
     * @param context
     * @return String package name
     */
    public static String getAppPackageName(Context context){
        // Same lookup as `getAppVersionName()`, returning "0" when the package is not found.
        String Name = "0";
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Name = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return Name;
    }

    /**
     * function to get application version code
     * @param context
     * @return int version code
     */
    public static int getAppVersionCode(Context context){
        // Returns 0 when the package info cannot be read.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * String version application
     * @return version code build
     */
    public static String getAppVersion() {
        String versionCode = "";
        try {
            PackageInfo info;
            info = Application.getInstance().getPackageManager().getPackageInfo(
                    Application.getInstance().getPackageName(), 0);
            // Produces the version name, the word "build" and the version code separated by
            // spaces; any failure leaves the empty string.
            versionCode = info.versionName + " build " + String.valueOf(info.versionCode);
        } catch (Exception ignore) {
        }
        return versionCode;
    }

    /**
     * Function to get User Agent App
     * @return User Agent
     */
    public static String getUserAgentApp(){
        // Joins the user agent resource string with the app version name and code, the OS release,
        // manufacturer, model and codename, separated by ';' and '/'.
        return Application.getInstance().getString(R.string.user_agent)+";NontonBola"+getAppVersionName(Application.getInstance())+"/"+String.valueOf(getAppVersionCode(Application.getInstance()))
                +"/"+Build.VERSION.RELEASE+";"+Build.MANUFACTURER+";"+Build.MODEL+";"+Build.VERSION.CODENAME;
    }

    /**
     * Function to get android version
     * @return version android
     */
    public static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Gives the SDK level followed by the release string in parentheses.
        return sdkVersion + " (" + release +")";
    }

    /**
     * Function to cek TelephonyManager
     * @return device id
     */
    public static String getDeviceId() {
        String device_id;
        // From Marshmallow on, the phone-state permission is checked at runtime, and without it
        // the stored or generated id is used instead of the telephony id.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
            if (Application.getInstance().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {
                device_id = defaultDeviceId();
            }else{
                TelephonyManager tm = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                // A null telephony id also falls back to `defaultDeviceId()`, so the result is
                // never null from this branch.
                if (tm.getDeviceId()==null) {
                    device_id = defaultDeviceId();
                }else {
                    device_id = tm.getDeviceId();
                }
            }
        }else {
            TelephonyManager tm = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() == null) {
                device_id = defaultDeviceId();
            } else {
                device_id = tm.getDeviceId();
            }
        }
        return device_id;
    }

    /**
     * Function to get Default Device ID
     * @return default device id
     */
    private static String defaultDeviceId(){
        String defaultId;
        PropertyTable properties = PropertyTable.getInstance();
        // Reads a previously stored id so the same value is returned across calls and launches
        // once one has been saved.
        defaultId = properties.get(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.default_device_id), "");
        if (defaultId.isEmpty()) {
                long timeNow = System.currentTimeMillis();
                Random objGenerator = new Random();
                StringBuilder randomStringBuilder = new StringBuilder();
                randomStringBuilder.append(String.valueOf(timeNow));
                // Pads the millisecond timestamp with random decimal digits up to 18 digits: a
                // 13-digit timestamp gets 5 random digits.
                int needRandomLength = 18 - String.valueOf(timeNow).length();
                for (int iLoop = 0; iLoop < needRandomLength; iLoop++) {
                    String tempChar = String.valueOf(objGenerator.nextInt(10));
                    randomStringBuilder.append(tempChar);
                }
                String whitelabel = Application.getInstance().getString(R.string.white_label_id);
                // After the 18 digits comes a "0" and then the white label resource string.
                randomStringBuilder.append("0"+whitelabel);
            defaultId = randomStringBuilder.toString();
            // Persists the new id so later calls read it instead of generating another.
            properties.set(PropertyTable.GLOBAL_PROPERTY, Application.getInstance().getString(R.string.default_device_id), defaultId);
        }
        return defaultId;
    }

    /**
     * Collection Hashtable
     */
    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    /**
     * Function to get set typeface
     * @param assetPath
     * @return Typeface, or null if it could not be loaded
     */
    public static Typeface getTypeface(String assetPath) {
        // The lock makes check, load and insert one step, so two threads cannot both load the same
        // asset.
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(Application.getInstance().getAssets(), assetPath);
                    typefaceCache.put(assetPath, t);
                } catch (Exception e) {
                    Log.d(Util.class.getSimpleName(),"Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    // A failed load is not cached, so the next call for the same path tries again.
                    return null;
                }
            }
            return typefaceCache.get(assetPath);
        }
    }

    /**
     * function to parsing file size
     * @param size
     * @return
     */
    public static String formatFileSize(long size) {
        // Each unit is 1024 of the one below, with one decimal place: 1536 gives "1.5 KB" and 1023
        // gives "1023 B". `String.format` uses the default locale.
        return size < 1024 ? String.format("%d B", size) :
                (size < 1024*1024 ? String.format("%.1f KB", size / 1024f):
                        (size < 1024*1024*1024 ? String.format("%.1f MB", size / 1024f / 1024f) :
                                String.format("%.1f GB", size / 1024f / 1024f / 1024f)));
    }

    /**
     * function to format number in views count
     * @param num
     * @return String number
     */
    public static String formatCommentNumber (int num){
        String hasil = String.valueOf(num);
        try
        {
            DecimalFormat decim = new DecimalFormat("#.##");
            int ribu = 1000;
            // Same thresholds as `formatNumber()`, but with a lowercase "k" for thousands: 45678
            // gives "45k".
            if (num > 9999 && num < 999999){
                int thousands =  num / ribu;
                hasil = decim.format(thousands)+"k";
            }else if(num > 999999){
                int juta = 1000000;
                double millions = (double) num / juta;
                hasil = decim.format(millions)+"M";
            }
        }
        catch (Exception e)
        {
        }
        return hasil;
    }

    /**
     * function to convert dp to pixels using the cached density
     * @param value
     * @return
     */
    public static int dp(float value) {
        // Zero stays zero; any other value is rounded up, so 3 dp at density 1.5 (4.5 px) gives 5.
        if (value == 0) {
            return 0;
        }
        return (int) Math.ceil(density * value);
    }

    /**
     * Function to get directory cache
     * @return file
     */
    public static File getCacheDir() {
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file;
        // External cache is tried when storage is mounted or its state could not be read;
        // otherwise, or if it is null or throws, the internal cache is used.
        if (state == null || state.startsWith(Environment.MEDIA_MOUNTED)) {
            try {
                file = Application.getInstance().getExternalCacheDir();
                if (file != null) {
                    return file;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            file = Application.getInstance().getCacheDir();
            if (file != null) {
                return file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Last resort when neither cache directory is available: an empty relative path.
        file = new File("");
        return file;
    }

    /**
     * function for convert age group
     * @param ageGroup
     * @return string age group
     */
    public static InMobiSdk.AgeGroup stringToAgeGroup(String ageGroup) {
        // Matches the input case-insensitively against each enum constant's `toString()`; null
        // input or no match gives null.
        if (InMobiSdk.AgeGroup.BELOW_18.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.BELOW_18;
        } else if (InMobiSdk.AgeGroup.BETWEEN_18_AND_24.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.BETWEEN_18_AND_24;
        } else if (InMobiSdk.AgeGroup.BETWEEN_25_AND_29.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.BETWEEN_25_AND_29;
        } else if (InMobiSdk.AgeGroup.BETWEEN_30_AND_34.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.BETWEEN_30_AND_34;
        } else if (InMobiSdk.AgeGroup.BETWEEN_35_AND_44.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.BETWEEN_35_AND_44;
        } else if (InMobiSdk.AgeGroup.BETWEEN_45_AND_54.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.BETWEEN_45_AND_54;
        } else if (InMobiSdk.AgeGroup.BETWEEN_55_AND_65.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.BETWEEN_55_AND_65;
        } else if (InMobiSdk.AgeGroup.ABOVE_65.toString().equalsIgnoreCase(ageGroup)) {
            return InMobiSdk.AgeGroup.ABOVE_65;
        }
        return null;
    }

    /**
     * function for convert gender
     * @param gender
     * @return string gender
     */
    public static InMobiSdk.Gender stringToGender(String gender) {
        // Accepts either the constant's `toString()` or the qualified literal form, ignoring case;
        // anything else gives null.
        if (InMobiSdk.Gender.FEMALE.toString().equalsIgnoreCase(gender)
                || "InMobiSdk.Gender.FEMALE".equalsIgnoreCase(gender)) {
            return InMobiSdk.Gender.FEMALE;
        } else if (InMobiSdk.Gender.MALE.toString().equalsIgnoreCase(gender)
                || "InMobiSdk.Gender.MALE".equalsIgnoreCase(gender)) {
            return InMobiSdk.Gender.MALE;
        }
        return null;
    }

    /**
     * Function to format time inbox
     * @param date
     * @return string time
     */
    public static String getInboxFormatTime(Date date) {
        if (date == null) {
            return "";
        }
        String result = "";
        Calendar now = new GregorianCalendar();
        // Midnight at the start of the current local day; the difference is measured from there,
        // not from the current time.
        Calendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // A date earlier today or in the future gives a difference of zero or less and is shown as
        // "Today"; a date at 23:00 on the previous day gives one hour and is shown as "Yesterday".
        long diff = today.getTime().getTime() - date.getTime();
        int oneDay = 24 * 3600 * 1000;
        int twoDays = 24 * 3600 * 1000 * 2;
        int threeDays = 24 * 3600 * 1000 * 3;
        int fourDays = 24 * 3600 * 1000 * 4;
        int fiveDays = 24 * 3600 * 1000 * 5;
        int sixDays = 24 * 3600 * 1000 * 6;
        int sevenDays = 24 * 3600 * 1000 * 7;
        int eightDays = 24 * 3600 * 1000 * 8;
        if (diff <= 0) {
            result = "Today";
        } else if (diff <= oneDay) {
            result = "Yesterday";
        } else if (diff <= twoDays) {
            result = "2 days ago";
        } else if (diff <= threeDays) {
            result = "3 days ago";
        } else if (diff <= fourDays) {
            result = "4 days ago";
        } else if (diff <= fiveDays) {
            result = "5 days ago";
        } else if (diff <= sixDays) {
            result = "6 days ago";
        } else if (diff > sixDays) {
            // Dates more than six days before today's midnight are shown as day and abbreviated
            // month.
            result = (String) DateFormat.format("dd MMM", date);
        } else if (diff > sevenDays) {
            result = "6 days left";
        } else if (diff > sixDays) {
            result = "5 days left";
        } else if (diff > fiveDays) {
            result = "4 days left";
        } else if (diff > fourDays) {
            result = "3 days left";
        } else if (diff > threeDays) {
            result = "2 days left";
        } else if (diff > twoDays) {
            result = "Tomorrow";
        } else if (diff > oneDay) {
            long millisLeft = date.getTime() - now.getTimeInMillis();
            long hoursLeft = millisLeft / (1000 * 60 * 60);
            result = hoursLeft + " hour left";
        } else {
            result = (String) DateFormat.format("dd MMM", date);
        }

        return result;
    }

    /**
     * Function to convert px to DP
     * @param px
     * @return dp
     */
    public static int pxToDP(int px){
        Resources r = Application.getInstance().getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return (int) (px / metrics.density);
    }

    /**
     * Function to set format time
     * @param date
     * @return string formatted
     */
    public static String getFormatTime(Date date) {
        if (date == null) {
            return "";
        }
        String result = "";
        long current = System.currentTimeMillis();
        long time = date.getTime();
        // Values below 10^12 are read as seconds; for example 1500000000 becomes 1500000000000 ms.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long diff = current - time;
        // Converts the difference to whole seconds so the thresholds below are counted in seconds.
        diff = TimeUnit.MILLISECONDS.toSeconds(diff);
        int minute = 60;
        int hour = minute * 60;
        int day = 24 * 3600;
        int week = day * 7;
        // A month is counted as 4 weeks (28 days) and a year as 12 of those (336 days).
        int month = week * 4;
        int year = month * 12;

        // Each unit uses integer division: 5400 s is at least an hour and less than a day, so 5400
        // / 3600 gives "1 hour ago"; the plural "s" is added only when the count is above 1.
        if (diff < hour) {
            diff = diff / minute;
            result = String.format("%1$d min%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        } else if (diff < day) {
            diff = diff / hour;
            result = String.format("%1$d hour%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        } else if (diff < 2 * 24 * 3600) {
            result = "Yesterday";
        } else if (diff < week) {
            diff = diff / day;
            result = String.format("%1$d day%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        } else if (diff < month) {
            diff = diff / week;
            result = String.format("%1$d week%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        } else if (diff < year) {
            diff = diff / month;
            result = String.format("%1$d month%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        } else if (diff < year * 5) {
            diff = diff / year;
            result = String.format("%1$d year%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        } else {
            // Five or more 336-day years give a full month, day and year date.
            result = (String) DateFormat.format("MMM dd, yyyy", date);
        }
        return result;
    }

    /**
     * Function to anggregate formated comment time
     * @param date
     * @return formated string
     */
    public static String getCommentFormatTime(Date date) {
        if (date == null) {
            return "";
        }
        String result = "";
        long current = System.currentTimeMillis();
        long time = date.getTime();
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long diff = current - time;
        diff = TimeUnit.MILLISECONDS.toSeconds(diff);
        int minute = 60;
        int hour = minute * 60;
        int day = 24 * 3600;
        int week = day * 7;
        int month = week * 4;
        int year = month * 12;

        if (diff < hour) {
            diff = diff / minute;
            // Same minute and hour rules as `getFormatTime()`, but the word is spelled out as
            // "minute".
            result = String.format("%1$d minute%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        } else if (diff < day) {
            diff = diff / hour;
            result = String.format("%1$d hour%2$s ago", diff, safeLongToInt(diff) > 1 ? "s" : "");
        }  else {
            // From one day on, the absolute date and time are shown; "hh" is the 12-hour clock.
            result = (String) DateFormat.format("MMM dd, yyyy hh:mm", date);
        }
        return result;
    }

    /**
     * Function formating time to string
     * @param date_from
     * @param date_to
     * @param date_string
     * @return formated string
     */
    public static String getFormatDate(String date_from, String date_to, String date_string){
        String result = null;
        // Both patterns use the default locale, so month and day names depend on the device
        // language.
        SimpleDateFormat dfInput = new SimpleDateFormat(date_from, Locale.getDefault());
        SimpleDateFormat dfOutput = new SimpleDateFormat(date_to, Locale.getDefault());
        try {

            Date convertedDate = dfInput.parse(date_string);
            result  = dfOutput.format(convertedDate);
        } catch (ParseException e) {

        }
        return result;
    }

    /**
     * Function to format time to hour and min
     * @param date
     * @return formated string
     */
    public static String getHourMin(Date date){
        String result = "00:00";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Hours are not padded and minutes are: 9:05 gives "9:05", and 14:30 gives "14:30".
            int hours = cal.get(Calendar.HOUR_OF_DAY);

            String mins = String.valueOf(cal.get(Calendar.MINUTE));
            if (cal.get(Calendar.MINUTE) < 10){
                // Adding the int 0 to the string prepends the character "0".
                mins = 0+mins;
            }
            result = String.valueOf(hours) + ":" + mins;
        }catch (Exception ignore){

        }
        return result;
    }

    /**
     * Function to get format duration video display
     * @param secTimeStr
     * @return formated string
     */
    public static String getDurationFormat(double secTimeStr) {
        // Fractional seconds are truncated: 3725.9 gives 1 h 2 min 5 s, shown as "01:02:05"; under
        // an hour only minutes and seconds appear, as in "04:09".
        final int secTimeInt = (int) secTimeStr;
        int hour = secTimeInt / 3600;
        int min = (secTimeInt % 3600) / 60;
        int sec = secTimeInt % 60;

        String duration;

        if (hour == 0) {
            duration = twoDigitString(min) + ":" + twoDigitString(sec);
        } else {
            duration = twoDigitString(hour) + ":" + twoDigitString(min) + ":" + twoDigitString(sec);
        }
        return duration;
    }

    /**
     * Function to convert dpi to pixel
     * @param dpUnit
     * @return
     */
    public static int toPixelUnits(int dpUnit) {
        Resources r = Application.getInstance().getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Rounds to the nearest pixel with the live display density: 10 dp at density 1.5 gives
        // 15.
        return Math.round(dpUnit * metrics.density);
    }

    /**
     * function to parsing two digit string
     * @param number
     * @return
     */
    private static String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        // Numbers 1 to 9 get a leading zero; 10 and above are returned as they are.
        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * function to parsing long to integer
     * @param l
     * @return
     */
    public static int safeLongToInt(long l) {
        // Values outside the int range become 0; callers use the result only to decide whether to
        // add a plural "s".
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            return 0;
        }
        return (int) l;
    }

    /**
     * function to parising string into limit number
     * @param s
     * @param length
     * @return
     */
    public static String limitNWords(String s, int length) {
        List<String> words = new ArrayList<>();
        int pos = 0;

        // Splits on single spaces, so two spaces in a row produce an empty word; a length of 0 or
        // less adds no words and gives "".
        while (words.size() < length) {
            int newPos = s.indexOf(' ', pos);
            if (newPos == -1) {
                // The last word takes the rest of the string when no space remains.
                words.add(s.substring(pos));
                break;
            }

            words.add(s.substring(pos, newPos));
            pos = newPos + 1;
        }
        // Example: "a b c d" with length 2 gives "a b".
        return join(" ",  words.toArray(new String[words.size()]));
    } 

    /**
     * function to joining string
     * @param delimiter
     * @param s
     * @return
     */
    public static String join(String delimiter, String[] s) {
        // Splits the array in half and joins the halves with recursion; 5 items split into 2 and
        // 3, with the same result as joining them in order.
        int ls = s.length;
        switch(ls)
        {
            case 0:
                return "";
            case 1:
                return s[0];
            case 2:
                return s[0].concat(delimiter).concat(s[1]);
            default:
            {
                int mid = ls/2;
                String[] sb = Arrays.copyOfRange(s, 0, mid);
                String[] se = Arrays.copyOfRange(s, mid, ls);
                return join(delimiter, sb).concat(delimiter).concat(join(delimiter, se));
            }   
        }
    }

    /**
     * function to parsing string to md5
     * @param str
     * @return encrypt
     */
    public final static String md5(final String str) {

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("md5");
            // `getBytes()` uses the platform default charset, so the hash depends on that
            // encoding.
            digest.update(str.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each byte becomes two uppercase hex digits, and the whole string is lowercased
                // afterwards.
                hexString.append(String.format("%02X", messageDigest[i]));
            }
            return hexString.toString().toLowerCase();
        } catch (Exception ignored) {}
        // If hashing fails, the input is returned unchanged.
        return str;
    }
    
    /**
     * function to unbinding drawable
     * @param view
     */
    public static void unbindDrawables(View view)
    {
        if (view != null) {
            if (view.getBackground() != null)
            {
                // Clearing the callback unlinks the background drawable from the view before the
                // tree is torn down.
                view.getBackground().setCallback(null);
            }
            // AdapterView children are left alone because AdapterView does not support
            // `removeAllViews()`.
            if (view instanceof ViewGroup && !(view instanceof AdapterView))
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                {
                    // Children are visited before `removeAllViews()` so each subtree is cleared
                    // while it is still attached.
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Function to check whether an app is installed or not
     * @param uri package name
     * @return boolean
     */
    public static boolean appInstalledOrNot(String uri) {
        PackageManager pm = Application.getInstance().getPackageManager();
        boolean app_installed;
        try {
            // A NameNotFoundException from the package lookup means the package is not installed.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Function to return a new spannable for the given text
     * @param text
     * @return spannable
     */
    public static Spannable newSpannable(CharSequence text) {
        // Uses the single shared factory created with the class.
        return spannableFactory.newSpannable(text);
    }

}
