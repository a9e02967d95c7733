/*
 * Static helpers, with no state, that each wrap one Android call: a short toast, a debug log line,
 * the telephony device id, the network state, and a browser opened on a URL.
 */
package com.lannoria.platform.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

public class BaseHelper {

	public static void showToast(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null from getActiveNetworkInfo means no network is active and gives false, and so does
		// an active network that is not yet connected.
		return info != null && info.isConnected();
	}

	public static void gotoBrowsers(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a plain application Context, not only an Activity, start the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
