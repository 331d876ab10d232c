/*
 * Reads network interfaces' MAC addresses as lower-case, colon-separated hex, returning an empty
 * string when an interface or its address is missing or unreadable. The eth0 value is what the
 * tests register with the backend.
 */
package cn.brilatro.ppe.utils;

import android.content.Context;

import java.net.NetworkInterface;
import java.net.SocketException;

public class MacUtils {

    public static String getETH0MacAddress() {
        return macOf("eth0");
    }

    /** wlan0's MAC, empty when there is none. */
    public static String getWifiNetworkMac(Context context) {
        return macOf("wlan0");
    }

    private static String macOf(String name) {
        try {
            // getByName returns null when no interface has that name.
            NetworkInterface nif = NetworkInterface.getByName(name);
            // getHardwareAddress can also give null, for example on an interface with no hardware
            // address.
            byte[] mac = nif == null ? null : nif.getHardwareAddress();
            if (mac == null) return "";
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                // Formatter treats a negative byte as unsigned, so the byte -1 prints as ff, never
                // as a sign-extended value.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            LogCat.eException(e);
            return "";
        }
    }
}
