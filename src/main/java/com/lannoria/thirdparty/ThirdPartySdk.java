/*
 * Connects the app's platform layer to the FGwan SDK for login, guest play and payment, reporting
 * each result to a RequestListener. init must run first: it derives the channel strings, reads the
 * app ID and key from manifest meta-data and only then creates the FGwan client that login, logout
 * and pay call. Login and pay turn SDK callbacks into a JSON string or a ZenException. The MM
 * channel ID comes from the mmiap.xml resource on the classpath and is cached in a static field
 * shared by all instances.
 */
package com.lannoria.thirdparty;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fgwansdk.FGwan;
import com.fgwansdk.ResultListener;
import com.lannoria.platform.ZenHelper;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.ThirdSdkAdapter;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.update.UpdateHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThirdPartySdk extends ThirdSdkAdapter {

	public static final int APP_PLAT_TYPE = 101;

	protected static final String TAG = "5g";
	private String appID_5gwan;
	private String appKEY_5gwan;
	private static final String CHANNEL_FILE = "mmiap.xml";

	/**
	 * Stays null until init finds both the app ID and the key, so login, logout and pay depend on
	 * a successful init.
	 */
	private FGwan mFgwan = null;

	/**
	 * Set by init and later read by buildParams as the login source.
	 */
	public static String source;

	@Override
	public void init(Context context, final RequestListener listener, String baseChannel) {
		super.init(context, listener, baseChannel);
		if (!TextUtils.isEmpty(subChannel)) {
			// source is taken before the MM channel ID is appended, so it never includes that ID.
			source = channel + "." + subChannel;
		} else {
			source = channel;
		}

		// Calling loadChannelID first fills mmChannelID, and the isEmpty check short-circuits, so
		// equals is never reached on null; for example, channel "a", subChannel "b" and ID "123"
		// give subChannel "b.123".
		if (!TextUtils.isEmpty(ThirdPartySdk.loadChannelID(mContext)) && (!mmChannelID.equals("0000000000"))) {
			// 有"通道号"的时候才拼接
			subChannel = TextUtils.isEmpty(subChannel) ? mmChannelID : subChannel + "." + mmChannelID;
			Log.e(TAG, "subChannel = " + subChannel);
		}

		if (loadConfig()) {
			mFgwan = new FGwan(context, appID_5gwan, appKEY_5gwan);
			// Continuing that example, channel becomes "a.b.123"; this happens only when the
			// config loads.
			if (!TextUtils.isEmpty(subChannel)) {
				channel = channel + "." + subChannel;
			}
			listener.onComplete(null);
		} else {
			listener.onError(new ZenException("未配置APPID, APPKEY"));
		}
	}

	@Override
	public void login(final boolean isGuest, final RequestListener onLoginListener) {
		// Guests go through play and registered users through login. Only a failed guest login
		// also shows a toast and exits the game.
		if (isGuest) {
			mFgwan.play(new ResultListener() {

				@Override
				public void onFinish(Bundle bundle) {
					JSONObject jsonObject = onLoginFinish(bundle, isGuest);
					onLoginListener.onComplete(jsonObject.toString());

				}

				@Override
				public void onFailture(int errorCode, String message) {
					ZenException error = new ZenException(errorCode, message);
					onLoginListener.onError(error);
					BaseHelper.showToast("非常抱歉, 登录失败", mContext);
					exit();
				}
			});
		} else {
			mFgwan.login(new ResultListener() {

				@Override
				public void onFailture(int errorCode, String message) {
					ZenException error = new ZenException(errorCode, message);
					onLoginListener.onError(error);
				}

				@Override
				public void onFinish(Bundle bundle) {
					JSONObject jsonObject = onLoginFinish(bundle, isGuest);
					onLoginListener.onComplete(jsonObject.toString());
				}
			});
		}
	}

	/**
	 * A JSONException is only printed, so the caller may get a partly filled object.
	 */
	protected JSONObject onLoginFinish(Bundle bundle, boolean isGuest) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("platType", APP_PLAT_TYPE);
			jsonObject.put("isGuest", isGuest);
			jsonObject.put("uin", bundle.getString("userid"));
			jsonObject.put("username", Build.MODEL);
			jsonObject.put("login_note", buildParams(bundle, isGuest));
			jsonObject.put("note", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	private String buildParams(Bundle bundle, boolean isGuest) {
		StringBuffer sb = new StringBuffer();
		sb.append("source=").append(source);
		sb.append("&token=").append(bundle.getString("token"));
		sb.append("&sign=").append(bundle.getString("sign"));
		sb.append("&username=").append(bundle.getString("username"));
		sb.append("&nickname=").append(Build.MODEL);
		// "1" marks a guest and "2" a registered user.
		sb.append("&guest=").append(isGuest ? "1" : "2");
		sb.append("&channel=").append(channel);
		sb.append("&imei=").append(BaseHelper.getDeviceId(mContext));
		return sb.toString();
	}

	@Override
	public void logout(boolean isHardLogout, RequestListener listener) {
		mFgwan.logout();
	}

	@Override
	public void pay(final String payInfo, final RequestListener listener) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(payInfo);
			if (jsonObject == null) {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Missing keys fall back to 0 through optInt and to NaN through optDouble.
		final int productId = jsonObject.optInt("goodsid");
		final int count = jsonObject.optInt("goodscount");
		final float price = (float) jsonObject.optDouble("price");
		int userId = jsonObject.optInt("userid");

		String note = buildNotes(productId, count, userId);
		BaseHelper.log("note", note);

		String paysn = "S1";
		// The total decides the SDK call. A price of 6.0 with a count of 10 gives 60, which goes
		// to pay. A price of 12.5 with a count of 2 gives 25, which goes to mmPay.
		if (count * price > 50) {
			mFgwan.pay((int) (price * count), note, paysn, new ResultListener() {
				@Override
				public void onFinish(Bundle bundle) {
					listener.onComplete(payInfo);
				}

				@Override
				public void onFailture(int errorCode, String message) {
					ZenException error = new ZenException(errorCode, message);
					listener.onError(error);
				}
			});
		} else {
			mFgwan.mmPay((int) (price * count), note, paysn, new ResultListener() {

				@Override
				public void onFinish(Bundle bundle) {
					listener.onComplete(payInfo);
				}

				@Override
				public void onFailture(int errorCode, String message) {
					ZenException error = new ZenException(errorCode, message);
					listener.onError(error);
				}
			});
		}
	}

	/**
	 * Returns nine comma-separated fields. appId and channel each appear twice.
	 */
	private String buildNotes(int productId, int count, int userId) {
		StringBuffer sb = new StringBuffer();
		sb.append(productId).append(',');
		sb.append(userId).append(',');
		sb.append("S0").append(',');
		sb.append(appId).append(',');
		sb.append(appId).append(',');
		sb.append(channel).append(',');
		sb.append(count).append(',');
		sb.append(channel).append(',');
		sb.append(BaseHelper.getDeviceId(mContext));
		return sb.toString();
	}

	@Override
	public boolean update() {
		return false;
	}

	@Override
	public void exit() {
		new ZenHelper(mContext).onGameExitWithDelay();
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		UpdateHelper.getInstance().unRegisterReceiver();
	}

	/**
	 * Any exception is caught, including a missing metaData bundle, and makes this return false.
	 * Both keys must be present for it to return true.
	 */
	private boolean loadConfig() {
		boolean result = false;
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			appID_5gwan = appInfo.metaData.getString("appid");
			appKEY_5gwan = appInfo.metaData.getString("appkey");
			result = appID_5gwan != null && appKEY_5gwan != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Cache for loadChannelID. A null result is not cached, so the resource is read and parsed
	 * again on the next call.
	 */
	private static String mmChannelID;

	public static String loadChannelID(Context context) {
		if (mmChannelID != null) {
			return mmChannelID;
		}
		String channelStr = getResFileContent(CHANNEL_FILE, context);
		if (TextUtils.isEmpty(channelStr)) {
			mmChannelID =  null;
			return null;
		}
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			byte[] data = channelStr.getBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			parser.setInput(bais, "utf-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// If several channel tags exist, the last one read wins.
					if ("channel".equals(name)) {
						mmChannelID = parser.nextText();
						Log.e(TAG, "mmChannelID = " + mmChannelID);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			mmChannelID = null;
		} catch (IOException e) {
			mmChannelID = null;
		}

		return mmChannelID;

	}

	public static String getResFileContent(String resFileName, Context context) {
		String content = null;
		// Looks up the file through the class loader of the context's class. A missing resource
		// returns null.
		InputStream in = context.getClass().getClassLoader().getResourceAsStream(resFileName);
		if (in != null) {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			try {
				// Reading stops as soon as ready() reports no buffered input. Lines are joined
				// without separators.
				while (reader.ready()) {
					String line = reader.readLine();
					sb.append(line);
				}
				reader.close();
				content = sb.toString();

			} catch (IOException e) {
				// A read error returns null, not the partial content.
				return null; // 出错，返回null

			}
		}
		return content;
	}

}
