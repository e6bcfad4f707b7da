// Stand-in for xUtils 2 (not served here): com.lidroid.xutils.HttpUtils. send() really posts the
// params as multipart/form-data (HttpURLConnection) on a worker thread and calls the callback on the
// main thread: onStart, onLoading(total, current, true) while the body goes out, then onSuccess
// with the answer text or onFailure.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class HttpUtils {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * In this stub every method, GET included, sends the fields and files as a multipart/form-data
     * body. xUtils 2 itself puts the fields of a GET into the query string, and for a POST with no
     * file it sends the fields form-urlencoded.
     */
    public <T> void send(HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        handler.post(callBack::onStart);
        new Thread(() -> {
            try {
                final int[] code = new int[1];
                final String text = post(method, url, params, callBack, code);
                if (code[0] >= 200 && code[0] < 300) {
                    @SuppressWarnings("unchecked") final T result = (T) text;
                    handler.post(() -> callBack.onSuccess(new ResponseInfo<>(result, code[0])));
                } else {
                    handler.post(() -> callBack.onFailure(new HttpException(code[0], text), text));
                }
            } catch (final IOException e) {
                handler.post(() -> callBack.onFailure(new HttpException(0, e.toString()), e.toString()));
            }
        }).start();
    }

    private String post(HttpRequest.HttpMethod method, String url, RequestParams params,
                        final RequestCallBack<?> callBack, int[] code) throws IOException {
        String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        Map<String, String> fields = params == null ? Collections.<String, String>emptyMap() : params.fields;
        for (Map.Entry<String, String> e : fields.entrySet()) {
            head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        Map<String, File> files = params == null ? Collections.<String, File>emptyMap() : params.files;
        long total = head.size();
        for (Map.Entry<String, File> e : files.entrySet()) {
            total += partHead(boundary, e.getKey(), e.getValue()).length + e.getValue().length() + 2;
        }
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        total += tail.length;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.name());
        conn.setDoOutput(true);
        conn.setFixedLengthStreamingMode(total);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        long current = 0;
        try (OutputStream out = conn.getOutputStream()) {
            head.writeTo(out);
            current += head.size();
            for (Map.Entry<String, File> e : files.entrySet()) {
                byte[] ph = partHead(boundary, e.getKey(), e.getValue());
                out.write(ph);
                current += ph.length;
                try (InputStream in = new FileInputStream(e.getValue())) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        current += n;
                        // Progress is reported only while the body goes out, always with
                        // isUploading true. Unlike xUtils 2, no onLoading call follows while the
                        // answer is read.
                        loading(callBack, total, current);
                    }
                }
                out.write("\r\n".getBytes("UTF-8"));
                current += 2;
            }
            out.write(tail);
            loading(callBack, total, total);
        }
        code[0] = conn.getResponseCode();
        InputStream in = code[0] < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
            }
        }
        conn.disconnect();
        return body.toString("UTF-8");
    }

    private void loading(final RequestCallBack<?> callBack, final long total, final long current) {
        handler.post(() -> callBack.onLoading(total, current, true));
    }

    private static byte[] partHead(String boundary, String name, File file) throws IOException {
        return ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
    }
}
