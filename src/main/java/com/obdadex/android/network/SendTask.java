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
            result = sender.post(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    } // end of method

    @Override
    protected final Object doInBackground(Object... params) {
        String result = null;

        result = sendPayload();

        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String _result = (String) result;

        super.onPostExecute(_result);

        if (_result != null && "true".equals(result)) {
            sender.deleteRecord(recordId);
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

} // end of class
