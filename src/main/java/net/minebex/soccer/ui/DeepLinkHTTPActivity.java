/*
 * Maps a web link to a native screen by keywords in its path. Video, quiz or voting links build an
 * SDK endpoint URL from fixed path positions, open the matching details activity and then finish.
 * An upload link, a link that matches no keyword, or a path too short for the positions it needs
 * shows the error view instead, and its button closes the screen.
 */
package net.minebex.soccer.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.List;

import net.minebex.soccer.Application;
import net.minebex.soccer.R;
import net.minebex.soccer.manager.APIManager;
import net.minebex.soccer.ui.helper.EndpointAPI;
import net.minebex.soccer.ui.helper.SingleActivity;
import net.minebex.soccer.ui.helper.TypeContent;

import tr.xip.errorview.ErrorView;
import tr.xip.errorview.RetryListener;

public class DeepLinkHTTPActivity extends SingleActivity {
    private static final String TAG = DeepLinkHTTPActivity.class.getSimpleName();

    private ErrorView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.deeplink);

        errorView = (ErrorView) findViewById(R.id.error_view);
        try {
            Application.getInstance().showProgressDialog(this, null);

            Intent intent = getIntent();
            Uri data = intent.getData();
            List<String> segments = data.getPathSegments();
            Log.d(TAG, "segments - " + segments.size());

            Intent toIntent = null;
            // Keywords may sit anywhere in the path and are checked in the order video, quiz,
            // voting, upload; arguments are read by position. E.g. /a/b/video/wl/123 gives
            // whitelabel "wl" and contentId "123".
            if (segments.contains("video")) {
                String whitelabel = segments.get(3);
                String contentId = segments.get(4);
                String url = APIManager.getInstance().getBaseUrlVersion() + "/sdk/video-detail/" + whitelabel + "/" + contentId;
                Log.d(TAG, "url - " + url);

                EndpointAPI endpointAPI = new EndpointAPI(TypeContent.video_streaming, url, EndpointAPI.GET, false);
                toIntent = VODDetailsActivity.createIntent(this, endpointAPI);
            } else if (segments.contains("quiz")) {
                String contentId = segments.get(4);
                String url = APIManager.getInstance().getBaseUrlVersion() + "/sdk/quiz-question/" + contentId + "/1";
                Log.d(TAG, "url - " + url);

                EndpointAPI endpointAPI = new EndpointAPI(TypeContent.list_question_quiz, url, EndpointAPI.GET, false);
                toIntent = QuizDetailsActivity.createIntent(this, endpointAPI, null);
            } else if (segments.contains("voting")) {
                String contentId = segments.get(4);
                String url = APIManager.getInstance().getBaseUrlVersion() + "/sdk/voting-question/" + contentId + "/1";
                Log.d(TAG, "url - " + url);

                EndpointAPI endpointAPI = new EndpointAPI(TypeContent.list_question_voting, url, EndpointAPI.GET, false);
                toIntent = VotingDetailsActivity.createIntent(this, endpointAPI, null);
            } else if (segments.contains("upload")) {
            }

            // toIntent is still null for upload and unmatched links, so those reach setError.
            Application.getInstance().hideProgressDialog(this);
            if (toIntent != null) {
                startActivity(toIntent);
                finish();
            } else {
                setError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Application.getInstance().hideProgressDialog(this);
            setError();
        }
    }

    /**
     * The retry button is relabelled as OK and closes the activity; until it is pressed, the
     * screen stays on the error view.
     */
    private void setError() {
        errorView.setErrorTitle("Info");
        errorView.setErrorSubtitle("URL ini tidak dapat dibuka pada aplikasi tvOne Connect");
        errorView.setRetryButtonText("OK");
        errorView.setOnRetryListener(new RetryListener() {
            @Override
            public void onRetry() {
                finish();
            }
        });
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
