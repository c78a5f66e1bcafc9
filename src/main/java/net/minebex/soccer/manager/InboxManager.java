/*
 * Stores and reads inbox messages for the current user through InboxTable. write turns an InboxObj
 * into a row on a background thread. It tags the row with the user id from PropertyTable, with
 * VIRTUAL_USER_ID passed as the default, and with the current time, and stores its EndpointAPI as
 * JSON. get and getList read rows on the caller's thread and rebuild InboxObj values through
 * createObj, which reverses that mapping and parses the stored endpoint JSON back. The single
 * instance is created and registered with the Application on class load.
 */
package net.minebex.soccer.manager;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.InboxTable;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.listener.OnInitializedListener;
import net.minebex.soccer.ui.content.InboxObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

public class InboxManager implements OnInitializedListener {
    private final static String TAG = InboxManager.class.getSimpleName();

    /**
     * Public numeric message-type codes, numbered 1 to 8.
     */
    public static final int TEXT = 1;
    public static final int TEXT_LINK = 2;
    public static final int TEXT_URL = 3;
    public static final int TEXT_PICTURE = 4;
    public static final int TEXT_CLICKABLE_PICTURE = 5;
    public static final int OPEN_MENU = 6;
    public static final int SILENT = 7;
    public static final int SILENT_CONTENT = 8;

    /**
     * Default passed to the user-id lookup in both write and getList, so both sides resolve to the
     * same id when the account property gives this default.
     */
    private final String VIRTUAL_USER_ID = "0000";

    //region ---------- INSTANCE --------------
    private static volatile InboxManager instance = null;

    public static InboxManager getInstance() {
        return instance;
    }

    static {
        instance = new InboxManager(Application.getInstance().getApplicationContext());
        Application.getInstance().addManager(instance);
    }

    private InboxManager(Context context){

    }

    @Override
    public void onInitialized() {

    }

    //endregion

    public void write(InboxObj inboxObj){
        final InboxObj finalObj = inboxObj;
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {

                // Read inside the background task, so the id used is the one current when the
                // write runs, not when write was called.
                String userId = PropertyTable.getInstance()
                        .get(PropertyTable.GLOBAL_PROPERTY
                             ,Application.getInstance().getString(R.string.account_user_id_prop)
                             , VIRTUAL_USER_ID);

                JSONObject endpoint = null;

                // A null EndpointAPI leaves endpoint null, and createObj treats a null or empty
                // stored endpoint as none.
                if (finalObj.getEndpointAPI() != null)
                    endpoint = EndpointAPI.toJson(finalObj.getEndpointAPI());

                Log.d(TAG,"notif ID -- " + finalObj.getNotifId());

                // The timestamp is the moment the row is stored, in epoch milliseconds, which
                // createObj later turns back into a Date.
                InboxTable.getInstance().add(userId, finalObj.getPushType()
                        , finalObj.getTitle()
                        , finalObj.getMessage()
                        , finalObj.isSound()
                        , finalObj.getBadge()
                        , finalObj.getLink()
                        , finalObj.getClick()
                        , new Date().getTime()
                        , endpoint
                        , finalObj.getNotifId());
            }
        });


    }
    /**
     * Returns the message with this row id, or null when the cursor is null or empty; when
     * createObj succeeds, the cursor is closed before returning.
     */
    public InboxObj get(int id){
        InboxObj result = null;
        Cursor cursor = InboxTable.getInstance().get(id);
        if (cursor == null) return null;
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        result = createObj(cursor);
        cursor.close();

        return result;
    }

    /**
     * Returns the current user's messages in reverse cursor order. An empty user id, a null cursor
     * or zero rows returns the immutable empty list; otherwise the result is a new ArrayList.
     */
    public List<InboxObj> getList() {
        List<InboxObj> result = Collections.emptyList();

        String userId = PropertyTable.getInstance()
                .get(PropertyTable.GLOBAL_PROPERTY
                        ,Application.getInstance().getString(R.string.account_user_id_prop)
                        , VIRTUAL_USER_ID);

        if (userId.isEmpty()) return result;
        Cursor cursor = InboxTable.getInstance().list(userId);
        if (cursor == null) return result;
        if (cursor.getCount() == 0) {
            cursor.close();
            return result;
        }

        result = new ArrayList<>();
        try{
            // moveToLast followed by moveToPrevious reverses the cursor order, so rows 1, 2, 3
            // come out as 3, 2, 1; the finally block closes the cursor even if createObj throws.
            if(cursor.moveToLast()){

                do{
                    InboxObj obj = createObj(cursor);
                    Log.d(TAG,"inbox -- list - title: " + obj.getTitle() + " message: " + obj.getMessage());
                    result.add(obj);

                }while(cursor.moveToPrevious());
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns InboxTable's result for the deletion by row id.
     */
    public int delete(int id){
        return InboxTable.getInstance().deleteById(id);
    }


    /**
     * Maps the cursor's current row to an InboxObj by column name; the caller positions the cursor
     * and closes it.
     */
    private InboxObj createObj(Cursor cursor){
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String userId = cursor.getString(cursor.getColumnIndex("userid"));
        int pushType = cursor.getInt(cursor.getColumnIndex("pushtype"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String message = cursor.getString(cursor.getColumnIndex("message"));
        int sound = cursor.getInt(cursor.getColumnIndex("sound"));
        // Only a stored 1 means sound is on; any other number, 0 included, means off.
        boolean isSound = (sound == 1) ? true : false;
        String badge = cursor.getString(cursor.getColumnIndex("badge"));
        String image = cursor.getString(cursor.getColumnIndex("image"));
        String click = cursor.getString(cursor.getColumnIndex("click"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        int notifId = cursor.getInt(cursor.getColumnIndex("notifid"));
        String endpoint = cursor.getString(cursor.getColumnIndex("endpoint"));



        Date timeStamp = new Date(timestamp);
        InboxObj obj = new InboxObj(id, pushType, title, message, timeStamp, isSound, badge, image, click);
        obj.setNotifId(notifId);
        // Endpoint JSON that fails to parse is printed and skipped, leaving the object without an
        // EndpointAPI instead of failing the whole read.
        if (endpoint != null && !endpoint.isEmpty()) {
            try {
                JSONObject json = new JSONObject(endpoint);
                EndpointAPI api = EndpointAPI.parseFrom(json);
                obj.setEndpointAPI(api);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return obj;
    }
}
