// Stand-in for Google Play services' GoogleApiClient: holds the context and the options of the APIs it was built with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in never has to connect to anything, so it never fails and never calls a
 * connection-failed listener.
 */
public final class GoogleApiClient {

    private final Context context;
    private final Map<Api<?>, Object> apiOptions;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apiOptions = new HashMap<Api<?>, Object>(builder.apiOptions);
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private Context context;
        private final Map<Api<?>, Object> apiOptions = new HashMap<Api<?>, Object>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.context = activity;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
