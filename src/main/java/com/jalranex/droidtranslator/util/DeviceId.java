/*
 * Produces a device identifier from hardware and settings values and caches it in private
 * SharedPreferences so later calls return the same string. getDeviceId reads the cached value and
 * calls computeDeviceId only when none is stored. computeDeviceId joins a digit string built from
 * Build fields, ANDROID_ID and the Bluetooth adapter address, then hashes the result with MD5 into
 * 32 uppercase hex characters.
 */
package com.jalranex.droidtranslator.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.util.UUID;

public class DeviceId {


    @SuppressLint("HardwareIds")
    public static String computeDeviceId(Context context) {
        // Each of the nine Build fields adds the last digit of its length: a BRAND of length 6
        // adds "6", and a 12-character MODEL adds "2".
        String dev = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 + Build.TYPE.length() % 10;

        String uuid = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        String btId = "";
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, the address part stays empty and only the other two parts
        // feed the hash.
        if (btAdapter != null) {
            btId = btAdapter.getAddress();
        }

        //We make the unique device id
        String unique_id = dev + uuid + btId;
        String encoded_id;

        MessageDigest digester;
        byte[] bytes;
        try {
            digester = MessageDigest.getInstance("MD5");
            digester.update(unique_id.getBytes(), 0, unique_id.length());
            bytes = digester.digest();

            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits: -1 masks to 255 and gives "ff", and 10 gives "a",
            // which is padded to "0a". The 16 digest bytes therefore always make 32 characters
            // before uppercasing.
            for (byte b : bytes) {
                int n = b & 0xFF; // unsigned byte before radix conversion
                if (n <= 0x0F)      // pad leading zeros
                    sb.append('0');
                sb.append(Integer.toHexString(n));
            }

            encoded_id = sb.toString().toUpperCase();
        } catch (Exception e) {
            Log.e("TAG", e.toString());
            encoded_id = UUID.fromString((dev + btId)).toString();
        }

        return encoded_id;
    }

    public static String getDeviceId(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "device_id.xml",
                Context.MODE_PRIVATE);
        String deviceId = sharedPrefs.getString("device_id", null);

        if (deviceId == null) {
            deviceId = computeDeviceId(context);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later getDeviceId in this process reads the stored value.
            sharedPrefs.edit().putString("device_id", deviceId).apply();
        }

        return deviceId;
    }
}
