package com.obdadex.android;

import android.content.Context;
import android.database.Cursor;

import com.obdadex.android.network.DeviceInfo;
import com.obdadex.android.network.HttpSender;
import com.obdadex.android.storage.EventStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Entry point of the analytics queue: each event is stored, then sent once. What the store kept
 * from a run where the server could not be reached is sent once when the agent is made.
 */
public class ObdadexAgent {
    private static ObdadexAgent instance = null;
    private Context context = null;

    private ObdadexAgent(Context context) {
        this.context = context.getApplicationContext();
        DeviceInfo.init(this.context);
        sendQueue(new EventStore(this.context));
    }

    public static synchronized ObdadexAgent getInstance(Context context) {
        if (instance == null) {
            instance = new ObdadexAgent(context);
        }
        return instance;
    }

    /**
     * Queues a purchase event and sends it.
     */
    public void onPurchase(String item, int count, String currency, float price) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JSONObject event = new JSONObject();

        try {
            event.put("command", "purchase");
            event.put("item", item);
            event.put("count", count);
            event.put("currency", currency);
            // Boxed, so that 0.99f goes out as 0.99 and not as its widened double
            event.put("price", Float.valueOf(price));
            event.put("date", date);
            event.put("deviceId", DeviceInfo.deviceId);
            event.put("language", DeviceInfo.language);
            event.put("country", DeviceInfo.country);
            event.put("appVersion", DeviceInfo.appVersion);
            event.put("osVersion", DeviceInfo.osVersion);
            event.put("screenSize", DeviceInfo.screenSize);
            event.put("model", DeviceInfo.model);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        EventStore store = new EventStore(context);
        long id = store.insert("purchase", event.toString(), date);
        store.close();
        new HttpSender(context).sendAsync(event.toString(), String.valueOf(id));
    }

    /**
     * Sends every stored event; HttpSender deletes each one the server takes.
     */
    private void sendQueue(EventStore store) {
        HttpSender sender = new HttpSender(context);
        Cursor cursor = store.queryAll();

        if (cursor == null) {
            return;
        }

        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                String payload = cursor.getString(cursor.getColumnIndexOrThrow("send_data"));
                sender.sendAsync(payload, id);
            }
        } finally {
            cursor.close();
            store.close();
        }
    }
}
