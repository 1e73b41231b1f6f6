package io.tempage.dorynode;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;

/**
 * Small helpers shared by the screens and the service: the device's address, hashing and the
 * expansion of storage placeholders in environment values.
 */
public class Utils {

    /**
     * The first address of the network interfaces that is not a loopback, IPv4 or IPv6 as asked;
     * "" when there is none. An IPv6 address loses its zone suffix ("%wlan0").
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    boolean isIPv4 = addr instanceof Inet4Address;
                    if (useIPv4 != isIPv4) continue;
                    String address = addr.getHostAddress();
                    int zone = address.indexOf('%');
                    return zone < 0 ? address : address.substring(0, zone);
                }
            }
        } catch (Exception e) {
            Dory.e(e.getMessage());
        }
        return "";
    }

    /**
     * Lower-case hex, two digits a byte: {0x0f, 0xa0} gives "0fa0".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * SHA-256 of the text's UTF-8 bytes.
     */
    public static byte[] getHash(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces each placeholder of Dory.ENVIRONMENT_VALUE_SOURCES in the text by its path, so
     * "${EXTERNAL_DOWNLOADS}/x" becomes "<external storage>/Download/x".
     */
    public static String replaceEnvString(String text) {
        if (text == null) return null;
        Map<String, String> targets = Dory.ENVIRONMENT_VALUE_TARGETS();
        for (String source : Dory.ENVIRONMENT_VALUE_SOURCES) {
            if (targets.containsKey(source)) {
                text = text.replace(source, targets.get(source));
            }
        }
        return text;
    }
}
