/*
 * Turns incoming Firebase data messages into Android notifications and inbox entries.
 * onMessageReceived parses the string map into an InboxObj, then does one of three things: it
 * hands the entry straight to action, it first resolves a menu through an APIManager request whose
 * callback finishes the job, or it forwards silent messages to Application. action assigns a
 * notification ID, stores the entry through InboxManager if asked, and picks the Intent that opens
 * on tap. For picture types it downloads the image on a background thread and posts back to the UI
 * thread. The String-URL notification overload likewise downloads its image and then calls the
 * Bitmap overload, which builds and posts the notification.
 */
package net.minebex.soccer.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.ActivityManager;
import net.minebex.soccer.manager.InboxManager;
import net.minebex.soccer.manager.PushNotificationManager;
import net.minebex.soccer.ui.DeepLinkActivity;
import net.minebex.soccer.ui.InboxDetailsActivity;
import net.minebex.soccer.ui.VODActivity;
import net.minebex.soccer.ui.VODDetailsActivity;
import net.minebex.soccer.ui.VideoUpload;
import net.minebex.soccer.ui.WebviewActivity;
import net.minebex.soccer.ui.content.DeeplinkObj;
import net.minebex.soccer.ui.content.FileObj;
import net.minebex.soccer.ui.content.InboxObj;
import net.minebex.soccer.ui.content.VideoObj;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.TypeContent;
import net.minebex.soccer.util.Log;

import org.json.JSONObject;

/**
 * Receives messages from Firebase Cloud Messaging; onMessageReceived is the only entry point, and
 * the private helpers below are called only from it and from the callbacks it creates.
 */
public class PushGCMListener extends FirebaseMessagingService {

    /**
     * Used both as the log tag and as the request tag handed to APIManager.getMenuId.
     */
    private static final String TAG = PushGCMListener.class.getSimpleName();

    /**
     * Reads pushmode, stored, sound, title, msg and ob from the data map, fills a fresh InboxObj
     * and dispatches on the push mode. Any exception while parsing lands in the outer catch, and
     * the message is then dropped with only a stack trace; for example, a missing or non-numeric
     * pushmode (Integer.parseInt on null or "abc") throws NumberFormatException. Modes that match
     * none of the branches are ignored.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        Log.d(TAG, "[GCM] Raw: " + remoteMessage.toString());
        Log.d(TAG, "[GCM] Data: " + data.toString());

        try {

            int pushMetode = Integer.parseInt(data.get("pushmode"));
            // Boolean.parseBoolean is true only for "true" in any letter case; a missing key or
            // "1" gives false, so stored and sound default to off.
            boolean isStored = Boolean.parseBoolean(data.get("stored"));
            boolean isSound = Boolean.parseBoolean(data.get("sound"));
            // Only the presence of the key is checked, so the fixed default applies only when
            // title is absent.
            String title = data.containsKey("title") ? data.get("title") : "Nonton Bola";
            String msg = data.get("msg");
            // ob and its badge string stay in step: ob="True" gives isHaveOb true and badge "1",
            // while a missing key or "yes" gives false and "0".
            String ob = "0";
            boolean isHaveOb = false;
            if (data.get("ob") != null) {
                isHaveOb = Boolean.parseBoolean(data.get("ob"));
                ob = isHaveOb ? "1" : "0";
            }

            final InboxObj inboxObj = new InboxObj();
            inboxObj.setPushType(pushMetode);
            inboxObj.setBadge(ob);
            inboxObj.setTitle(title);
            inboxObj.setMessage(msg);
            inboxObj.setSound(isSound);
            inboxObj.setStored(isStored);
            // Zero here; action and the menu callback overwrite it with a real notification ID
            // before the entry is stored.
            inboxObj.setNotifId(0);
            inboxObj.setOb(isHaveOb);
            inboxObj.setTimestamp(new Date());

            // The five text modes differ only in which extra keys (link, show, click) are copied
            // onto the entry before action builds the notification from it.
            if (pushMetode == InboxManager.TEXT) {
                action(inboxObj);
            } else if (pushMetode == InboxManager.TEXT_LINK) {

                String link = data.get("link");
                String show = data.get("show");

                inboxObj.setLink(link);
                inboxObj.setShow(show);

                action(inboxObj);

            } else if (pushMetode == InboxManager.TEXT_URL) {

                String link = data.get("link");
                inboxObj.setLink(link);

                action(inboxObj);

            } else if (pushMetode == InboxManager.TEXT_PICTURE) {

                String link = data.get("link");
                inboxObj.setLink(link);

                action(inboxObj);

            } else if (pushMetode == InboxManager.TEXT_CLICKABLE_PICTURE) {

                String link = data.get("link");
                String click = data.get("click");
                inboxObj.setLink(link);
                inboxObj.setClick(click);

                action(inboxObj);

            } else if (pushMetode == InboxManager.OPEN_MENU) {

                // For OPEN_MENU the notification can't be built yet: the menu is fetched
                // asynchronously and the response listener finishes the work. An empty img string
                // is treated like a missing one, so no image is later downloaded.
                String menuID = data.get("menu_id");
                if (data.get("img") != null) {
                    String img = data.get("img");
                    if (!img.isEmpty()) {
                        inboxObj.setLink(img);
                    }
                }

                // With no menu_id nothing is requested, and no notification or inbox entry is
                // produced.
                if (menuID != null) {

                    // Runs after the menu request succeeds. It acts only when status is "ok" in
                    // any case, and any JSON error inside it is caught and printed, which leaves
                    // the push without a notification.
                    Response.Listener listener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Log.d(TAG, response.toString());

                            try {

                                String status = response.getString("status");
                                if (status.equalsIgnoreCase("ok")) {

                                    EndpointAPI endpointAPI;
                                    JSONObject results = response.getJSONObject("results");
                                    JSONObject jObject = null;

                                    boolean isUploadPage = false;

                                    // Only one follow-up object is used, checked in the order
                                    // next_menu, next_question, next_upload; for example, results
                                    // holding both next_menu and next_upload take the menu path
                                    // and isUploadPage stays false.
                                    if (results.has("next_menu")) {
                                        jObject = results.getJSONObject("next_menu");
                                    } else if (results.has("next_question")) {
                                        jObject = results.getJSONObject("next_question");
                                    } else if (results.has("next_upload")) {
                                        jObject = results.getJSONObject("next_upload");
                                        isUploadPage = true;
                                    }

                                    if (jObject != null) {

                                        // getString and getBoolean throw when a key is missing,
                                        // which aborts the whole callback through the catch below.
                                        String _url = jObject.getString("url");
                                        String _type_item = jObject.getString("type_item");
                                        String _method = jObject.getString("method");
                                        boolean _use_session = jObject.getBoolean("use_session");

                                        // Method is coded as GET for anything that is not POST
                                        // (case-insensitive) and POST for POST. The menu-lookup
                                        // endpoints built below pass GET as well.
                                        int method = EndpointAPI.GET;
                                        if (_method.equalsIgnoreCase("POST")) {
                                            method = EndpointAPI.POST;
                                        }

                                        // The endpoint must be on inboxObj before action runs,
                                        // because action's OPEN_MENU branch reads it to choose the
                                        // Intent.
                                        endpointAPI = new EndpointAPI(TypeContent.getTypeContent(_type_item), _url, method, _use_session);
                                        inboxObj.setEndpointAPI(endpointAPI);

                                        // Upload pages skip action and build their own
                                        // notification to VideoUpload from the file data in
                                        // results.
                                        if (!isUploadPage) {
                                            action(inboxObj);
                                        } else {

                                            FileObj fileObj = FileObj.parse(results);

                                            Intent intent = VideoUpload.createIntent(
                                                    getApplicationContext(),
                                                    fileObj
                                            );
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                            // The ID is set on the entry before it is written, so
                                            // the stored record matches the notification it came
                                            // with.
                                            int nid = PushNotificationManager.getInstance().getNotificationID();

                                            // The stored entry's endpoint is replaced by a plain
                                            // GET for the menu, built as
                                            // GET_MENU_ID/white_label_id/menuID; with menu_id "12"
                                            // the path ends in "/12".
                                            String url = APIManager.getInstance().GET_MENU_ID+"/"+getString(R.string.white_label_id)+"/"+ menuID;

                                            EndpointAPI _endpointAPI = new EndpointAPI(
                                                    TypeContent.upload_menu,
                                                    url,
                                                    EndpointAPI.GET,
                                                    false
                                            );

                                            inboxObj.setNotifId(nid);
                                            inboxObj.setEndpointAPI(_endpointAPI);

                                            // Uses the String-URL overload, so a non-null img link
                                            // is downloaded on a background thread before the
                                            // notification is shown.
                                            notification(
                                                    nid,
                                                    inboxObj.getTitle(),
                                                    inboxObj.getMessage(),
                                                    inboxObj.getLink(),
                                                    intent,
                                                    inboxObj.isSound()
                                            );

                                            // Written only when the push asked for storage.
                                            if (inboxObj.isStored() && pushMetode != InboxManager.SILENT) {
                                                InboxManager.getInstance().write(inboxObj);
                                            }

                                        }

                                    } else {

                                        // Without a follow-up object, the menu itself is opened
                                        // directly when results names its type_item; results
                                        // lacking type_item produce nothing.
                                        if (results.has("type_item")) {

                                            TypeContent _typeContent = TypeContent.getTypeContent(results.getString("type_item"));

                                            String url = APIManager.getInstance().GET_MENU_ID+"/"+getString(R.string.white_label_id)+"/"+menuID;
                                            endpointAPI = new EndpointAPI(_typeContent, url, EndpointAPI.GET, false);
                                            inboxObj.setEndpointAPI(endpointAPI);

                                            // When getTypeContent yields null nothing is shown.
                                            // Only video_streaming, video_category and deeplink
                                            // build an Intent; any other type, or a deeplink that
                                            // doesn't parse, leaves intent null, so no
                                            // notification is posted and nothing is stored.
                                            if (_typeContent != null) {

                                                Intent intent = null;

                                                if (_typeContent == TypeContent.video_streaming) {

                                                    VideoObj videoObj = VideoObj.parse(results);

                                                    intent = VODDetailsActivity.createIntent(
                                                            getApplicationContext(),
                                                            videoObj
                                                    );

                                                } else if (_typeContent == TypeContent.video_category) {

                                                    VideoObj videoObj = VideoObj.parse(results);

                                                    intent = VODActivity.createIntent(
                                                            getApplicationContext(),
                                                            videoObj
                                                    );

                                                } else if (_typeContent == TypeContent.deeplink) {

                                                    DeeplinkObj deeplinkObj = DeeplinkObj.parse(results);
                                                    if (deeplinkObj != null) {

                                                        intent = DeepLinkActivity.createIntent(
                                                                getApplicationContext(),
                                                                "external",
                                                                deeplinkObj
                                                        );

                                                    }

                                                }

                                                if (intent != null) {

                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    int nid = PushNotificationManager.getInstance().getNotificationID();
                                                    inboxObj.setNotifId(nid);

                                                    notification(
                                                            nid,
                                                            inboxObj.getTitle(),
                                                            inboxObj.getMessage(),
                                                            inboxObj.getLink(),
                                                            intent,
                                                            inboxObj.isSound()
                                                    );

                                                    if (inboxObj.isStored() && pushMetode != InboxManager.SILENT) {
                                                        InboxManager.getInstance().write(inboxObj);
                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    };

                    // A failed request is only logged; the push then produces neither a
                    // notification nor an inbox entry.
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, error.toString());
                        }
                    };

                    // menuID was checked non-null above, which Guava's ImmutableMap requires
                    // because it rejects null values.
                    Map<String, String> paramUrl = ImmutableMap.<String, String>builder()
                            .put("white_label_id", getString(R.string.white_label_id))
                            .put("menu_id", menuID)
                            .build();

                    APIManager.getInstance().getMenuId(
                            TAG,
                            listener,
                            errorListener,
                            paramUrl
                    );

                }

            } else if (pushMetode == InboxManager.SILENT) {

                // SILENT goes through action, so it still consumes a notification ID, but action
                // neither stores it nor posts a notification.
                action(inboxObj);

            } else if (pushMetode == InboxManager.SILENT_CONTENT) {

                // SILENT_CONTENT bypasses InboxObj entirely and hands the raw data map to
                // Application; no notification or inbox entry is made here.
                Application.getInstance().onSilentPushContent(data);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Assigns a notification ID, stores the entry if requested, then picks the Intent for the push
     * type and posts the notification. Picture and menu types return before the notification
     * exists, since the download and the posting happen on other threads. For OPEN_MENU the caller
     * must already have set the EndpointAPI.
     */
    private void action(final InboxObj inboxObj) {

        int type = inboxObj.getPushType();
        int nid = PushNotificationManager.getInstance().getNotificationID();
        inboxObj.setNotifId(nid);

        // Storing happens before any notification work, so an entry is kept even if a later image
        // download fails and no notification appears.
        if (inboxObj.isStored() && type != InboxManager.SILENT) {
            InboxManager.getInstance().write(inboxObj);
        }

        Log.d(TAG, "action push type: " + type);

        Intent intent;
        // Typed as Bitmap so the calls below resolve to the Bitmap overload of notification; a
        // bare null would match both overloads and not compile.
        Bitmap bitmapNull = null;

        if (type == InboxManager.TEXT) {

            intent = InboxDetailsActivity.createIntent(
                    PushGCMListener.this,
                    inboxObj
            );
            // With CLEAR_TOP, if the target activity is already in the task, the activities above
            // it are finished and it is brought forward instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notification(
                    nid,
                    inboxObj.getTitle(),
                    inboxObj.getMessage(),
                    bitmapNull,
                    intent,
                    inboxObj.isSound()
            );

        } else if (type == InboxManager.TEXT_LINK) {

            final String link = inboxObj.getLink();
            inboxObj.getShow();

            // When ob is set, the tap opens InboxDetailsActivity with the whole entry; otherwise
            // WebviewActivity loads the link directly under the title.
            if (inboxObj.isOb()) {
                intent = InboxDetailsActivity.createIntent(
                        PushGCMListener.this,
                        inboxObj
                );
            } else {
                intent = WebviewActivity.createIntent(
                        PushGCMListener.this,
                        inboxObj.getTitle(),
                        link
                );
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notification(
                    nid,
                    inboxObj.getTitle(),
                    inboxObj.getMessage(),
                    bitmapNull,
                    intent,
                    inboxObj.isSound()
            );

        } else if (type == InboxManager.TEXT_URL) {

            final String link = inboxObj.getLink();

            if (inboxObj.isOb()) {
                intent = InboxDetailsActivity.createIntent(
                        PushGCMListener.this,
                        inboxObj
                );
            } else {
                intent = WebviewActivity.createIntent(
                        PushGCMListener.this,
                        inboxObj.getTitle(),
                        link
                );
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notification(
                    nid,
                    inboxObj.getTitle(),
                    inboxObj.getMessage(),
                    bitmapNull,
                    intent,
                    inboxObj.isSound()
            );

        } else if (type == InboxManager.TEXT_PICTURE) {

            final String link = inboxObj.getLink();

            // The picture is fetched off the calling thread and the notification is posted from
            // the UI thread. A malformed link or failed download throws into the catch, so no
            // notification appears; a stream that doesn't decode gives a null bitmap and a
            // text-only notification.
            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {

                        URL url = new URL(link);
                        final Bitmap bitmap = decodeBitmap(url);

                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = InboxDetailsActivity.createIntent(
                                        PushGCMListener.this,
                                        inboxObj
                                );
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                notification(
                                        nid,
                                        inboxObj.getTitle(),
                                        inboxObj.getMessage(),
                                        bitmap,
                                        intent,
                                        inboxObj.isSound()
                                );

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (type == InboxManager.TEXT_CLICKABLE_PICTURE) {

            // Here link is the picture and click is the page opened on tap, unless ob routes the
            // tap to InboxDetailsActivity.
            final String link = inboxObj.getLink();
            final String click = inboxObj.getClick();

            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {

                        URL url = new URL(link);
                        final Bitmap bitmap = decodeBitmap(url);

                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent;

                                if (inboxObj.isOb()) {
                                    intent = InboxDetailsActivity.createIntent(
                                            PushGCMListener.this,
                                            inboxObj
                                    );
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                } else {
                                    intent = WebviewActivity.createIntent(
                                            PushGCMListener.this,
                                            inboxObj.getTitle(),
                                            click
                                    );
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }

                                notification(
                                        nid,
                                        inboxObj.getTitle(),
                                        inboxObj.getMessage(),
                                        bitmap,
                                        intent,
                                        inboxObj.isSound()
                                );

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (type == InboxManager.OPEN_MENU) {

            final EndpointAPI endpointAPI = inboxObj.getEndpointAPI();
            final String link = inboxObj.getLink();

            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {

                    // A null link skips the download and leaves the notification without an image.
                    Bitmap bitmap = null;

                    try {

                        if (link != null) {

                            URL url = new URL(link);
                            bitmap = decodeBitmap(url);

                        }

                        // Copied to a final local because the inner Runnable can capture only
                        // effectively final variables, and bitmap is reassigned above.
                        final Bitmap bitmapImg = bitmap;

                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent;

                                // open_browser entries open InboxDetailsActivity; every other type
                                // asks ActivityManager for the matching screen.
                                if (endpointAPI.getTypeContent() == TypeContent.open_browser) {

                                    intent = InboxDetailsActivity.createIntent(
                                            PushGCMListener.this,
                                            inboxObj
                                    );

                                } else {

                                    intent = ActivityManager.getInstance().getIntentActivity(
                                            inboxObj.getTitle(),
                                            endpointAPI,
                                            getApplicationContext()
                                    );

                                }

                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                notification(
                                        nid,
                                        inboxObj.getTitle(),
                                        inboxObj.getMessage(),
                                        bitmapImg,
                                        intent,
                                        inboxObj.isSound()
                                );

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } else if (type == InboxManager.SILENT) {

            // SILENT produces no notification; Application handles it after the ID above has been
            // taken.
            Application.getInstance().onSilentPush();

        }

    }

    /**
     * Builds and posts a notification that opens intent when tapped and cancels itself. All
     * failures are caught and printed, so a bad intent or a resource error only drops this
     * notification.
     */
    private void notification(int notifID, String title, String message, Bitmap bitmapImage, Intent intent, boolean isSound) {

        try {

            // PendingIntent.getActivity with the same request code reuses an existing
            // PendingIntent whose Intent is equal apart from extras, and FLAG_UPDATE_CURRENT would
            // then overwrite those extras. A millisecond action string makes each Intent distinct,
            // so older notifications keep their own targets.
            intent.setAction(Long.toString(System.currentTimeMillis()));

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // app_name is the fallback title, replaced below when title is non-null. Default
            // lights and vibration apply, but the default sound is masked out, so sound comes only
            // from setSound when isSound is true.
            NotificationCompat.Builder notificationBuilder =
                    (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                            .setContentTitle(getString(R.string.app_name))
                            .setSmallIcon(getNotificationIcon())
                            .setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL & ~NotificationCompat.DEFAULT_SOUND)
                            .setContentIntent(pendingIntent);

            if (title != null)
                notificationBuilder.setContentTitle(title);

            if (message != null) notificationBuilder.setContentText(message);

            // The big text repeats message as both body and summary, so long messages show in full
            // when expanded.
            android.support.v4.app.NotificationCompat.BigTextStyle bigText = new android.support.v4.app.NotificationCompat.BigTextStyle();

            if (message != null) {
                bigText.bigText(message);
                bigText.setSummaryText(message);
            }

            if (title != null) {
                bigText.setBigContentTitle(title);
            }

            notificationBuilder.setStyle(bigText);

            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            // A bitmap replaces the BigTextStyle set above, since a builder keeps only the last
            // style; the picture also becomes the large icon, and message moves to the summary
            // line.
            if (bitmapImage != null) {

                notificationBuilder.setLargeIcon(bitmapImage);

                android.support.v4.app.NotificationCompat.BigPictureStyle s = new android.support.v4.app.NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmapImage);

                s.setSummaryText(message);

                notificationBuilder.setStyle(s);

            }

            if (isSound) {
                notificationBuilder.setSound(defaultSoundUri);
            }

            Log.d(TAG, "Display notification " + notifID + " -- title: " + title + " message: " + message);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Posting under an ID that is already on screen replaces that notification rather than
            // adding another.
            notificationManager.notify(notifID, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Resolves an image URL to a bitmap and delegates to the Bitmap overload. With a URL, the
     * download runs in the background and the notification is posted from the UI thread; if the
     * URL is malformed or the fetch throws, nothing is shown. A null URL posts immediately without
     * a picture.
     */
    private void notification(final int notifID, final String title, final String message, final String bitmapUrl, final Intent intent, final boolean isSound) {

        if (bitmapUrl != null) {

            Application.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {

                        URL urlImage = new URL(bitmapUrl);
                        final Bitmap bitmap = decodeBitmap(urlImage);

                        Application.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                notification(
                                        notifID,
                                        title,
                                        message,
                                        bitmap,
                                        intent,
                                        isSound
                                );

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {

            // The typed local selects the Bitmap overload; a bare null would match both overloads
            // and not compile.
            Bitmap bitmap = null;

            notification(
                    notifID,
                    title,
                    message,
                    bitmap,
                    intent,
                    isSound
            );

        }

    }

    /**
     * Downloads and decodes the image at url, closing the stream afterwards. Undecodable data
     * gives null.
     */
    private static Bitmap decodeBitmap(URL url) throws IOException {
        InputStream input = url.openConnection().getInputStream();
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
    }

    private int getNotificationIcon() {

        // API 21 and newer get the img_ball drawable; older versions use the launcher mipmap.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.img_ball : R.mipmap.ic_logo_app;

    }

}
