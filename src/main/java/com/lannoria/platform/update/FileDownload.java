/*
 * Thread that streams one URL into a file and reports through IFileDownloadCallback, with every
 * callback running on the download thread. run first announces the target path. It then either
 * fails with the HTTP status, or writes 8 KB chunks, reports the running byte count after each one
 * and ends with onComplete.
 */
package com.lannoria.platform.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在子线程中下载一个文件
 */
public class FileDownload extends Thread {

	public interface IFileDownloadCallback {
		public void setFilePath(String path);

		public void onComplete(int threadId, String fileName, String path);

		public void onFaild(int threadId, float downloadRate, int errCode);

		public void onPercentage(int threadId, long totalSize, int downloadSize);
	}

	/**
	 * Negative, so it can't be mistaken for the HTTP status that onFaild gets in the other failure
	 * case.
	 */
	public static final int ERROR_IO = -1;

	private final String url;
	private final File file;
	private final IFileDownloadCallback callback;

	public FileDownload(String url, File file, IFileDownloadCallback callback) {
		this.url = url;
		this.file = file;
		this.callback = callback;
	}

	@Override
	public void run() {
		int threadId = (int) getId();
		long totalSize = 0;
		int downloadSize = 0;
		callback.setFilePath(file.getPath());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				callback.onFaild(threadId, 0, code);
				return;
			}
			// getContentLength gives -1 when the server sends no length, and onPercentage passes
			// that value on unchanged.
			totalSize = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				downloadSize += len;
				callback.onPercentage(threadId, totalSize, downloadSize);
			}
			out.close();
			in.close();
			callback.onComplete(threadId, file.getName(), file.getPath());
		} catch (IOException e) {
			// The rate is the fraction already written, e.g. 4096 of 8192 bytes gives 0.5; when
			// the length is unknown it is 0.
			callback.onFaild(threadId, totalSize > 0 ? (float) downloadSize / totalSize : 0, ERROR_IO);
		}
	}
}
