/*
 * Produces a hashed device identifier and checks it against a list kept in the app's resources.
 * getDeviceId reads the platform ANDROID_ID and substitutes a random number when that value is
 * missing or equals the one excluded constant. sha1Hex then returns the SHA-1 digest of the result
 * as uppercase hex. isListedDevice looks an id up in the listDeviceID string array.
 */
package org.prirerel.smartmapsoffline.util;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;

import org.prirerel.smartmapsoffline.R;

/**
 * Utility class for generating device ids
 */
public class DeviceIds {

    private static String ID;

    public static String getDeviceId(Context context){
        String deviceId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        // This single value is handled exactly like a missing id.
        if("9774d56d682e549c".equals(deviceId) || deviceId == null)
            deviceId = null;
        if(deviceId == null) //if Android Id is null then generate a unique one
            deviceId = String.valueOf(new Random().nextLong());
        return sha1Hex(deviceId);
    }

    public static String sha1Hex (String toHash) {
        MessageDigest hash = null;
        try {
            hash = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] bytes = null;
        try {
            bytes = hash.digest(toHash.getBytes("UTF-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder hashString = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits, so the 20-byte digest yields a
            // 40-character string.
            hashString.append(String.format("%02X", b));
        }
        return hashString.toString();
    }

    /**
     * Checks if the given device id is listed in the array of devices.
     */
    public static boolean isListedDevice(Context context, String deviceId){
        String[] listDeviceID = context.getResources().getStringArray(R.array.listDeviceID);
        // A null id and a null array both count as not listed. Matching is exact and
        // case-sensitive, so list entries must use the same uppercase hex form.
        if(deviceId!=null && listDeviceID!=null&&Arrays.asList(listDeviceID).contains(deviceId)){
            return true;
        }
        return false;
    }
}
