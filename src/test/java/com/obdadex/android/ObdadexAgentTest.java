package com.obdadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.obdadex.android.network.DeviceInfo;
import com.obdadex.android.storage.EventStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

import standin.StandIns;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class ObdadexAgentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        StandIns.reset();
        // The agent keeps the first context it is given; each test has a new application
        ReflectionHelpers.setStaticField(ObdadexAgent.class, "instance", null);
    }

    @Test
    public void eachPurchaseEventReachesTheServerOnceAndLeavesTheQueue() throws Exception {
        ObdadexAgent.getInstance(context).onPurchase("gem10_3", 1, "USD", 0.99f);
        ObdadexAgent.getInstance(context).onPurchase("gem10_1", 1, "USD", 1.99f);
        // A failed send leaves its event queued (see the next test), so an empty queue means both
        // sends got through.
        Loop.until(() -> queued() == 0);
        waitForTheSends();

        // Two purchases give exactly two events, so no event was sent twice.
        assertEquals(2, StandIns.ANALYTICS.events().size());
        JSONObject event = new JSONObject(StandIns.ANALYTICS.events().get(0));
        assertEquals("gem10_3", event.getString("item"));
        // The price given as 0.99f arrives as the string "0.99".
        assertEquals("0.99", event.getString("price"));
        assertEquals(DeviceInfo.deviceId, event.getString("deviceId"));
        assertEquals(Build.MODEL, event.getString("model"));
        // The equality check above would also pass if both ids were "". This check rules that out.
        assertTrue(event.getString("deviceId").length() > 0);
    }

    @Test
    public void eventKeptWhileTheServerIsDownGoesOutOnceInTheNextRun() throws Exception {
        // With HTTPS stopped, every send attempt in this block fails.
        StandIns.stopHttps();
        try {
            ObdadexAgent.getInstance(context).onPurchase("gem10_1", 1, "USD", 0.99f);
            // HttpSender tries six times, 2 s apart, before it gives up
            Thread.sleep(9000);
            // The 9 s sleep, plus up to 20 s of waiting for the pool to go idle, lets the retries
            // run out.
            waitForTheSends();
            assertEquals(1, queued());
        } finally {
            // The finally block restarts HTTPS even when an assertion fails, so the second half
            // and later tests have a server.
            StandIns.startHttps();
        }

        // the next run of the app makes a new agent
        ReflectionHelpers.setStaticField(ObdadexAgent.class, "instance", null);
        // The new agent finds the event left in the queue and sends it together with the new
        // purchase.
        ObdadexAgent.getInstance(context).onPurchase("gem10_2", 1, "USD", 1.99f);
        Loop.until(() -> queued() == 0);
        waitForTheSends();
        String events = StandIns.ANALYTICS.events().toString();
        // Exactly two events means the failed run delivered nothing, and the kept event went out
        // only once.
        assertEquals(2, StandIns.ANALYTICS.events().size());
        assertTrue(events.contains("gem10_1") && events.contains("gem10_2"));
    }

    /** Waits until no send runs, then delivers what they finished to the main looper. */
    private static void waitForTheSends() throws InterruptedException {
        // The cast relies on AsyncTask's shared pool being a ThreadPoolExecutor, so that its
        // active count can be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        // The 20 s deadline makes a stuck send return here, and it then shows up as a failed
        // assertion instead of a hung test.
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Under Robolectric the main looper runs posted work only when told to, so results the
        // sends posted run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int queued() {
        // Each call opens and closes its own store and cursor. This lets Loop.until poll the
        // agent's stored queue repeatedly without leaving handles open.
        EventStore store = new EventStore(context);
        Cursor cursor = store.queryAll();
        int count = cursor.getCount();
        cursor.close();
        store.close();
        return count;
    }
}
