// Stand-in for the Facebook Android SDK's GraphResponse: the JSON object a Graph request answered with.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject graphObject;

    GraphResponse(JSONObject graphObject) {
        this.graphObject = graphObject;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + graphObject + "}";
    }
}
