/*
 * When Firebase refreshes the push token, stores it in the global PropertyTable and then, on the
 * UI thread, runs a READ_PHONE_STATE permission check. Both outcomes of that check send the token
 * to the server. Sending builds an immutable parameter map from account properties, string
 * resources and device details, adds a campaign code when one is stored, and passes it to
 * APIManager.pushToken. A response whose status is "ok" sets a stored flag keyed by the
 * is_token_already_store resource text.
 */
package net.minebex.soccer.push;

import android.Manifest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.Map;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.data.PropertyTable;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.manager.PreferencesManager;
import net.minebex.soccer.util.Log;
import net.minebex.soccer.util.Util;

import org.json.JSONObject;

public class InstanceIDListenerService extends FirebaseInstanceIdService {
    private static final String TAG = InstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed FCM token");
        // Saved before anything is sent, so the token is kept locally even if the upload fails.
        PropertyTable.getInstance().set(PropertyTable.GLOBAL_PROPERTY, getString(R.string.token_gcm), refreshedToken);
        // sending updated token to the server, whether the phone state permission is granted or not

        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The service itself is the context here; the permission outcome does not change
                // what is sent, but the check may ask the user for the permission.
                new TedPermission(InstanceIDListenerService.this)
                        .setPermissionListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                // Same call as in onPermissionDenied.
                                sendRegistrationToServer(refreshedToken);
                            }

                            @Override
                            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                                sendRegistrationToServer(refreshedToken);
                            }
                        })
                        .setPermissions(Manifest.permission.READ_PHONE_STATE)
                        .check();
            }
        });

    }

    private void sendRegistrationToServer(String token) {
        try {
            Log.d(TAG, "update token to server");
            Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());
                    try {
                        // getString throws JSONException when "status" is missing; the catch below
                        // then leaves the flag unset. The comparison ignores case, so "OK" also
                        // counts.
                        if (response.getString("status").equalsIgnoreCase("ok")) {
                            // setBoolean is static and is reached through the instance; the key is
                            // the resource text, passed to the String overload.
                            PreferencesManager.getInstance().setBoolean(getString(R.string.is_token_already_store), true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Errors are only logged; nothing retries and the stored flag stays unset.
            Response.ErrorListener error = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, error.toString());
                }
            };
            // An empty string is sent when no account username or user id is stored.
            String username = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_username_prop), "");
            String userId = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.account_user_id_prop), "");
            String whiteLabelId = getString(R.string.white_label_id);
            String pushIdentityId = getString(R.string.push_identity_id);
            String deviceId = Util.getDeviceId();
            String platform = getString(R.string.platform);
            String userAgent = Util.getUserAgentApp();
            String appVersion = Util.getAppVersion();

            // ImmutableMap.Builder throws NullPointerException on a null value, for example a null
            // token. The outer catch then prints it and no request is made.
            ImmutableMap.Builder<String, String> builder = ImmutableMap
                    .<String, String>builder()
                    .put("username", username)
                    .put("user_id", userId)
                    .put("white_label_id", whiteLabelId)
                    .put("platform", platform)
                    .put("device_id", deviceId)
                    .put("push_identity_id", pushIdentityId)
                    .put("push_token_standard", token)
                    .put("push_token_voip", "")
                    .put("user_agent", userAgent)
                    .put("app_version", appVersion);
            // The two-argument get has no default, so a missing campaign leaves campaign_code out
            // of the map instead of sending an empty value.
            String refererCampaign = PropertyTable.getInstance().get(PropertyTable.GLOBAL_PROPERTY, getString(R.string.referer_campaign));
            if (refererCampaign != null) {
                builder.put("campaign_code", refererCampaign);
            }
            Map<String, String> parameters = builder.build();
            APIManager.getInstance().pushToken(success, error, parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
