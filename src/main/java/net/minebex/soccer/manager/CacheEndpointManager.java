/*
 * Caches endpoint responses as text in CacheEndpointTable rows, keyed by tag and endpoint and
 * stamped with the time of writing. Writes (add, landingPage, humbergerMenu) are queued on
 * background threads. The getters read on the caller's thread and parse the stored text into a
 * JSONObject, returning null when nothing is stored. Because writes are queued, a get issued right
 * after a write may not see it yet. The single instance is created and registered with the
 * Application on class load, and its onInitialized pass prunes stale rows.
 */
package net.minebex.soccer.manager;

import android.content.Context;
import android.database.Cursor;

import net.minebex.soccer.Application;
import net.minebex.soccer.data.CacheEndpointTable;
import net.minebex.soccer.listener.OnInitializedListener;
import net.minebex.soccer.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheEndpointManager implements OnInitializedListener {
    private final static String TAG = CacheEndpointManager.class.getSimpleName();

    public static final String HUMBERGER_MENU_TAG = "humberger_menu";
    public static final String LANDING_CONTENT_TAG = "landing_page";
    /**
     * Age limit for pruning, in days; onInitialized multiplies it by a one-day millisecond count.
     */
    private int EXPIRED_IN_DAYS = 5; // 5 hari

    private static volatile CacheEndpointManager instance = null;

    public static CacheEndpointManager getInstance() {
        return instance;
    }

    static {
        // Built and registered with the Application when the class loads.
        instance = new CacheEndpointManager(Application.getInstance().getApplicationContext());
        Application.getInstance().addManager(instance);
    }

    private CacheEndpointManager(Context context){

    }

    @Override
    public void onInitialized() {
        // Removes cached entries older than EXPIRED_IN_DAYS, except the menu and landing page
        Application.getInstance().runInBackground(new Runnable() {
            public void run() {
                java.util.Calendar calendar = new java.util.GregorianCalendar();
                // today is midnight at the start of the current local date, so a row's age is
                // measured from that midnight, not from the present moment.
                java.util.Calendar today = new java.util.GregorianCalendar(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH), calendar.get(java.util.Calendar.DAY_OF_MONTH));
                int dayMillis = 86400000;
                Cursor cursor = CacheEndpointTable.getInstance().list();
                // A null cursor returns at once; an empty one is closed first.
                if (cursor == null) return;
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }
                try{
                    // Walks the rows from last to first.
                    if(cursor.moveToLast())
                    do{
                        String tag = cursor.getString(cursor.getColumnIndex("tag"));

                        // Menu and landing-page rows are never pruned; in a do-while, continue
                        // jumps to the moveToPrevious condition, so the walk goes on with the
                        // previous row.
                        if (tag.equalsIgnoreCase(HUMBERGER_MENU_TAG) || tag.equalsIgnoreCase(LANDING_CONTENT_TAG)) continue;

                        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                        long deltaWaktu = today.getTime().getTime() - timestamp;
                        // 5 * 86400000 = 432000000 ms; the product is computed in int arithmetic
                        // before the cast, so it stays in range only for limits up to 24 days.
                        long expired = (long) (EXPIRED_IN_DAYS * dayMillis);

                        Log.d(TAG, "delta -- " + deltaWaktu + " expired -- " + expired);

                        // Example: a row stamped 5 days and 1 hour before today's midnight has a
                        // delta of 435600000 > 432000000 and is removed; one stamped exactly 5
                        // days earlier is kept, because the test is strictly greater.
                        if (deltaWaktu > expired) CacheEndpointTable.getInstance().removeByTag(tag);
                    }while(cursor.moveToPrevious());
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Queues a write of response under tag and endpoint with the current time; the method returns
     * before the row is stored.
     */
    public void add(final String tag, final String endpoint, final String response){
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                java.util.Date now = new java.util.Date();
                long timestamp = now.getTime();
                CacheEndpointTable.getInstance().set(tag, endpoint, response, timestamp);
            }
        });
    }

    /**
     * Works like add with the fixed landing-page tag, which the startup pruning skips.
     */
    public void landingPage(final String endpoint, final String response){
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                java.util.Date now = new java.util.Date();
                long timestamp = now.getTime();

                CacheEndpointTable.getInstance().set(LANDING_CONTENT_TAG, endpoint, response, timestamp);
            }
        });
    }

    /**
     * Returns the cached landing page parsed as JSON, or null when there is no row; stored text
     * that is not valid JSON throws JSONException to the caller.
     */
    public JSONObject getLandingPage() throws JSONException {
        JSONObject result = null;
        String response = CacheEndpointTable.getInstance().getByTag(LANDING_CONTENT_TAG);
        if (response != null) result = new JSONObject(response);
        return result;
    }

    /**
     * Works like add with the fixed menu tag, which is also exempt from pruning.
     */
    public void humbergerMenu(final String endpoint, final String response){
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                java.util.Date now = new java.util.Date();
                long timestamp = now.getTime();

                CacheEndpointTable.getInstance().set(HUMBERGER_MENU_TAG, endpoint, response, timestamp);
            }
        });
    }

    public JSONObject getHumbergerMenu() throws JSONException {
        JSONObject result = null;
        String response = CacheEndpointTable.getInstance().getByTag(HUMBERGER_MENU_TAG);
        if (response != null) result = new JSONObject(response);
        return result;
    }

    public JSONObject getByTag(String tag) throws JSONException {
        JSONObject result = null;
        String response = CacheEndpointTable.getInstance().getByTag(tag);
        if (response != null) result = new JSONObject(response);
        return result;
    }

    /**
     * Looks the row up by endpoint rather than by tag, with the same null and parsing rules as
     * getByTag.
     */
    public JSONObject getByEndpoint(String endpoint) throws JSONException {
        JSONObject result = null;
        String response = CacheEndpointTable.getInstance().getByEndpoint(endpoint);
        if (response != null) result = new JSONObject(response);
        return result;
    }
}
