/*
 * Form poster run as an AsyncTask. doInBackground shows the modal progress through
 * HardJobProgress, encodes the map as a urlencoded body, posts it and stores the reply in fields;
 * the progress is closed in finally. onPostExecute then passes response and errorText to the
 * subclass's onDone, but only while the constructor's activity is still valid. Subclasses supply
 * onDone and start the task with execute().
 */
package ru.talvovan.metaltorg.utils;

import android.app.Activity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import ru.talvovan.metaltorg.BaseActivity;
import ru.talvovan.metaltorg.network.NClient;
import ru.talvovan.metaltorg.ustr.StringEx;

/**
 * Posts parameters as a form to the server under a modal progress and hands the reply, or the
 * error text, to onDone on the main thread.
 */
public abstract class HttpPostFormTask extends AsyncTaskWithValidate<Void, Void, Void> {

    /**
     * Used only to check validity after the job; the background thread does not touch it.
     */
    private Activity activity;
    private String url;
    private HashMap<String, String> paramsToSend;
    private String modalJobCaption;
    /**
     * Stays null unless a body was read.
     */
    private String response = null;
    /**
     * Starts empty and is set only on failure, so onDone always gets a non-null text.
     */
    private String errorText = "";

    public HttpPostFormTask(Activity activity, String url, HashMap<String, String> paramsToSend, String modalJobCaption) {
        this.activity = activity;
        this.url = url;
        this.paramsToSend = paramsToSend;
        this.modalJobCaption = modalJobCaption;
    }

    /**
     * errorText is empty when the server answered; response is its text then.
     */
    protected abstract void onDone(String response, String errorText);

    @Override
    public boolean isVisualActivityValid() {
        return BaseActivity.isActivityValid(activity);
    }

    @Override
    protected Void doInBackground(final Void... params) {
        HardJobProgress.modalJobStarted(modalJobCaption);
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : paramsToSend.entrySet()) {
                // Entries with a null key or value are left out of the body.
                if (entry.getKey() == null || entry.getValue() == null)
                    continue;
                if (body.length() > 0)
                    body.append('&');
                // Both sides are UTF-8 urlencoded and joined with = and &; {community_id=5,
                // users="a b"} gives community_id=5&users=a+b, in the HashMap's order.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            UrlConnectionUtils.addUserAgentToUrlConnection(connection);
            // Output must be enabled before getOutputStream, and the body must be written before
            // getResponseCode sends the request.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(StringEx.getUTF8Bytes(body.toString()));
            out.close();

            int serverResponseStatus = connection.getResponseCode();
            // Only 200 counts as success; any other status sets a connection error and leaves
            // response null.
            if (serverResponseStatus != 200) {
                errorText = "Ошибка соединения с сервером";
                RVSLog.logError("HPFT", String.format("error code=%d url=%s", serverResponseStatus, url));
                RVSLog.logHeaders(connection);
                return null;
            }
            // readStream closes the stream, and an empty body counts as a failure too.
            response = StringEx.readStream(connection.getInputStream());
            if (response == null || response.length() == 0) {
                errorText = "Не удалось получить ответ";
                RVSLog.logError("HPFT", String.format("empty response, url=%s", url));
            }
        } catch (IOException e) {
            // Only I/O errors are caught here, but the finally below still runs for any other
            // exception.
            RVSLog.logError("HPFT", String.format("exception sending url=%s", url), e);
            errorText = "Ошибка отправки" + NClient.invalidateNetErrorText(" - не удалось сделать запрос на сервер");
        } finally {
            // In finally, so the progress closes on every path, including the early return on a
            // bad status.
            HardJobProgress.modalJobDone();
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        // For a finished or destroyed screen onDone is skipped and the reply is dropped, so
        // subclasses can use their screen there.
        if (!isVisualActivityValid())
            return;
        onDone(response, errorText);
    }
}
