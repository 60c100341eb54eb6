/*
 * Collects host-app, hardware and OS details into a JSON report with APPLICATION, HARDWARE and
 * OTHER sections, plus CUSTOMDATA when session metadata is set, and serialises it for the chat
 * session. getDeviceInfoString is the string entry point: it tries the context-based
 * buildDeviceInfoSafe first and falls back to the context-free buildDeviceInfo() when that yields
 * nothing. The fuller buildDeviceInfo(Context) adds ids, the push token and storage figures. Every
 * builder reads the ChatSession and ChatSettings singletons, and battery and storage figures
 * appear only once the session reports ready.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.facebook.device.yearclass.YearClass;

import org.json.JSONException;
import org.json.JSONObject;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.session.ChatSession;

public final class DeviceInfo {
    /**
     * Truncates level * 100 / scale to a whole percent, e.g. level 37 and scale 50 give 74.0 and
     * "74%"; if both extras are missing, -1 * 100 / -1 gives "100%".
     */
    private static String getBatteryPercent(Intent batteryIntent) {
        return ((int) (batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100.0F / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1))) + "%";
    }

    /**
     * Context-free fallback with no battery, storage, carrier or network fields; returns null if
     * any put or session lookup throws before report is created.
     */
    public static JSONObject buildDeviceInfo() {
        JSONObject application = new JSONObject();
        JSONObject hardware    = new JSONObject();
        JSONObject other       = new JSONObject();

        JSONObject report = null;
        try {
            application.put("Name", ChatSession.getInstance().getHostConfig().getHostAppName());
            application.put("Application_Identifier", ChatSession.getInstance().getHostConfig().getAppId());
            application.put("Application_Version", ChatSession.getInstance().getHostConfig().getHostAppVersion());
            hardware.put("Device_Model", Build.MODEL);
            other.put("Platform", "android");
            other.put("Language", ChatSettings.getInstance().getLanguage());
            other.put("Country_Code", ChatSettings.getInstance().getLanguage());
            other.put("SDK_Version", ChatConstants.version);
            other.put("OS_Version", Build.VERSION.RELEASE);

            report = new JSONObject();

            // CUSTOMDATA is added only when the metadata is neither null nor empty, so consumers
            // must treat the key as optional.
            if (ChatSession.getInstance().getSettings().getMetadataJson() != null
                    && !ChatSession.getInstance().getSettings().getMetadataJson().equals("")) {
                report.put("CUSTOMDATA", ChatSession.getInstance().getSettings().getMetadataJson());
            }

            report.put("APPLICATION", application);
            report.put("HARDWARE", hardware);
            report.put("OTHER", other);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return report;
    }

    /**
     * Fullest report; any exception yields null or a partial object, since report is created only
     * after all sections are filled.
     */
    public static JSONObject buildDeviceInfo(final Context context) {
        JSONObject application = new JSONObject();
        JSONObject hardware    = new JSONObject();
        JSONObject other       = new JSONObject();

        JSONObject report = null;
        try {
            application.put("Name", ChatSession.getInstance().getHostConfig().getHostAppName());
            application.put("Application_Identifier", ChatSession.getInstance().getHostConfig().getAppId());
            application.put("Application_Version", ChatSession.getInstance().getHostConfig().getHostAppVersion());
            application.put("ServerId", ChatSession.getInstance().getSettings().getServerId());
            hardware.put("AdvertiseId", ChatSession.getInstance().getDeviceIds().getAdvertisingId());
            hardware.put("DeviceId", ChatSession.getInstance().getDeviceIds().getDeviceId());
            hardware.put("Device_Model", Build.MODEL);
            other.put("OS_Version", Build.VERSION.RELEASE);
            other.put("Platform", "android");
            other.put("Language", ChatSettings.getInstance().getLanguage());
            other.put("SDK_Version", ChatConstants.version);

            other.put("parseRegisterId", ChatSession.getInstance().getSettings().getParseRegisterId());
            // YearClass maps the device's hardware to a benchmark year; it is sent as a string,
            // not a number.
            other.put("yearClass", Integer.toString(YearClass.get(context)));
            // DeviceToken is the push token given to setDeviceToken; blank values are sent as "" so
            // the key is always present.
            String deviceToken = ChatSession.getInstance().getHostConfig().getDeviceToken();
            if (!ChatUtils.isBlank(deviceToken)) {
                other.put("DeviceToken", deviceToken);
            } else {
                other.put("DeviceToken", "");
            }

            // Storage figures are gathered only once the session is ready, so earlier reports have
            // no Free_Space_Phone or Total_Space_Phone keys.
            if (ChatSession.getInstance().ready) {
                StatFs stat       = new StatFs(Environment.getDataDirectory().getPath());
                // Byte counts are divided by 1024^3, scaled by 100, rounded and divided back,
                // which keeps two decimals: 13,255,573,504 bytes is 12.3453 GB, which becomes
                // 1234.53, rounds to 1235 and gives 12.35.
                final double GB   = 1024 * 1024 * 1024;
                double spaceAvail;
                double totalSpace;

                // The long-returning StatFs getters exist only from API 18 (JELLY_BEAN_MR2), so
                // older devices take the int-based branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    spaceAvail = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
                    spaceAvail = (double) Math.round(spaceAvail / GB * 100) / 100;
                    double total = stat.getBlockCountLong() * stat.getBlockSizeLong();
                    totalSpace = (double) Math.round(total / GB * 100) / 100;
                } else {
                    // Each int is cast to double before multiplying so that large block counts
                    // times block size cannot overflow int arithmetic.
                    spaceAvail = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
                    spaceAvail = (double) Math.round(spaceAvail / GB * 100) / 100;
                    int total  = stat.getBlockCount();
                    double tot = (double) total * (double) stat.getBlockSize();
                    totalSpace = (double) Math.round(tot / GB * 100) / 100;
                }

                hardware.put("Free_Space_Phone", spaceAvail + " GB");
                hardware.put("Total_Space_Phone", totalSpace + " GB");
            }

            // Determine battery level & charging status
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Registering a null receiver only returns the last sticky battery broadcast and
            // registers nothing, so nothing needs unregistering; it is null when no such broadcast
            // exists.
            if (batteryIntent != null) {
                hardware.put("Battery_Level", getBatteryPercent(batteryIntent));
                hardware.put("Battery_Status", getChargingStatus(batteryIntent));
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Carrier and Country_Code come from the SIM and network here, so without a
            // TelephonyManager neither key is present.
            if (tm != null) {
                other.put("Carrier", tm.getNetworkOperatorName());
                other.put("Country_Code", tm.getSimCountryIso());
            }

            // Catching SecurityException here, when the network-state permission is missing, drops
            // only Network_Type, and the report is still built.
            try {
                other.put("Network_Type", getNetworkType(context));
            } catch (SecurityException se) {
                se.printStackTrace();
            }

            report = new JSONObject();

            if (ChatSession.getInstance().getSettings().getMetadataJson() != null
                    && !ChatSession.getInstance().getSettings().getMetadataJson().equals("")) {
                report.put("CUSTOMDATA", ChatSession.getInstance().getSettings().getMetadataJson());
            }

            report.put("APPLICATION", application);
            report.put("HARDWARE", hardware);
            report.put("OTHER", other);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return report;
    }

    /**
     * Returns the safe report's JSON if it is non-blank, otherwise the context-free report's JSON,
     * and "" if both are blank.
     */
    public static String getDeviceInfoString(final Context context) {
        String s = "";
        // Returns null for a null context or JSON failure, in which case the fallback is used.
        JSONObject dev = buildDeviceInfoSafe(context);
        String devStr = dev != null ? dev.toString() : "";
        if (!ChatUtils.isBlank(devStr)) {
            s = devStr;
        } else {
            devStr = buildDeviceInfo().toString();
            if (!ChatUtils.isBlank(devStr)) {
                s = devStr;
            }
        }
        return s;
    }

    private static String getChargingStatus(Intent batteryIntent) {
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as "Charging", as it is normally still plugged in; any other
        // status, including a missing extra (-1), gives "Not charging".
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                             status == BatteryManager.BATTERY_STATUS_FULL;
        return (isCharging ? "Charging" : "Not charging");
    }

    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or "Unknown" when there
     * is no connectivity service or no active network.
     */
    private static String getNetworkType(Context context) {
        String type = "Unknown";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                type = ni.getTypeName();
            }
        }
        return type;
    }

    /**
     * A lighter variant of buildDeviceInfo(Context) without ids, ServerId, push token or storage,
     * whose battery fields depend on session readiness. Only JSONException is caught, so other
     * runtime exceptions reach getDeviceInfoString's caller.
     */
    private static JSONObject buildDeviceInfoSafe(final Context context) {
        JSONObject application = new JSONObject();
        JSONObject hardware    = new JSONObject();
        JSONObject other       = new JSONObject();
        JSONObject report      = null;

        if (context == null) {
            return report;
        }
        try {
            if (ChatSession.getInstance().ready) {
                // Determine battery level & charging status
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (batteryIntent != null) {
                    hardware.put("Battery_Level", getBatteryPercent(batteryIntent));
                    hardware.put("Battery_Status", getChargingStatus(batteryIntent));
                }
            }
            application.put("Name", ChatSession.getInstance().getHostConfig().getHostAppName());
            application.put("Application_Identifier", ChatSession.getInstance().getHostConfig().getAppId());
            application.put("Application_Version", ChatSession.getInstance().getHostConfig().getHostAppVersion());
            hardware.put("Device_Model", Build.MODEL);
            other.put("OS_Version", Build.VERSION.RELEASE);
            other.put("Platform", "android");
            other.put("Language", ChatSettings.getInstance().getLanguage());
            other.put("Country_Code", ChatSettings.getInstance().getLanguage());
            other.put("SDK_Version", ChatConstants.version);
            other.put("yearClass", Integer.toString(YearClass.get(context)));

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                other.put("Carrier", tm.getNetworkOperatorName());
                // JSONObject.put replaces the existing key, so when a TelephonyManager is
                // available the SIM country ISO overrides the Country_Code set earlier from
                // settings.
                other.put("Country_Code", tm.getSimCountryIso());
            }

            try {
                other.put("Network_Type", getNetworkType(context));
            } catch (SecurityException se) {
                se.printStackTrace();
            }

            report = new JSONObject();

            if (ChatSession.getInstance().getSettings().getMetadataJson() != null
                    && !ChatSession.getInstance().getSettings().getMetadataJson().equals("")) {
                report.put("CUSTOMDATA", ChatSession.getInstance().getSettings().getMetadataJson());
            }

            report.put("APPLICATION", application);
            report.put("HARDWARE", hardware);
            report.put("OTHER", other);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return report;
    }
}
