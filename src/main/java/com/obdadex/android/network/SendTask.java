/*
 * Runs one queued upload off the main thread. doInBackground sends the payload through
 * HttpSender.post, which may sleep and retry. onPostExecute then runs on the main thread and asks
 * the sender to delete the stored record only when the result is the exact string "true".
 */
package com.obdadex.android.network;

import android.os.AsyncTask;

/**
 * Http로 서버로 정보 보내줌.
 */
final class SendTask extends AsyncTask {
    private HttpSender sender = null;
    private String payload = "";
    private String recordId = "";

    public SendTask(HttpSender sender, String payload, String recordId) {
        this.sender = sender;
        this.payload = payload;
        this.recordId = recordId;
    }

    /**
     * Posts the payload.
     *
     * @return "true" on success
     */
    private String sendPayload() {
        String result = "";

        try {
            // Stays "" if post throws; post itself gives null after it runs out of retries. Either
            // way the record stays queued.
            result = sender.post(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    } // end of method

    @Override
    protected final Object doInBackground(Object... params) {
        return sendPayload();
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);

        if ("true".equals(result)) {
            sender.deleteRecord(recordId);
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

} // end of class
