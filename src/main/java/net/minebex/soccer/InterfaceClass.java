/*
 * Bridges Java to a native upload library. The library loads when the class initialises, and the
 * single instance's constructor starts the native side with a state file path and an upload URL.
 * Native code reports progress back through SetCallback, which passes it on to the Application.
 * The native commands create, start, pause, stop and query uploads by an int key and a session id.
 * They are instance methods, so callers go through getInstance, and native initialisation runs
 * before any of them.
 */
package net.minebex.soccer;

import android.util.Log;

import java.util.ArrayList;

import net.minebex.soccer.manager.PreferencesManager;

public class InterfaceClass {
    
    static {
        // Runs once on class initialisation, so the native methods below are bound before the
        // constructor calls into them.
        System.loadLibrary("uploadernative");
    }
	
    private static final String TAG = InterfaceClass.class.getSimpleName();
    
    /**
     * Upload state codes 0 to 7, followed by numeric error codes; this class only declares them
     * and reads none of them.
     */
    public static final int RUNNING_STATE = 0;
    public static final int CREATED_STATE = 1;
    public static final int PAUSED_STATE = 2;
    public static final int COMPLETED_STATE = 3;
    public static final int CRC_ERROR_STATE = 4;
    public static final int SESSION_ERROR_STATE = 5;
    public static final int INTERNAL_ERROR_STATE = 6;
    public static final int SERVER_ERROR_STATE = 7;

    public static final int ERROR_HASH_INVALID = 3000;
    public static final int ERROR_FILE_SIZE_TOO_BIG = 3001;
    public static final int ERROR_FILE_UPLOAD_QUOTA_EXCEEDED = 3002;
    public static final int ERROR_FILE_UPLOAD_OUTSIDE_SCHEDULE = 3003;
    public static final int ERROR_UPLOAD_ID_INVALID = 3004;
    public static final int ERROR_INTERNAL_LOCKING_ERROR = 3005;
    public static final int ERROR_SESSION_TID_INVALID = 3006;
    public static final int ERROR_SESSION_ALREADY_COMPLETED = 3007;
    public static final int ERROR_SESSION_ALREADY_CANCELED = 3008;
    public static final int ERROR_CHUNK_NUMBER_INVALID = 3009;
    public static final int ERROR_CHUNK_SIZE_INVALID = 3010;
    public static final int ERROR_CRC_INVALID = 3011;
    public static final int ERROR_INVALID_SESSION = 1103;
    
    private static InterfaceClass instance = null;
    
    /**
     * Public list that this class only appends to, one DataStatus per AddData call.
     */
    public ArrayList<DataStatus> hasilquery = new ArrayList<InterfaceClass.DataStatus>();
    
    /**
     * Inner, non-static class, so each record holds a reference to the InterfaceClass instance
     * that created it.
     */
    class DataStatus {
    	int key;
    	int state;
    	int persen;
    	String basicpath;
    }
    
	/** Called from native code to report upload progress. */
	public void SetCallback(int pers, int key, int state) {
		Log.d(TAG, "callback -- "+key + " " + pers + " "+ state);
		// The argument order changes here: the Application receives the key first, then the
		// percent, then the state.
		Application.getInstance().onUploadingVideo(key, pers, state);
	}
    private InterfaceClass() {
    	Log.d(TAG, "init -- uploadernative");
		// Uses the stored api_server preference, falling back to the production URL resource, then
		// appends the upload path; for example, a stored base B becomes B/sdk/user_upload.
		String apiurl = PreferencesManager.getInstance().getString("api_server", Application.getInstance().getString(R.string.api_production));
		apiurl = apiurl + "/sdk/user_upload";
		Log.d(TAG, "api-server - "+apiurl);
		NativeUpCommandInitWithUrl("/storage/sdcard0/statetemp.txt", apiurl);
		
    }
    
    public void AddData(int key, int state, int persen, String basicpath)
    {
    	DataStatus temp = new DataStatus();
    	temp.key = key;
    	temp.state= state;
    	temp.basicpath = basicpath;
    	temp.persen = persen;
    	hasilquery.add(temp);
    	int i = 0;
    	int total = hasilquery.size();
    	// Logs the whole list on every call, so the log output grows with each added record.
    	for (i=0;i<total;i++) {
    		Log.d(TAG, String.format("value = %d. state = %d, path=%s, persen =%d", hasilquery.get(i).key, hasilquery.get(i).state,
    				hasilquery.get(i).basicpath, hasilquery.get(i).persen));
    	}
    }
     public static InterfaceClass getInstance() {
        // The first call constructs the instance, which also runs native initialisation; later
        // calls return that same object.
        if (instance == null) {
        	instance = new InterfaceClass();
        }
        return instance;
    }
     
    public native String  stringFromJNI();
    public native int NativeUpCommandCreate(String basicPath, String sessionId, String params);
    public native int NativeUpCommandStart(int idkey, String sessionId);
    public native int NativeUpCommandPause(int idkey, String sessionId);
    public native int NativeUpCommandStop(int idkey,String sessionId);
    public native char NativeUpCommandInit(final String userData);
    public native char NativeUpCommandInitWithUrl(final String userData, String apiUrl);
    public native char NativeUpCommandShutdown();
	public native void NativeUpCommandQuery();
    

}
