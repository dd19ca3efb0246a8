/*
 * Shared plumbing for the service classes. It runs a Task on a cached thread pool and delivers the
 * outcome as ApiCallback calls on the main thread, and it does plain HttpURLConnection GET and
 * form POST requests. A 2xx answer returns its raw bytes; any other status becomes an ApiException
 * whose message comes from the error body when that body holds msg, error_msg or
 * error_description. ApiException messages reach onError unchanged, while other failures get a
 * generic network prefix. It also reads files as Base64 and decodes image bytes into a Bitmap.
 */
package com.gartavan.camera.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.blankj.utilcode.util.Utils;
import com.gartavan.camera.R;
import com.gartavan.camera.service.callback.ApiCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务共用的网络与线程工具：请求在后台线程执行，回调统一切回主线程。
 * 服务器地址来自 R.string.api_base_url。
 */
final class ApiClient {
    /**
     * A cached pool runs each request at once on an idle or a new thread, with no cap on
     * concurrent requests.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * 30000 ms, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    interface Task<T> {
        T run() throws Exception;
    }

    private ApiClient() {
    }

    static String baseUrl() {
        return Utils.getApp().getString(R.string.api_base_url);
    }

    static void onMain(Runnable r) {
        // On the main thread the runnable runs inline, so onStart from a UI call happens before
        // execute returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * 依次回调 onStart（withStart 时）、onSuccess 或 onError、onComplete，全部在主线程。
     * 任务抛出的异常转为 onError，不向外抛出。
     */
    static <T> void execute(boolean withStart, ApiCallback<T> callback, Task<T> task) {
        if (withStart && callback != null) {
            // Sent before the task is submitted; when it has to be posted, the main looper's FIFO
            // order still puts it before the result post.
            onMain(callback::onStart);
        }
        EXECUTOR.execute(() -> {
            T result = null;
            String error = null;
            try {
                result = task.run();
            } catch (ApiException e) {
                error = e.getMessage();
            } catch (Throwable e) {
                error = "网络请求失败: " + e.getMessage();
            }
            // Copied into final locals so the lambda can capture them.
            T value = result;
            String message = error;
            onMain(() -> {
                // With a null callback the task still runs, and its result is dropped.
                if (callback == null) {
                    return;
                }
                // Success is decided by the absence of an error message, so a task that returns
                // null still reaches onSuccess with null.
                if (message != null) {
                    callback.onError(message);
                } else {
                    callback.onSuccess(value);
                }
                callback.onComplete();
            });
        });
    }

    /**
     * 以表单方式提交，返回2xx应答的内容；其它状态码抛出带服务端消息的 ApiException。
     */
    static byte[] postForm(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Each key and value is URL-encoded as UTF-8 and the pairs are joined with &, e.g. {a=1,
        // b=x y} becomes a=1&b=x+y; a null value makes URLEncoder throw.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The stream is closed before readAnswer reads the status, which completes the request
        // body.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return readAnswer(conn);
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return readAnswer(conn);
    }

    private static byte[] readAnswer(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            // code / 100 == 2 accepts 200 through 299; for example, a 204 returns an empty array.
            if (code / 100 == 2) {
                return readAll(conn.getInputStream());
            }
            InputStream err = conn.getErrorStream();
            // getErrorStream can be null when the server sent no body; the status-based fallback
            // message is used then.
            String body = err == null ? "" : new String(readAll(err), StandardCharsets.UTF_8);
            throw new ApiException(errorMessage(body, "服务器错误: HTTP " + code));
        } finally {
            // The connection is released after each request, whether it returned or threw.
            conn.disconnect();
        }
    }

    /**
     * 取出应答里的错误消息（msg / error_msg / error_description），没有则用 fallback。
     */
    static String errorMessage(String body, String fallback) {
        try {
            // A body that is not a JSON object throws here and falls through to fallback; the keys
            // are tried in order and the first non-empty value wins.
            JSONObject json = new JSONObject(body);
            for (String key : new String[]{"msg", "error_msg", "error_description"}) {
                String msg = json.optString(key);
                if (!msg.isEmpty()) {
                    return msg;
                }
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    static byte[] readAll(InputStream in) throws IOException {
        // Closes the given stream too, so fileBase64's FileInputStream is closed here.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static String fileBase64(String path) throws IOException {
        File file = new File(path);
        // A missing path or a directory is reported as a displayable ApiException instead of
        // failing inside the stream.
        if (!file.isFile()) {
            throw new ApiException("图片文件不存在");
        }
        // NO_WRAP keeps the Base64 on one line, without line breaks inside the form field.
        return Base64.encodeToString(readAll(new FileInputStream(file)), Base64.NO_WRAP);
    }

    static Bitmap decodeImage(byte[] data) throws ApiException {
        // decodeByteArray returns null for bytes it cannot decode, and that null becomes an
        // ApiException here.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new ApiException("服务器返回的图片无法解析");
        }
        return bitmap;
    }

    /**
     * 带可显示消息的失败
     */
    static class ApiException extends IOException {
        ApiException(String message) {
            super(message);
        }
    }
}
