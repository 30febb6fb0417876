package com.galsatia.hf.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.Charset;

/**
 * Parses a response body as JSON: an object goes to onSuccess(.., JSONObject), an array to
 * onSuccess(.., JSONArray); a body that is no JSON, and every failed request, go to
 * onFailure(.., String, Throwable). Subclasses override the hooks they need.
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String text = new String(responseBody, UTF_8).trim();
        Object json;
        try {
            json = text.isEmpty() ? null : new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            onFailure(statusCode, headers, text, e);
            return;
        }
        if (json instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) json);
        } else if (json == null) {
            onSuccess(statusCode, headers, (JSONObject) null);
        } else {
            onFailure(statusCode, headers, text, new JSONException("Response is no JSON object or array"));
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, responseBody == null ? null : new String(responseBody, UTF_8), error);
    }
}
