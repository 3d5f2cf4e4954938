/*
 * Answers connectivity questions from the system ConnectivityManager and classifies IP literals as
 * local or not. Both connectivity checks share one lookup helper that tolerates a missing service
 * or no active network.
 */
package com.zalvono.sylib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network state and address checks.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True for an IP address literal in a local network: private IPv4 ranges (10/8, 172.16/12,
     * 192.168/16), link-local, loopback, and IPv6 unique-local (fc00::/7), link-local and
     * loopback. Host names are not looked up and give false.
     */
    public static boolean isLANAddress(String address) {
        if (address == null) {
            return false;
        }
        String ip = address.trim();
        // Strips the brackets of a URL-style IPv6 literal, so "[fe80::1]" is checked as "fe80::1".
        if (ip.startsWith("[") && ip.endsWith("]")) {
            ip = ip.substring(1, ip.length() - 1);
        }
        // These shape checks reject host names before InetAddress.getByName, so no DNS lookup is
        // made for them.
        boolean ipv4 = ip.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        boolean ipv6 = ip.indexOf(':') >= 0 && ip.matches("[0-9A-Fa-f:.%a-zA-Z]+");
        if (!ipv4 && !ipv6) {
            return false;
        }
        try {
            InetAddress inet = InetAddress.getByName(ip);
            if (inet.isSiteLocalAddress() || inet.isLinkLocalAddress() || inet.isLoopbackAddress()) {
                return true;
            }
            byte[] bytes = inet.getAddress();
            // Covers fc00::/7, which the InetAddress checks above don't. Masking the lowest bit of
            // the first byte lets both the 0xfc and 0xfd prefixes match, e.g. fd12::1. IPv4
            // addresses give 4 bytes and fail the length check.
            return bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service yields null, which both callers treat as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
