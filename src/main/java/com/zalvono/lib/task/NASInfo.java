package com.zalvono.lib.task;

import java.util.HashMap;
import java.util.Map;

/**
 * One server that answered {@link FindHost}'s query. The answer is text, one "key=value" a line:
 * name, os, ip and admin_port; a missing ip is the address the answer came from, a missing or
 * unreadable admin_port is 0.
 */
public class NASInfo {
    private final String mName;
    private final String mOSName;
    private final String mIP;
    private final long mAdminPort;

    public NASInfo(String answer, String senderIP) {
        Map<String, String> fields = new HashMap<>();
        for (String line : answer.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        mName = fields.containsKey("name") ? fields.get("name") : "";
        mOSName = fields.get("os");
        mIP = fields.containsKey("ip") ? fields.get("ip") : senderIP;
        long port = 0;
        try {
            port = Long.parseLong(fields.get("admin_port"));
        } catch (NumberFormatException e) {
            // stays 0: not told
        }
        mAdminPort = port;
    }

    public String getDSName() {
        return mName;
    }

    public String getOSName() {
        return mOSName;
    }

    public String getDSIP() {
        return mIP;
    }

    /** False when the server reported no address it can be reached at (none, or 0.0.0.0). */
    public boolean isIPAvailable() {
        return mIP != null && !mIP.isEmpty() && !"0.0.0.0".equals(mIP);
    }

    public long getAdminPort() {
        return mAdminPort;
    }
}
