/*
 * Checks how DeviceInfo.init fills its static fields in two device states: no telephony id, and no
 * permission to read phone state. Before calling init, each test sets the static initialized flag
 * to false. The results are then read straight from DeviceInfo's public static fields.
 */
package com.obdadex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void noDeviceIdAndTheSharedAndroidIdGiveTheBuildBasedId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // There is no telephony device id.
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(null);
        // With no telephony id and ANDROID_ID set to this fixed value, init is expected to produce
        // the id that generateDeviceId builds.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ReflectionHelpers.setStaticField(DeviceInfo.class, "initialized", false);

        DeviceInfo.init(context);

        // generateDeviceId is called by reflection. The equality holds only if it returns the same
        // value on every call.
        assertEquals(ReflectionHelpers.callStaticMethod(DeviceInfo.class, "generateDeviceId"), DeviceInfo.deviceId);
    }

    @Test
    public void withoutTheRightToReadThePhoneIdTheRestIsStillCollected() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        // The read-phone-state permission is denied, so reading the phone id is refused.
        telephony.setReadPhoneStatePermission(false);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "initialized", false);
        DeviceInfo.model = "";
        // Blanking model and language first shows that init itself filled them in, rather than an
        // earlier test.
        DeviceInfo.language = "";
        try {
            DeviceInfo.init(context);
        } finally {
            // The permission is restored in finally, so later tests see it granted even if init
            // throws.
            telephony.setReadPhoneStatePermission(true);
        }

        assertEquals(Build.MODEL, DeviceInfo.model);
        assertEquals(context.getResources().getConfiguration().locale.getLanguage(), DeviceInfo.language);
        // Even without the phone id, a non-empty device id is still produced.
        assertTrue(DeviceInfo.deviceId.length() > 0);
    }
}
