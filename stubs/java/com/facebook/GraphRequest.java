// Stand-in for the Facebook Android SDK's GraphRequest: /me answers locally for the stand-in login's test identity.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main looper with the fields asked for in "fields" (id and name when none are
     * asked) that the test identity has: id, name and email.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String fields = parameters.getString("fields");
                List<String> asked = Arrays.asList((fields != null ? fields : "id,name").split(","));
                JSONObject me = new JSONObject();
                try {
                    me.put("id", accessToken.getUserId());
                    if (asked.contains("name")) me.put("name", "Budi Facebook");
                    if (asked.contains("email")) me.put("email", "budi.fb@example.com");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
