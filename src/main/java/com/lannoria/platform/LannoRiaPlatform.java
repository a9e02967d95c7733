/*
 * Bridges the native game layer to a third-party SDK through one lazily created singleton.
 * Requests arrive through sendMessage and are posted to ZenHandler, which runs login, logout, pay,
 * toasts, web views and the update flow on the handler's thread. Login and pay results go back to
 * native code through LannoRiaPlatformJNI callbacks, but only while debugCPP is true. setContext
 * and setHandler must be called, and then init, before any message that touches the SDK or the
 * helper is handled. The update path runs from sendCheckNewUpdate to a ZEN_UPDATE message, then a
 * download whose progress comes back as messages, and ends in updateFinish.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.DialogHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.platform.update.FileDownload;
import com.lannoria.platform.update.GameUpdate;
import com.lannoria.platform.update.UpdateHelper;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class LannoRiaPlatform {

	static final String TAG = "ZenPlatform";

	private static LannoRiaPlatform sInstance = null;
	/**
	 * When false, login and pay results are only logged and never reach the native callbacks.
	 */
	private boolean debugCPP = true;
	private Context context;
	private ThirdPartySdk thirdPartySdk;
	private ZenHandler handler;
	private ZenHelper helper;
	private GameUpdate mGameUpdate;

	public void setDebugCPP(boolean debugCPP) {
		this.debugCPP = debugCPP;
	}

	/**
	 * Synchronized lazy creation, so the static JNI entry points all share this one instance.
	 */
	public synchronized static LannoRiaPlatform getInstance() {
		if (sInstance == null) {
			sInstance = new LannoRiaPlatform();
		}
		return sInstance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setHandler(ZenHandler handler) {
		this.handler = handler;
	}

	public ZenHandler getHandler() {
		return handler;
	}

	/**
	 * The no-arg Handler constructor binds to the Looper of the creating thread, so this must be
	 * built on a thread that has one, normally the UI thread.
	 */
	public class ZenHandler extends Handler {

		public ZenHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes come from ZenHelper, and the type of obj depends on the case; codes with no
			// case are silently ignored.
			switch (msg.what) {
			case ZenHelper.ZEN_SHOW_WEBVIEW:
				helper.showWebView((String) msg.obj);
				break;
			case ZenHelper.ZEN_SET_CLIPBOARD:
				helper.setClipboard((String) msg.obj);
				break;
			case ZenHelper.ZEN_SHOW_TOAST:
				BaseHelper.showToast((String) msg.obj,context);
				break;
			case ZenHelper.ZEN_EXIT_GAME:
				thirdPartySdk.exit();
				break;
			// arg1 is the whole percentage from 0 to 100 computed in onPercentage.
			case ZenHelper.ZEN_DOWNLOAD_PERCENTAGE:
				DialogHelper.updateProgress(msg.arg1);
				break;
			case ZenHelper.ZEN_DOWNLOAD_COMPLETE:
				updateFinish();
				break;
			case ZenHelper.ZEN_DOWNLOAD_FAILD:
				DialogHelper.hideLoading();
				BaseHelper.showToast("\u93c7\u5b58\u67ca\u93c2\u56e6\u6b22\u6d93\u5b2d\u6d47\u6fb6\u8fab\u89e6",context);
				break;
			case ZenHelper.ZEN_LOGIN:
				login((Boolean) msg.obj);
				break;
			case ZenHelper.ZEN_LOGOUT:
				logout((Boolean) msg.obj);
				break;
			case ZenHelper.ZEN_PAY:
				pay((String) msg.obj);
				break;
			// arg1 carries the server's ret value: 2 forces the update and 1 makes it optional, so
			// ret=1 gives isForceUpdate=false.
			case ZenHelper.ZEN_UPDATE:
				boolean isForceUpdate = false;
				if (msg.arg1 == 2) {
					isForceUpdate = true;
				}
				// Devices above FROYO (API 8) use UpdateHelper; older ones fall back to the
				// GameUpdate download in update().
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					UpdateHelper.update2rd((String) msg.obj, isForceUpdate,
							context);
				} else {
					update((String) msg.obj, isForceUpdate);
				}
				break;
			}
		}
	}

	/**
	 * Creates both objects the handler uses, so this must run before login, pay or exit messages
	 * arrive; context must already be set.
	 */
	public void init(String appId, RequestListener requestListener) {
		thirdPartySdk = new ThirdPartySdk();
		thirdPartySdk.init(context, requestListener, appId);
		helper = new ZenHelper(context);
	}

	/**
	 * On failure native code gets ZEN_FAILED_CODE with a JSON object holding errorCode and
	 * errorMsg; on success it gets ZEN_SUCCEED_CODE with the SDK's string unchanged.
	 */
	public void login(boolean isAuto) {
		thirdPartySdk.login(isAuto, new RequestListener() {

			@Override
			public void onError(ZenException e) {
				JSONObject json = new JSONObject();
				try {
					json.put(ZenDefine.ERROR_CODE, e.getErrorCode());
					json.put(ZenDefine.ERROR_MSG, e.getErrorMessage());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (debugCPP) {
					LannoRiaPlatformJNI.onLoginBack(ZEN_FAILED_CODE,
							json.toString());
				}
				BaseHelper.log("ZenPlatform.login", e.toString());
			}

			@Override
			public void onComplete(String values) {
				if (debugCPP) {
					LannoRiaPlatformJNI.onLoginBack(ZEN_SUCCEED_CODE, values);
				}
				BaseHelper.log("ZenPlatform.login", values);
			}
		});
	}

	public void logout(boolean isHardLogout) {
		thirdPartySdk.logout(isHardLogout, null);
	}

	public void pay(String payInfo) {
		thirdPartySdk.pay(payInfo, new RequestListener() {

			@Override
			public void onError(ZenException e) {
				// Unlike login, a pay failure passes only the error message text, not JSON.
				if (debugCPP) {
					LannoRiaPlatformJNI.onPayBack(ZEN_FAILED_CODE,
							e.getErrorMessage());
				}
				BaseHelper.log("ZenPlatform.pay", e.getErrorMessage());
			}

			@Override
			public void onComplete(String values) {
				if (debugCPP) {
					LannoRiaPlatformJNI.onPayBack(ZEN_SUCCEED_CODE, values);
				}
				BaseHelper.log("ZenPlatform.pay", values);
			}
		});
	}

	/**
	 * Nothing happens here when the SDK reports that it handles updates itself. The download
	 * callbacks only post messages, so dialog work stays on the handler thread.
	 */
	private void update(String url, boolean isForceUpdate) {
		boolean updateByThird = thirdPartySdk.update();
		if (!updateByThird) {
			
			// Kept in a field so updateFinish can read the downloaded file's path.
			mGameUpdate = new GameUpdate();
			
			mGameUpdate.update(context, url, isForceUpdate,
					new FileDownload.IFileDownloadCallback() {

						@Override
						public void setFilePath(String path) {
							mGameUpdate.setFilePath(path);
						}

						@Override
						public void onComplete(int threadId, String fileName,
								String path) {
							sendMessage(
									ZenHelper.ZEN_DOWNLOAD_COMPLETE,
									null);
						}

						@Override
						public void onFaild(int threadId, float downloadRate,
								int errCode) {
							sendMessage(
									ZenHelper.ZEN_DOWNLOAD_FAILD,
									null);
						}

						@Override
						public void onPercentage(int threadId,
								long totalSize, int downloadSize) {
							// Example: 512 of 2048 bytes gives 0.25, which is sent as 25; a
							// totalSize of 0 makes the float division give infinity or NaN rather
							// than throwing.
							float rate = (float) downloadSize / totalSize;
							sendMessage(
									ZenHelper.ZEN_DOWNLOAD_PERCENTAGE,
									null, (int) (rate * 100));
						}
					});
		}
	}

	/**
	 * Hides the progress dialog, opens the package installer on the downloaded APK if a path was
	 * recorded, then finishes the activity and kills the process whether or not a path was
	 * recorded.
	 */
	private void updateFinish() {
		DialogHelper.hideLoading();
		if (mGameUpdate != null) {
			if (mGameUpdate.getFilePath() != null) {
			Intent intent = new Intent();  
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		    intent.setAction(Intent.ACTION_VIEW);  
		    intent.setDataAndType(Uri.fromFile(new File(mGameUpdate.getFilePath())),  
		            "application/vnd.android.package-archive");  
		    context.startActivity(intent); 
			}
		}
		helper.onGameExit();
	}
	
	/**
	 * First argument of onLoginBack and onPayBack.
	 */
	static final int ZEN_FAILED_CODE = 0;
	static final int ZEN_SUCCEED_CODE = 1;
	
	/**
	 * Sends a GET with GameID, nowVer and channelId. Only a JSON reply with ret 1 or 2 and a
	 * non-empty url posts ZEN_UPDATE. A parse failure leaves jsonObject null, so nothing happens,
	 * and request errors are only logged.
	 */
	public void sendCheckNewUpdate(String url, int appId) {
		
		boolean updateByThird = thirdPartySdk.update();
		
		if (updateByThird)
			return;
		
		NetworkParameters params = new NetworkParameters();
		params.add("GameID", appId);
		params.add("nowVer", ThirdPartySdk.versionName);
		params.add("channelId", ThirdPartySdk.channel);
		AsyncZenRunner.request(url, params, "GET", new RequestListener() {

			@Override
			public void onError(ZenException e) {
				BaseHelper.log("ZenPlatform", e.toString());
			}

			@Override
			public void onComplete(String json) {
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonObject != null) {
					int ret = jsonObject.optInt("ret");
					if (ret == 1 || ret == 2) {
						String url = jsonObject.optString("url");
						if (!TextUtils.isEmpty(url)) {
							sendMessage(
									ZenHelper.ZEN_UPDATE, url, ret);
						}
						BaseHelper.log("ZenPlatform", url);
					}
				}
			}
		});
	}

	/**
	 * Dropped silently while no handler is set; a null param sends an empty message, so obj is
	 * null.
	 */
	public void sendMessage(int message, Object param) {
		if (handler != null) {
			if (param != null) {
				Message m = new Message();
				m.what = message;
				m.obj = param;
				handler.sendMessage(m);
			} else {
				handler.sendEmptyMessage(message);
			}
		}
	}

	/**
	 * Always sends a full message, even with a null obj, so arg1 is delivered.
	 */
	public void sendMessage(int message, Object param, int arg) {
		if (handler != null) {
			Message m = new Message();
			m.what = message;
			m.obj = param;
			m.arg1 = arg;
			handler.sendMessage(m);
		}
	}

	/**
	 * Lifecycle calls go to the SDK, so they need init to have run first.
	 */
	public void onStop() {
		thirdPartySdk.onStop();
	}

	public void onResume() {
		thirdPartySdk.onResume();
	}

	public void onDestroy() {
		thirdPartySdk.onDestroy();
	}
}
