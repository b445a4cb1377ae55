/*
 * Each get call starts a new thread that opens the URL, reads the whole body as UTF-8 and posts
 * the outcome to the main looper. A 2xx reply whose body parses as a JSON object goes to
 * onSuccess. Anything else (another status, bad JSON or an I/O error) goes to onFailure with the
 * status, or 0 if none arrived, and the body or the exception text. The current timeout applies
 * both to connecting and to each read.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Asynchronous GET; the callback runs on the main thread. */
public class HttpRequest {
    /**
     * In milliseconds; it is read when a request thread opens its connection, so setTimeout
     * affects requests whose threads have not yet reached that point.
     */
    private int timeout = 10000;

    public void setTimeout(int millis) {
        timeout = millis;
    }

    public void get(Context ctx, final String url, final ResponseCallback cb) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                JSONObject json = null;
                String text;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(timeout);
                    c.setReadTimeout(timeout);
                    status = c.getResponseCode();
                    // Codes of 400 and above carry their body on the error stream, which may be
                    // null; in that case the loop reads nothing and the body is empty.
                    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    c.disconnect();
                    text = out.toString("UTF-8");
                    // Example: a 204 with an empty body makes new JSONObject("") throw, so the
                    // call ends in onFailure with code 204 and the exception text.
                    if (status / 100 == 2) {
                        json = new JSONObject(text);
                    }
                } catch (Exception e) {
                    // text is replaced here, so when JSON parsing fails the body is lost and
                    // onFailure receives the exception's text instead.
                    text = e.toString();
                }
                // Copied into final locals because the posted Runnable can only capture
                // effectively final values.
                final int code = status;
                final JSONObject response = json;
                final String error = text;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            cb.onSuccess(code, response);
                        } else {
                            cb.onFailure(code, error);
                        }
                    }
                });
            }
        }).start();
    }
}
