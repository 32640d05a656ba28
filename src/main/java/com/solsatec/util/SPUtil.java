package com.solsatec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The readers' settings in the app's SharedPreferences: the decoding server and the last
 * connected Bluetooth reader. Unset values read as "" and 0.
 */
public class SPUtil {
	private static final String SP_NAME = "solsatec";
	private static final String REMOTE_IP = "remoteIp";
	private static final String REMOTE_PORT = "remotePort";
	private static final String BT_DEVICE = "btDevice";
	private SharedPreferences sp;

	public SPUtil(Context context) {
		// MODE_PRIVATE keeps the file to this app.
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public void putRemoteServer(String ip, int port) {
		// Both values go in one edit, so they are saved together; apply writes to disk in the
		// background.
		sp.edit().putString(REMOTE_IP, ip).putInt(REMOTE_PORT, port).apply();
	}

	public String getRemoteIp() {
		return sp.getString(REMOTE_IP, "");
	}

	public int getRemotePort() {
		return sp.getInt(REMOTE_PORT, 0);
	}

	public void putConnBtDevice(String address) {
		sp.edit().putString(BT_DEVICE, address).apply();
	}

	public String getBtDeviceAddress() {
		return sp.getString(BT_DEVICE, "");
	}
}
