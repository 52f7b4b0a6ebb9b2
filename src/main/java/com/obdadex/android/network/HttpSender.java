package com.obdadex.android.network;

import android.content.Context;

import com.obdadex.android.storage.EventStore;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends queued events to the server.
 */
public class HttpSender {
    final String TAG = HttpSender.class.getSimpleName();
    private SendTask task = null;
    private Context context = null;
    private int timeoutMs = 10000;
    /**
     * Kept on the instance and reset to 0 on both exits from post(). Concurrent posts through one
     * sender share this count.
     */
    private int retryCount = 0;

    /**
     * Constructor
     *
     * @param context
     */
    public HttpSender(Context context) {
        this.context = context;
    }

    /**
     * Posts the payload as JSON, retrying up to five times.
     *
     * @param payload
     *
     * @return "true" on HTTP 200, otherwise null
     */
    final String post(String payload) {
        String result = null;
        int responseCode = 0;
        HttpURLConnection conn = null;
        OutputStream outputStream = null;

        while (true) {
            try {
                // Counts 0 to 5 allow six attempts in all, with a 2 s pause before each of the
                // five retries. Each attempt can also wait up to timeoutMs to connect and again to
                // read.
                if (retryCount <= 5) {
                    if (retryCount > 0) {
                        Thread.sleep(2000);
                    }

                    URL url = new URL("https://fingra.ph/sdk/v09/android");

                    conn = (HttpURLConnection) url.openConnection();

                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.setRequestMethod("POST");

                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    outputStream = conn.getOutputStream();
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    outputStream.write(payload.getBytes());
                    outputStream.flush();

                    responseCode = conn.getResponseCode();

                    // Only HTTP 200 lets the queued record be deleted
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        retryCount = 0;
                        result = "true";

                        break;
                    } else {
                        ++retryCount;
                    }
                } else {
                    result = null;
                    retryCount = 0;

                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ++retryCount;
            } finally {
                // Closes this attempt's connection and its output stream
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return result;
    }

    /**
     * Sends the payload in the background and deletes the record on success.
     *
     * @param payload
     * @param id
     */
    public final void sendAsync(String payload, String id) {
        // An AsyncTask can run only once, so each send gets a new task and the field keeps only
        // the latest one.
        task = new SendTask(this, payload, id);

        try {
            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the stored record with the given id.
     *
     * @param id
     *
     * @return true if a row was deleted
     */
    public final boolean deleteRecord(String id) {
        // Opens its own store and closes it afterwards. The delete still takes the write lock
        // shared by every EventStore.
        boolean result = false;
        EventStore store = null;

        try {
            store = new EventStore(context);
            store.open();
            result = store.delete(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                store.close();
            }
        }

        return result;
    } // end of method

} // end of class
