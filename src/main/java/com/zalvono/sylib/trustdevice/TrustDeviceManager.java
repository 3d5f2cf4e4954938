/*
 * Keeps a device id for each address and account pair, both in memory and in the private
 * "trustDevice" preference file. One instance serves the process; its constructor copies every
 * stored entry into the map. addDeviceId and clearAll change the map and the file together, and
 * getDeviceId reads only the map.
 */
package com.zalvono.sylib.trustdevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TrustDeviceManager {
    private static final String PREFERENCE_TRUST_DEVICE = "trustDevice";

    private HashMap<String, String> deviceMap = new HashMap<>();
    private Context mContext;

    /* For Singleton */
    private static volatile TrustDeviceManager mInstance;

    public static TrustDeviceManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (TrustDeviceManager.class) {
                if (mInstance == null) {
                    // Keeps the application context, so the instance outlives any activity;
                    // contexts passed on later calls are ignored.
                    mInstance = new TrustDeviceManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    public SharedPreferences getSharedPreferences() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_TRUST_DEVICE, Context.MODE_PRIVATE);
        return pref;
    }

    private TrustDeviceManager(Context context) {
        mContext = context;

        SharedPreferences prefs = getSharedPreferences();
        Map<String,?> keys = prefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet())
            deviceMap.put(entry.getKey(), entry.getValue().toString());
    }


    public void addDeviceId(String address,String account, String did){
        String key = getkeyHash(address, account);
        // A null or empty id changes neither the map nor the file.
        if(!TextUtils.isEmpty(did)) {
            deviceMap.put(key, did);
            SharedPreferences prefs = getSharedPreferences();
            prefs.edit().putString(String.valueOf(key), did).apply();
        }
    }

    public String getDeviceId(String address,String account){
        String key = getkeyHash(address, account);
        return deviceMap.get(key);
    }

    private String getkeyHash(String address,String account){
        String keyStr = address + "&"+ account;
        return keyStr;
    }

    public void clearAll() {
        deviceMap.clear();
        SharedPreferences prefs = getSharedPreferences();
        prefs.edit().clear().apply();
    }

}
