package com.obdadex.android.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void noDeviceIdAndTheSharedAndroidIdGiveTheBuildBasedId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Field initialized = DeviceInfo.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);

        DeviceInfo.init(context);

        Method buildBasedId = DeviceInfo.class.getDeclaredMethod("generateDeviceId");
        buildBasedId.setAccessible(true);
        assertEquals(buildBasedId.invoke(null), DeviceInfo.deviceId);
    }
}
