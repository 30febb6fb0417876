/*
 * OkHttp calls onFailure or onResponse on its own thread. Both paths end in postSuccessResult or
 * postFailureResult, which post to a main-looper Handler so the abstract onSuccess and onFailure
 * run on the main thread. The body is read in full before posting, so subclasses receive a status,
 * headers and a byte array rather than a stream.
 */
package com.galsatia.hf.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An OkHttp callback that reads the response on OkHttp's thread and hands the result to the main
 * thread: a 2xx status to onSuccess, anything else (and a failed call) to onFailure.
 */
public abstract class AsyncHttpResponseHandler implements Callback {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    @Override
    public void onFailure(Call call, IOException e) {
        // A call that got no response reports status 0, no headers and an empty body.
        postFailureResult(0, new Header[0], new byte[0], e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        final int code = response.code();
        final Header[] headers = toHeaders(response.headers());
        byte[] body;
        // try-with-resources closes the body whether reading succeeds or throws. A null body
        // becomes an empty array.
        try (ResponseBody responseBody = response.body()) {
            body = responseBody != null ? responseBody.bytes() : new byte[0];
        } catch (IOException e) {
            // A read error keeps the real status and headers but reports failure with an empty
            // body.
            postFailureResult(code, headers, new byte[0], e);
            return;
        }
        // isSuccessful holds for codes 200 to 299. A 404, for example, keeps its body and goes to
        // onFailure with an IOException reading "HTTP 404".
        if (response.isSuccessful()) {
            postSuccessResult(code, headers, body);
        } else {
            postFailureResult(code, headers, body, new IOException("HTTP " + code));
        }
    }

    private void postSuccessResult(final int statusCode, final Header[] headers, final byte[] responseBody) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    public void postFailureResult(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Headers are copied in order, one Header per name-value pair, so a repeated name shows up as
     * several entries.
     */
    private static Header[] toHeaders(Headers headers) {
        Header[] result = new Header[headers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Header(headers.name(i), headers.value(i));
        }
        return result;
    }
}
