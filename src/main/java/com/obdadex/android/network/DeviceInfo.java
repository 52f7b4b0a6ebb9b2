package com.obdadex.android.network;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * #DEVICE INFORMATION
 * deviceId : 디바이스의 고유 ID (uuid용)
 * language : 디바이스 사용 언어 코드
 * country : 디바이스 국가 코드
 * appVersion : 어플리케이션 버전
 * osVersion : 운영체제 버전
 * screenSize : 스크린 해상도 정보
 * model : 모델명
 */
public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    public static String deviceId = "";
    public static String language = "";
    public static String country = "";
    public static String appVersion = "";
    public static String osVersion = "";
    public static String screenSize = "";
    public static String model = "";
    /**
     * Set only after every step in init succeeds. A failure leaves it false, and the next init
     * call collects everything again.
     */
    private static boolean initialized = false;
    private static Context context = null;

    /**
     * Constructor
     */
    private DeviceInfo() {
    }

    /**
     * Application version name, cut to 100 characters.
     */
    private static String getAppVersion(Context context) {
        // A null versionName becomes "", and anything longer than 100 characters is cut to its
        // first 100.
        String result = "";

        try {
            result = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;

            if (result == null) {
                result = "";
            }

            if (result.length() > 100) {
                result = result.substring(0, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Os version.
     * 생성하는 문자열의 길이를 줄임
     *
     * @return the string
     */
    private static String getOsVersion() {
        String result = "";

        try {
            result = Build.VERSION.RELEASE;

            if (result == null) {
                result = "";
            }

            if (result.length() > 100) {
                result = result.substring(0, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Collects the device information once.
     *
     * @param context
     */
    public static void init(Context context) {
        if (!initialized) {
            DeviceInfo.context = context;

            Locale locale = context.getResources().getConfiguration().locale;
            TelephonyManager manager = null;

            try {
                manager = (TelephonyManager) DeviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE);

                String deviceId = "";
                String simSerialNumber = "";

                if (manager != null) {
                    // A missing device id becomes "", as does a missing android id below. Where
                    // they may not be read (no phone-state right, or Android 10 and later), both
                    // stay "" and the rest is still collected.
                    try {
                        deviceId = Objects.toString(manager.getDeviceId(), "");
                        simSerialNumber = manager.getSimSerialNumber() + "";
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                final String androidId = Objects.toString(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID), "");
                // The high 64 bits are the android id's hashCode, sign-extended. The low 64 bits
                // hold the device id hash in the upper 32 bits and the SIM serial hash in the lower
                // 32 bits.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | (simSerialNumber.hashCode() & 0xffffffffL));

                // Without a device id and with an empty or shared android id, fall back to a build-based id
                boolean bEmpty = "".equals(deviceId);
                boolean bNull = "".equals(androidId);
                boolean bWrong = "9774d56d682e549c".equals(androidId);

                // The fallback is used only when the device id is empty and the android id is
                // empty or equals the listed value. The non-short-circuit & and | give the same
                // result as && and || on these plain booleans.
                if (bEmpty & (bNull | bWrong)) {
                    DeviceInfo.deviceId = generateDeviceId();
                } else {
                    DeviceInfo.deviceId = deviceUuid.toString();
                }

                // With a null locale, country and language keep their previous values, "" on first
                // use.
                if (locale != null) {
                    country = locale.getCountry();

                    Log.d("Country", country);
                }

                if (locale != null) {
                    language = locale.getLanguage();
                }

                appVersion = getAppVersion(context);
                osVersion = getOsVersion();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                // screen size is written as shorter side X longer side
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                    Point size = new Point();

                    display.getSize(size);

                    if (size.x < size.y) {
                        screenSize = size.x + "X" + size.y;
                    } else {
                        screenSize = size.y + "X" + size.x;
                    }
                } else {
                    if (display.getWidth() < display.getHeight()) {
                        screenSize = display.getWidth() + "X" + display.getHeight();
                    } else {
                        screenSize = display.getHeight() + "X" + display.getWidth();
                    }
                }
                model = Build.MODEL;
                initialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Builds an id from build properties and Build.SERIAL, falling back when the serial cannot be read
    private static String generateDeviceId() {
        String serial = null;

        // "35" followed by seven digits, each the last digit of a build field's length. For
        // example, a BRAND of length 6 adds "6" and a MODEL of length 12 adds "2", giving nine
        // characters in all.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        try {
            // Any failure, such as a missing field or a null value, falls back to the fixed
            // serial. Every device with the same seven digits then gets the same id.
            serial = Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            serial = "UNSPECIFIED"; // some value

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
    }

} // end of class
