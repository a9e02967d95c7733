/*
 * Static entry points for native game code, plus the native callbacks that Java invokes. login,
 * logout and pay only post messages to the platform's handler, so they return at once, and their
 * results come back later through onLoginBack and onPayBack. action instead runs on the caller's
 * thread and returns a string for query types. Any type it doesn't handle is forwarded as a
 * handler message.
 */
package com.lannoria.platform;

import android.content.Context;
import android.os.Build;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.text.DateFormat;
import java.util.Date;

public class LannoRiaPlatformJNI {

	/**
	 * result is 0 for failure and 1 for success, as LannoRiaPlatform passes them.
	 */
	public static native void onLoginBack(int result, String param);

	public static native void onPayBack(int result, String param);

	public static native void onEvent(int type, String param);

	/**
	 * 请求登录
	 * 
	 * @param isAuto
	 *            是否自动登录
	 */
	public static void login(boolean isAuto) {
		LannoRiaPlatform.getInstance().sendMessage(ZenHelper.ZEN_LOGIN, isAuto);
	}

	/**
	 * 请求登出
	 * 
	 * @param isHardLogout
	 *            是否取消自动登录
	 */
	public static void logout(boolean isHardLogout) {
		LannoRiaPlatform.getInstance().sendMessage(ZenHelper.ZEN_LOGOUT,
				isHardLogout);
	}

	/**
	 * 请求充值 充值参数如下： ZenDefine.SUBJECT 例如："200钻石"
	 * ZenDefine.PRICE 充值的金额 ZenDefine.PRODUCT_ID 计费点ID
	 * 
	 * ZenDefine.AMOUNT 购买数量 ZenDefine.EXTRA 附加参数
	 * 
	 * 
	 * @param payInfo
	 *            充值参数
	 */
	public static void pay(String payInfo) {
		LannoRiaPlatform.getInstance().sendMessage(ZenHelper.ZEN_PAY, payInfo);
	}

	/**
	 * 检测 是否存在新版本
	 * 
	 * @param url
	 *            更新地址
	 * @param appId
	 *            游戏Id
	 */
	public static void update(String url, int appId) {
		LannoRiaPlatform.getInstance().sendCheckNewUpdate(url, appId);
	}

	/**
	 * Returns "" when no context is set and for the types that only perform an action.
	 * ZEN_CONNECTED_STATUS returns "connected" or "". The default case reuses type as a handler
	 * code: action(4, "hi") posts ZEN_SHOW_TOAST, shows "hi" on the handler thread and returns "".
	 */
	public static String action(int type, String param) {
		String result = "";
		Context context = LannoRiaPlatform.getInstance().getContext();
		if (context != null) {
			// A fresh helper per call, bound to the platform's current context.
			ZenHelper helper = new ZenHelper(context);
			switch (type) {
			case ZenHelper.ZEN_VIBRATE:
				helper.vibrate();
				break;
			case ZenHelper.ZEN_GET_DATE:
				result = DateFormat.getDateInstance().format(new Date());
				break;
			case ZenHelper.ZEN_GET_TIME:
				result = DateFormat.getTimeInstance().format(new Date());
				break;
			case ZenHelper.ZEN_GET_VERSIONNAME:
				result = ThirdPartySdk.versionName;
				break;
			case ZenHelper.ZEN_GET_IMEI:
				result = BaseHelper.getDeviceId(context);
				break;
			case ZenHelper.ZEN_GET_CHANNELID:
				result = ThirdPartySdk.channel;
				break;
			case ZenHelper.ZEN_QUERY_PHONE_TYPE:
				result = Build.MODEL;
				break;
			case ZenHelper.ZEN_CONNECTED_STATUS:
				if (BaseHelper.isConnected(context)) {
					result = "connected";
				}
				break;
			case ZenHelper.ZEN_GOTO_BROWSERS:
				BaseHelper.gotoBrowsers(param, context);
				break;
			case ZenHelper.ZEN_CHECK_UPDATE:
				// Parses ThirdPartySdk.appId, and any exception, such as a non-numeric id, is only
				// logged, so no update check runs.
				try {
					LannoRiaPlatform.getInstance().sendCheckNewUpdate(param,
							Integer.parseInt(ThirdPartySdk.appId));
				} catch (Exception ex) {
					BaseHelper.log("action", "\u7459\uff46\u703d\u6434\u65c2\u6564Id\u9351\u6d2a\u654a");
				}
				break;
			default:
				LannoRiaPlatform.getInstance().sendMessage(type, param);
				break;
			}
		}
		return result;
	}
}
