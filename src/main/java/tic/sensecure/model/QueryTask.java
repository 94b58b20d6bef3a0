/*
 * Runs one form POST off the main thread and hands the body to a callback on the main thread.
 * doInBackground builds the form, posts it to the server address that WMSenseHub holds, and reads
 * the whole reply. onPostExecute then passes the reply to the ResponseListener given at
 * construction. Any exception ends as an empty string, so a listener cannot tell a failure from an
 * empty reply.
 */
package tic.sensecure.model;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tic.sensecure.WMSenseHub;

/**
 * One call to the backend: execute(action, args...) posts the arguments, in order, as the form
 * fields arg0, arg1, ... to {server}/app/{action}.php and hands the trimmed reply to the listener
 * on the main thread, or an empty string when the server cannot be reached.
 */
public class QueryTask extends AsyncTask<String, Void, String> {

    private static final String TAG = QueryTask.class.getSimpleName();
    private final ResponseListener listener;

    public interface ResponseListener {
        void onResponse(String response);
    }

    public QueryTask(ResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            StringBuilder form = new StringBuilder();
            // Starts at 1 because params[0] is the action, e.g. execute("login", "a b", null)
            // gives arg0=a+b&arg1=.
            for (int i = 1; i < params.length; i++) {
                form.append(i > 1 ? "&" : "").append("arg").append(i - 1).append('=')
                        .append(URLEncoder.encode(params[i] == null ? "" : params[i], "UTF-8"));
            }
            URL url = new URL(WMSenseHub.getInstance().getServerName() + "/app/" + params[0] + ".php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Waits up to 10 s to connect and 30 s for each read; a timeout throws and ends as an
            // empty reply.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is written before the input stream is asked for, which is what sends the
            // request; closing the stream ends the body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies the reply 4 KB at a time until the stream reports its end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // Trimming lets a reply with a trailing newline compare equal to its bare text.
            return body.toString("UTF-8").trim();
        } catch (Exception e) {
            // The log line names the action and the exception; the form arguments are not logged.
            Log.e(TAG, "Query " + params[0] + " failed: " + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the main thread; per AsyncTask, a cancelled task never reaches this call.
        listener.onResponse(response);
    }
}
