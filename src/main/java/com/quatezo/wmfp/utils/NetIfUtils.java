/*
 * Looks up this device's network identity: its MAC address, its IPv4 address and a display name
 * for the current connection. MAC lookups walk java.net.NetworkInterface. getIP combines the
 * active network type from ConnectivityManager with that interface walk. getNetWorkName falls back
 * to hotspot details read through reflection on WifiManager members. Caught failures are logged or
 * printed and replaced by a fallback value, null, an empty string or a label.
 */
package com.quatezo.wmfp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class NetIfUtils {

	private static final String TAG = "NetIfUtils";


	/**
	 * Returns the raw hardware address of the interface named wlan0, matched without regard to
	 * case. If that interface is absent, has no address, or enumeration throws, a fixed six-byte
	 * placeholder is returned, so the result is never null.
	 */
	public static byte[] getLocalMacAddress() {

		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {

				if (intf.getName().equalsIgnoreCase("wlan0")) {

					byte[] macBytes = intf.getHardwareAddress();

					if (macBytes==null)

						continue;

					return macBytes;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[] {0x1, 0x2, 0x3, 0x4, 0x5, 0x6};
	}


	public static String getLocalMacAddr() {
		return getLocalMacAddr(null);
	}


	/**
	 * 只获取网络接口名称前缀为ifNamePrefix的物理网卡的mac地址。
	 * 如果ifNamePrefix为null或空，则只查询eth和wlan
	 * */
	public static String getLocalMacAddr(String ifNamePrefix) {
		try
		{
			final boolean useSpecifiedName;

			// A null or blank prefix switches to matching names that start with eth or wlan.
			// Otherwise the trimmed, lower-cased prefix is matched against lower-cased interface
			// names.
			if ( ifNamePrefix == null
					|| (ifNamePrefix = ifNamePrefix.trim()).isEmpty() )
			{
				useSpecifiedName = false;
			}

			else
			{
				useSpecifiedName = true;
				ifNamePrefix = ifNamePrefix.toLowerCase();
			}

			Enumeration<NetworkInterface> netInterfaces=NetworkInterface.getNetworkInterfaces();

			while (netInterfaces.hasMoreElements())
			{
				final NetworkInterface ni = netInterfaces.nextElement();

				// Interfaces that are down or loopback are skipped, so a disconnected wlan0 gives
				// no address.
				if (ni != null
						&& ni.isUp()
						&& !ni.isLoopback())
				{
					final String name = ni.getName();

					// 网络接口名称为null则跳过
					if (name != null && !name.isEmpty()) {
						final String namelc = name.toLowerCase();

						// 只从网络接口名称前缀和预期的相匹配的网卡获取MAC地址
						if ((useSpecifiedName && namelc.startsWith(ifNamePrefix))
								|| (!useSpecifiedName && (namelc.startsWith("eth")
								|| namelc.startsWith("wlan")
							) ))
						{
							// The first matching interface that is up and has a six-byte address
							// wins, so enumeration order decides between, say, eth0 and wlan0.
							final byte[] mac = ni.getHardwareAddress();

							// 物理MAC地址, 单位：字节，数量：6个字节
							if (mac != null && mac.length == 6)
							{
								// 将每个字节转成16进制格式，共12个16进制字符，
								// 不足两个字符的在前面填0，以冒号分隔
								try
								{
									// %02X formats each byte as unsigned, so bytes 0x00, 0x1A and
									// -1 print as 00, 1A and FF, giving text such as
									// 00:1A:2B:3C:4D:FF.
									return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
											mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]
									);
								}

								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}

			// 获取MAC地址失败
			Log.e(TAG, "getLocalMacAddr(), get ip failed! ifNamePrefix="+ifNamePrefix);

		}
		catch(Exception e){
			Log.e(TAG, "getLocalMacAddr(), meet exception! e="+e.getMessage());
		}
		return null;
	}

	/**
	 * 获取IP地址
	 *
	 * @param context context
	 * @return String
	 */
	public static String getIP(Context context) {
		String strIP = "";
		try {
			boolean isEthernet = false;
			boolean isWifi = false;
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
			// The active network type decides which interface name counts as an immediate match:
			// eth0 for Ethernet and wlan0 for WIFI. Other types set neither flag.
			if (networkInfo != null && networkInfo.isConnected()) {
				String type = networkInfo.getTypeName();
				if (type.equalsIgnoreCase("Ethernet")) {
					isEthernet = true;
				} else if (type.equalsIgnoreCase("WIFI")) {
					isWifi = true;
				}
			}
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			if (null == interfaces) {
				return "";
			}
			while (interfaces.hasMoreElements()) {
				NetworkInterface face = interfaces.nextElement();
				Enumeration<InetAddress> addresses = face.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress()) {
						if (address instanceof Inet4Address) {
							strIP = address.getHostAddress();
							Log.i(TAG, "getIPAddress: " + strIP);
							if (isEthernet) {
								if (face.getDisplayName().equals("eth0")) {
									return strIP;
								}
								break;
							}
							if (isWifi && face.getDisplayName().equals("wlan0")) {
								return strIP;
							}
							// Leaving the address loop here means only the first non-loopback IPv4
							// address of each interface is looked at. Without an eth0 or wlan0
							// match, strIP ends up holding the address from the last interface
							// that had one, or stays empty.
							break;
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.w(TAG, ex);
		}
		return strIP;
	}

	/**
	 * 获取网络名称
	 *
	 * @param context context
	 * @return String
	 */
	public static String getNetWorkName(Context context) {
		String name = "";
		try {
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
			// A connected network gets the wired label unless it is WiFi. WiFi shows the SSID, but
			// an SSID containing "unknown" or "0x" is replaced by the wired label. With no
			// connection, an enabled hotspot's SSID is shown, or else the error label, which is
			// also used for any exception.
			if (networkInfo != null && networkInfo.isConnected()) {
				String type = networkInfo.getTypeName();
				if (type.equalsIgnoreCase("Ethernet")) {
					name = "有线网络";
				} else if (type.equalsIgnoreCase("WIFI")) {
					name = getWifiSSID(context);
					if (name.contains("unknown") || name.contains("0x")) {
						name = "有线网络";
					}
				} else {
					name = "有线网络";
				}
			} else {
				String apName = getAPName(context);
				if (TextUtils.isEmpty(apName)) {
					name = "网络错误";
				} else {
					name = apName;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			name = "网络错误";
		}
		return name;
	}

	/**
	 * 获取热点名称
	 *
	 * @param context context
	 * @return String
	 */
	private static String getAPName(Context context) {
		if (!isWifiApOpen(context)) {
			return "";
		}
		try {
			WifiManager manager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// getWifiApConfiguration is found by reflection on the manager's runtime class. A
			// failed lookup or call, or a null configuration, returns an empty string.
			Method method = manager.getClass().getDeclaredMethod(
					"getWifiApConfiguration");
			WifiConfiguration configuration = (WifiConfiguration) method
					.invoke(manager);
			return configuration.SSID;
		} catch (Exception e) {
			Log.w(TAG, e);
			return "";
		}
	}

	/**
	 * 获得热点状态
	 *
	 * @param context context
	 * @return boolean
	 */
	public static boolean isWifiApOpen(Context context) {
		try {
			WifiManager manager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Reads both the hotspot state and the enabled constant by reflection and compares
			// them. If either member cannot be found or read, the hotspot is reported as closed.
			Method method = manager.getClass().getDeclaredMethod(
					"getWifiApState");
			int state = (Integer) method.invoke(manager);
			Field field = manager.getClass().getDeclaredField(
					"WIFI_AP_STATE_ENABLED");
			int value = (Integer) field.get(manager);
			return state == value;
		} catch (Exception e) {
			Log.w(TAG, e);
			return false;
		}
	}

	/**
	 * 获取wifi SSID
	 *
	 * @param ctx context
	 * @return String
	 */
	private static String getWifiSSID(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Strips the quotes around the SSID, so "Office" in quotes becomes Office. An empty SSID
		// returns null.
		if (!TextUtils.isEmpty(wifiInfo.getSSID())) {
			String ssid = wifiInfo.getSSID();
			if (ssid.contains("\"")) {
				ssid = ssid.replace("\"", "");
			}
			return ssid;
		}
		return null;
	}
}
