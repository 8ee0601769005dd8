package com.vega.netutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Network state as the synchronisation screen needs it: the type of the active network and the
 * phone's address on the Wi-Fi network.
 */
public class NetInfo {

	private Context context;

	public NetInfo(Context context)
	{
		this.context = context;
	}

	/**
	 * "WIFI" when the active network is Wi-Fi, its type name otherwise, "NONE" without any network.
	 */
	public String getCurrentNetworkType()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		
		if (info == null)
		{
			return "NONE";
		}
		// The type decides for Wi-Fi: a NetworkInfo made without its type name has none
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return "WIFI";
		}
		return (info.getTypeName() == null) ? "NONE" : info.getTypeName();
	}

	/**
	 * Dotted IPv4 address of the Wi-Fi interface. WifiInfo gives it as an int whose lowest byte is
	 * the first part of the address.
	 */
	public String getLocalIpAddress(Context ctx)
	{
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}
}
