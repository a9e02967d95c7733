/*
 * Update path through the system DownloadManager. askUpdate shows the update question; when it is
 * accepted, update2rd makes the singleton enqueue the APK, and a broadcast receiver starts the
 * package installer when that download completes. Only one receiver is kept: download unregisters
 * the previous one, and the last one stays registered until unRegisterReceiver runs.
 */
package com.lannoria.platform.update;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * 用系统的DownloadManager下载新版本, 下载完成后打开安装
 */
public class UpdateHelper {

	static final String APK_TYPE = "application/vnd.android.package-archive";

	private static UpdateHelper sInstance = null;
	/**
	 * The context the receiver was registered on, kept so that unregistering uses the same one.
	 */
	private Context mContext;
	private BroadcastReceiver mReceiver;

	public synchronized static UpdateHelper getInstance() {
		if (sInstance == null) {
			sInstance = new UpdateHelper();
		}
		return sInstance;
	}

	/**
	 * 询问是否更新, 强制更新时没有"以后再说"且不能取消
	 */
	static void askUpdate(Context context, boolean isForceUpdate, DialogInterface.OnClickListener onUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("发现新版本");
		builder.setMessage(isForceUpdate ? "必须更新到新版本才能继续游戏" : "是否现在更新?");
		builder.setPositiveButton("立即更新", onUpdate);
		// With no negative button and no cancel, the only way out of a forced dialog is to update;
		// the optional button has a null listener, so it just dismisses the dialog.
		if (!isForceUpdate) {
			builder.setNegativeButton("以后再说", null);
		}
		builder.setCancelable(!isForceUpdate);
		builder.show();
	}

	public static void update2rd(final String url, boolean isForceUpdate, final Context context) {
		askUpdate(context, isForceUpdate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getInstance().download(url, context);
			}
		});
	}

	private void download(String url, Context context) {
		final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setMimeType(APK_TYPE);
		final long downloadId = manager.enqueue(request);
		// Unregisters a receiver from an earlier download before mReceiver is replaced, so that
		// receiver isn't left registered with no reference to it.
		unRegisterReceiver();
		mContext = context;
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Completion broadcasts for other downloads are ignored, and so are broadcasts
				// with no id, which read as -1.
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
					return;
				}
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// DownloadManager gives the URI of the file for this id, and NEW_TASK lets a
				// non-Activity context start the installer.
				install.setDataAndType(manager.getUriForDownloadedFile(downloadId), APK_TYPE);
				context.startActivity(install);
			}
		};
		context.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void unRegisterReceiver() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
