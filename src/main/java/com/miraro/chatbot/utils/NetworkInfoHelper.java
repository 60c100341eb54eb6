package com.miraro.chatbot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.miraro.chatbot.view.ActivityHolder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Reads the network figures of a diagnostics report from the platform's network, wifi and
 * telephony services of the host activity; each is "" when it cannot be read.
 */
public class NetworkInfoHelper {
    private static final NetworkInfoHelper instance = new NetworkInfoHelper();

    public static NetworkInfoHelper getInstance() {
        return instance;
    }

    /**
     * Null when no host activity is set, which makes every getter return "".
     */
    private Object service(String name) {
        return ActivityHolder.getActivity() == null ? null
                : ActivityHolder.getActivity().getApplicationContext().getSystemService(name);
    }

    private WifiInfo wifiInfo() {
        WifiManager wifi = (WifiManager) service(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) service(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** The wifi IPv4 address. */
    public String getClientIp() {
        WifiInfo info = wifiInfo();
        // An address of 0 means none, and gives "".
        if (info == null || info.getIpAddress() == 0) {
            return "";
        }
        int ip = info.getIpAddress();
        return String.format(Locale.ROOT, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }

    /** The first IPv4 address of an interface other than loopback. */
    public String getClientIpAlt() {
        try {
            // Interfaces are taken in the order listed, so the result may come from any interface,
            // not only wifi. Any exception while listing gives "".
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** The carrier's name. */
    public String getMncName() {
        TelephonyManager tm = (TelephonyManager) service(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : orEmpty(tm.getNetworkOperatorName());
    }

    /** The carrier's MCC and MNC. */
    public String getMnc() {
        TelephonyManager tm = (TelephonyManager) service(Context.TELEPHONY_SERVICE);
        // The MCC's three digits followed by the MNC's two or three, as one string.
        return tm == null ? "" : orEmpty(tm.getNetworkOperator());
    }

    /** The wifi network's name. */
    public String getWifiName() {
        WifiInfo info = wifiInfo();
        // Returned as the platform gives it, which is in double quotes when the name decodes as
        // UTF-8.
        return info == null ? "" : orEmpty(info.getSSID());
    }

    /** The wifi access point's address. */
    public String getWifi() {
        WifiInfo info = wifiInfo();
        return info == null ? "" : orEmpty(info.getBSSID());
    }

    /** The active network's type, such as WIFI or MOBILE. */
    public String getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null ? "" : orEmpty(info.getTypeName());
    }

    /** The active network's extra info, the APN on a mobile network. */
    public String getApn() {
        NetworkInfo info = activeNetwork();
        // Often null on networks other than mobile, which gives "".
        return info == null ? "" : orEmpty(info.getExtraInfo());
    }
}
