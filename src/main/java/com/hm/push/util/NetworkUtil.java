/*
 * Collects device network details (IPv4 address, MAC, Wi-Fi MAC and DNS servers) from interface
 * enumeration, a sysfs file, getprop and Android system services, and checks connectivity. Four
 * static fields cache results for the life of the process, so later calls return the stored string
 * even after the network changes. getClientIp picks between the interface scan and the Wi-Fi
 * manager by the active network type.
 */
package com.hm.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetworkUtil {

    private static String cachedMac;
    private static String cachedIp;
    private static String cachedWifiMac;
    private static String cachedDns;

    public static String getLocalIpAddress() {
        // Every interface and address is visited and cachedIp is overwritten each time, so the
        // last non-loopback IPv4 address wins. If none exists the result stays null and the next
        // call scans again, while an exception caches 0.0.0.0.
        if (cachedIp != null)
            return cachedIp;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        cachedIp = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("networkutil", "WifiPreference IpAddress",
                    e);
            cachedIp = "0.0.0.0";
        }
        return cachedIp;
    }

    public static String getMacAddress(Context ctx) {
        if (cachedMac != null)
            return cachedMac;
        String mac;
        try {
            // The file holds an address such as aa:bb:cc:dd:ee:ff plus a newline; taking 17
            // characters drops the newline and removing the colons gives AABBCCDDEEFF. Only the
            // Wi-Fi fallback is stored in cachedMac, so a successful file read repeats on every
            // call.
            mac = readFile("/sys/class/net/eth0/address").toUpperCase()
                    .substring(0, 17).replace(":", "");
        } catch (IOException e) {
            cachedMac = getWifiMac(ctx);
            return cachedMac;
        }
        return mac;
    }

    public static String readFile(String fileName) throws IOException {
        StringBuffer sb = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            sb.append(String.valueOf(buf, 0, numRead));
        }
        reader.close();
        return sb.toString();
    }

    public static String getDns() {
        if (cachedDns != null)
            return cachedDns;
        try {
            // Starting from an empty string means a failure caches an empty or partial list. The
            // comma is added only after something was appended, so output from net.dns1 and
            // net.dns2 comes out as first,second.
            cachedDns = "";
            for (int i = 1; i <= 2; i++) {
                Process p = Runtime.getRuntime().exec("getprop net.dns" + i);
                InputStream in = p.getInputStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = r.readLine()) != null) {
                    if (!TextUtils.isEmpty(cachedDns)) {
                        cachedDns += ",";
                    }
                    cachedDns += line;
                }
                p.destroy();
            }
        } catch (Exception e) {
            Logger.error("util", "get dns error", e);
        }
        return cachedDns;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    public static String getWifiMac(Context context) {
        if (cachedWifiMac != null)
            return cachedWifiMac;
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager
                    .getConnectionInfo();
            // A null WifiManager leaves wifiInfo null, and the resulting NullPointerException is
            // caught below, caching an empty string.
            cachedWifiMac = wifiInfo.getMacAddress();
            if (cachedWifiMac == null)
                cachedWifiMac = "";
        } catch (Exception e) {
            cachedWifiMac = "";
        }

        // All-zero placeholder forms become an empty string and any other value loses its colons;
        // this runs only on the first call, so the cached value is already normalized.
        if (cachedWifiMac.equals("00:00:00:00:00:00")
                || cachedWifiMac.equals("0:0:0:0")
                || cachedWifiMac.equals("00.00.00.00.00.00")
                || cachedWifiMac.equals("0.0.0.0")
                || cachedWifiMac.equals("000000000000")) {
            cachedWifiMac = "";
        } else {
            cachedWifiMac = cachedWifiMac.replace(":", "");
        }
        return cachedWifiMac;
    }

    public static String getClientIp(Context ctx) {
        // Only Ethernet and Wi-Fi get a real lookup; no active network, or any other type, returns
        // 0.0.0.0.
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return getLocalIpAddress();
                case ConnectivityManager.TYPE_WIFI:
                    return getWifiIp(ctx);
            }
        }
        return "0.0.0.0";
    }

    public static String getWifiIp(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int addr = manager.getConnectionInfo().getIpAddress();
        // The address is packed little-endian into an int
        byte[] ip = {(byte) (addr & 0xFF), (byte) ((addr >> 8) & 0xFF), (byte) ((addr >> 16) & 0xFF), (byte) (addr >> 24 & 0xFF)};
        // With addr 0x0101A8C0 the bytes are C0, A8, 01, 01, so getHostAddress gives 192.168.1.1.
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address.getHostAddress();
    }
}
