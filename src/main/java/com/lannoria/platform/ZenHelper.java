/*
 * Holds the integer codes that ZenHandler and LannoRiaPlatformJNI.action switch on, plus small
 * device actions bound to one Context: vibration, clipboard text, a web dialog and exiting the
 * game. Codes that action doesn't match fall through to the handler, so one code space serves both
 * paths. Both exit methods cast the context to Activity.
 */
package com.lannoria.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.text.ClipboardManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ZenGame游戏工具类
 * 
 */
public class ZenHelper {

	static final String TAG = "ZenHelper";

	/**
	 * Matched in ZenHandler.handleMessage and LannoRiaPlatformJNI.action.
	 */
	public static final int ZEN_SHOW_TIMEOUT_DIALOG = 1;
	public static final int ZEN_SHOW_WEBVIEW = 2;
	public static final int ZEN_SET_CLIPBOARD = 1;
	public static final int ZEN_VIBRATE = 3;
	public static final int ZEN_SHOW_TOAST = 4;
	public static final int ZEN_COMMUNITY = 5;
	public static final int ZEN_EXIT_GAME = 6;
	public static final int ZEN_GET_DATE = 7;
	public static final int ZEN_GET_TIME = 8;
	public static final int ZEN_GET_VERSIONNAME = 9;
	public static final int ZEN_GET_IMEI = 10;
	public static final int ZEN_GET_CHANNELID = 11;
	public static final int ZEN_GOTO_BROWSERS = 12;
	public static final int ZEN_CONNECTED_STATUS = 13;
	public static final int ZEN_CHECK_UPDATE = 14;
	public static final int ZEN_NOTIFY_PAY = 15;
	public static final int ZEN_QUERY_PHONE_TYPE = 100;
	public static final int ZEN_DOWNLOAD_PERCENTAGE = 1000;
	public static final int ZEN_DOWNLOAD_COMPLETE = 1001;
	public static final int ZEN_DOWNLOAD_FAILD = 1002;
	public static final int ZEN_LOGIN = 1100;
	public static final int ZEN_LOGOUT = 1101;
	public static final int ZEN_PAY = 1102;
	public static final int ZEN_INIT = 1103;
	public static final int ZEN_UPDATE = 1104;

	/**
	 * Its system services are used here, and the exit methods need it to be an Activity or the
	 * cast throws ClassCastException.
	 */
	Context mContext = null;

	public ZenHelper(Context c) {
		this.mContext = c;
	}

	public void vibrate() {
		Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// Vibrates for 500 ms.
			vibrator.vibrate(500);
		}
	}

	public void setClipboard(String text) {
		ClipboardManager clipboardManager = 
				(ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager != null) {
			// Uses the older android.text ClipboardManager, which stores plain text.
			clipboardManager.setText(text);
		}
	}

	public void showWebView(String url) {
		// With no cancel listener, cancelling only shows the result toast.
		ZenWebDialog dialog = new ZenWebDialog(mContext, url, null);
		dialog.show();
	}

	/**
	 * 退出游戏，立刻结束进程
	 */
	public void onGameExit() {
		((Activity) mContext).finish();
		// Kills the process right after asking the activity to finish, without waiting for its
		// teardown.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 退出游戏，延迟3秒结束进程
	 */
	public void onGameExitWithDelay() {
		((Activity) mContext).finish();
		// A Timer thread kills the process 3000 ms later, giving finish() time to run first.
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		timer.schedule(task, 3000L);
	}
}
