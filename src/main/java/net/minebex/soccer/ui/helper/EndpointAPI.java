/*
 * Describes a server endpoint: content type, URL, HTTP method as the int GET or POST, and a
 * session flag. parseFrom builds one from JSON, and toJson writes it back under the same four
 * keys, so the output of one can feed the other.
 */
package net.minebex.soccer.ui.helper;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointAPI implements Serializable{
    public static final int GET = 1;
    public static final int POST = 2;

    private TypeContent typeContent;
    private String url;
    private int method;
    private boolean useSession;

    public EndpointAPI(TypeContent typeContent, String url, int method, boolean useSession){
        this.typeContent = typeContent;
        this.url = url;
        this.method = method;
        this.useSession = useSession;
    }

    public TypeContent getTypeContent() {
        return typeContent;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public boolean isUseSession() {
        return useSession;
    }

    /**
     * All four keys are required. Only a case-insensitive "POST" gives POST; any other text
     * becomes GET.
     */
    public static EndpointAPI parseFrom(JSONObject jsonObject) throws JSONException{
        String type = jsonObject.getString("type_item");
        String url = jsonObject.getString("url");
        String method = jsonObject.getString("method");
        boolean useSession = jsonObject.getBoolean("use_session");

        TypeContent typeEnd = TypeContent.getTypeContent(type);
        int methodEnd = GET;
        if (method.equalsIgnoreCase("POST")) {
            methodEnd = POST;
        }
        return new EndpointAPI(typeEnd, url, methodEnd, useSession);
    }

    public static JSONObject toJson(EndpointAPI endpointAPI){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type_item", TypeContent.getString(endpointAPI.getTypeContent()));
            jsonObject.put("url", endpointAPI.getUrl());
            // Any method value other than GET, including one that matches neither constant, is
            // written as "POST".
            String methodStr = "POST";
            if(endpointAPI.getMethod() == GET)
                methodStr = "GET";
            jsonObject.put("method", methodStr);
            jsonObject.put("use_session", endpointAPI.isUseSession());
        }catch (JSONException jsonex){
            jsonex.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

}
