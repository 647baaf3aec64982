/*
 * Turns a stream uri into the server's status figures. doInBackground requests /7.html on the
 * stream's host and port, reads the whole body as UTF-8 and splits it into seven comma-separated
 * fields. Any failure goes through fail, which stores a lower-cased page or message and a negative
 * status code in fields and returns null. onPostExecute then reports those through onError before
 * calling onLoaded. The callback therefore gets onLoaded on every run, with null after an error.
 */
package com.beltevan.apps;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a stream server's status page, http://host:port/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song title" (possibly inside html and body tags).
 */
public class ShoutcastFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface LoadCallback {
        /** The server's figures, or null once onError has told why there are none. */
        void onLoaded(ShoutcastInfo info);

        /** The lower-cased page or message, and -1 unreadable page, -2 no answer, -3 an HTTP error page. */
        void onError(String html, int status);
    }

    static final int STATUS_UNREADABLE = -1;
    private static final int STATUS_NO_ANSWER = -2;
    static final int STATUS_ERROR_PAGE = -3;

    private static final int TIMEOUT_MS = 15000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    /**
     * Written by fail during doInBackground and read by onPostExecute only when the result is
     * null.
     */
    private String errorHtml;
    private int errorStatus;

    public ShoutcastFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(uris[0]);
            // Only the host and port are kept, and the stream's path is replaced. With no port in
            // the uri, getPort gives -1, which URL reads as the http default, 80.
            URL url = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server gives its status page to browsers only; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // A reply of 400 or above yields its error page, or the status message when there is
            // no error body.
            if (connection.getResponseCode() >= 400) {
                InputStream error = connection.getErrorStream();
                return fail(error != null ? read(error) : connection.getResponseMessage(), STATUS_ERROR_PAGE);
            }
            String page = read(connection.getInputStream());
            ShoutcastInfo info = parse(page);
            // A page that reads but does not parse is reported whole, showing what the server
            // sent.
            return (info != null) ? info : fail(page, STATUS_UNREADABLE);
        } catch (IOException e) {
            return fail(e.toString(), STATUS_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(errorHtml, errorStatus);
        }
        callback.onLoaded(info);
    }

    private ShoutcastInfo fail(String html, int status) {
        errorHtml = (html != null) ? html.toLowerCase(Locale.US) : "";
        errorStatus = status;
        return null;
    }

    /**
     * The figures of a status page, or null when it has not the seven fields.
     */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas inside the song title: 12,1,40,100,30,128,Band, Live gives a
        // seventh field of "Band, Live". Without a body tag the whole page is split.
        String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // Each of the first six fields must be an integer once trimmed, and one bad number
        // discards the page.
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
