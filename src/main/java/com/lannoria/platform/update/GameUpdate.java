/*
 * Update path in which the app downloads the APK itself: once the user accepts the question from
 * UpdateHelper.askUpdate, it opens the progress dialog and starts a FileDownload to <package
 * name>.apk in external storage.
 */
package com.lannoria.platform.update;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.lannoria.platform.common.DialogHelper;

import java.io.File;

/**
 * 自己下载新版本, 用于没有DownloadManager的系统
 */
public class GameUpdate {

	private String filePath;

	public void update(final Context context, final String url, boolean isForceUpdate,
			final FileDownload.IFileDownloadCallback callback) {
		UpdateHelper.askUpdate(context, isForceUpdate, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing here closes this non-cancelable dialog, so the callback has to call
				// DialogHelper.hideLoading.
				DialogHelper.showProgress(context, "正在下载新版本...");
				File file = new File(Environment.getExternalStorageDirectory(),
						context.getPackageName() + ".apk");
				new FileDownload(url, file, callback).start();
			}
		});
	}

	/**
	 * update never sets filePath; the field holds only what a caller stores.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
