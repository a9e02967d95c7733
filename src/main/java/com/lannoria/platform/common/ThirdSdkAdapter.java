/*
 * Base class for third-party SDK adapters: init stores the context, then reads channel data from a
 * properties resource and the app's versionName, and subclasses supply login, logout, pay, update,
 * exit and the lifecycle hooks. appId, channel and versionName are static, so the last init of any
 * adapter sets them for all adapters.
 */
package com.lannoria.platform.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lannoria.platform.ZenDefine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 第三方SDK的基类: 读取渠道配置和版本号
 */
public abstract class ThirdSdkAdapter {

	protected Context mContext;
	public static String appId;
	public static String channel;
	public static String versionName;
	protected String subChannel;

	public void init(Context context, RequestListener listener, String appId) {
		mContext = context;
		ThirdSdkAdapter.appId = appId;
		Properties properties = new Properties();
		// Looks the resource up through the class loader of the context's class; when the resource
		// is absent the Properties stay empty, so channel and subChannel become null.
		InputStream in = context.getClass().getClassLoader().getResourceAsStream(ZenDefine.CHANNEL_PROPERTIES);
		if (in != null) {
			try {
				properties.load(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		channel = properties.getProperty(ZenDefine.CHANNEL);
		subChannel = properties.getProperty(ZenDefine.SUB_CHANNEL);
		try {
			// If the package lookup fails, versionName keeps its earlier value.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public abstract void login(boolean isGuest, RequestListener listener);

	public abstract void logout(boolean isHardLogout, RequestListener listener);

	public abstract void pay(String payInfo, RequestListener listener);

	public abstract boolean update();

	public abstract void exit();

	public abstract void onResume();

	public abstract void onStop();

	public abstract void onDestroy();
}
