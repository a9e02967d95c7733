/*
 * Keeps at most one horizontal progress dialog in a static field: showProgress closes any dialog
 * already open before it shows a new one, updateProgress moves the bar of the open dialog, and
 * hideLoading closes it.
 */
package com.lannoria.platform.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 同一时间只显示一个进度框
 */
public class DialogHelper {

	private static ProgressDialog sProgress;

	public static void showProgress(Context context, String message) {
		hideLoading();
		sProgress = new ProgressDialog(context);
		sProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The max is 100, so updateProgress takes a percent from 0 to 100; the dialog can't be
		// cancelled, so it stays up until hideLoading runs.
		sProgress.setMax(100);
		sProgress.setMessage(message);
		sProgress.setCancelable(false);
		sProgress.show();
	}

	public static void updateProgress(int percent) {
		if (sProgress != null) {
			sProgress.setProgress(percent);
		}
	}

	public static void hideLoading() {
		if (sProgress != null) {
			sProgress.dismiss();
			sProgress = null;
		}
	}
}
