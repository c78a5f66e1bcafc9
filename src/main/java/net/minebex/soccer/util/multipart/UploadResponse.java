/*
 * Callback for an upload's result: a JSON object on success, or a message on failure.
 */
package net.minebex.soccer.util.multipart;

import org.json.JSONObject;

/**
 * 上传回复接口
 */
public interface UploadResponse {

    void onSuccess(JSONObject response);

    void onFailed(String message);
}
