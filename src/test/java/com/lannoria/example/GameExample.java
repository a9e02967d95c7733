/*
 * Robolectric test that plays the game's part: GameActivity sets LannoRiaPlatform up and forwards
 * its lifecycle, then the test calls LannoRiaPlatformJNI the way native code would and prints each
 * answer. Answers meant for native code are read from ShadowLannoRiaPlatformJNI.received, and the
 * test waits for them by idling the main looper.
 */
package com.lannoria.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ShadowLannoRiaPlatformJNI;
import com.lannoria.platform.ZenDefine;
import com.lannoria.platform.ZenHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.updateserver.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the game's part: its Activity sets the platform up, then it calls LannoRiaPlatformJNI as
 * native code would and prints each answer. Run it with: mvn -B -ntp test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/**
	 * Passed to init as a string, and to update after parsing it as an int.
	 */
	public static final String APP_ID = "10086";

	/** What a game's Activity does. */
	public static class GameActivity extends Activity {

		LannoRiaPlatform platform;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			platform = LannoRiaPlatform.getInstance();
			platform.setContext(this);
			// ZenHandler is an inner class of the platform, so it is created through the instance
			// with platform.new.
			platform.setHandler(platform.new ZenHandler());
			// setup() in the test runs onCreate, so init runs once for each Activity built; its
			// answer is only printed.
			platform.init(APP_ID, new RequestListener() {

				@Override
				public void onComplete(String values) {
					System.out.println("init: complete");
				}

				@Override
				public void onError(ZenException e) {
					System.out.println("init: " + e);
				}
			});
		}

		/**
		 * Each lifecycle callback calls super first and then passes the event on to the platform.
		 */
		@Override
		protected void onResume() {
			super.onResume();
			platform.onResume();
		}

		@Override
		protected void onStop() {
			super.onStop();
			platform.onStop();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			platform.onDestroy();
		}
	}

	/** The game's manifest part (the SDK's meta-data, a version, the phone state permission) and a device id. */
	public static void setUpGame(Bundle metaData) {
		// Prepares what init reads: versionName 1.0 in the package info, the given meta-data (the
		// tests also pass null), the phone state permission and a fixed device id.
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = "1.0";
		info.applicationInfo.metaData = metaData;
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
	}

	public static Bundle sdkMetaData() {
		// initWithoutSdkIdsFails shows that init fails when the bundle is null or has no appkey.
		Bundle metaData = new Bundle();
		metaData.putString("appid", "5g-app");
		metaData.putString("appkey", "5g-key");
		return metaData;
	}

	/** Runs the main looper until done says so, as the game's UI thread would. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds of about 10 ms each, roughly five seconds. The sleep gives
		// worker threads time to post their results, and the method returns quietly when time runs
		// out, so callers check the result afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void playsTheGamesPart() throws Exception {
		setUpGame(sdkMetaData());
		// setup() takes the Activity through create, start and resume, so the platform is
		// initialised before any JNI call.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();

		LannoRiaPlatformJNI.login(true);
		LannoRiaPlatformJNI.login(false);
		JSONObject payInfo = new JSONObject();
		payInfo.put(ZenDefine.SUBJECT, "200钻石");
		payInfo.put(ZenDefine.PRICE, 6);
		payInfo.put(ZenDefine.PRODUCT_ID, 3);
		payInfo.put(ZenDefine.AMOUNT, 1);
		payInfo.put(ZenDefine.USER_ID, 1234);
		LannoRiaPlatformJNI.pay(payInfo.toString());
		// Guest login, account login and pay each give one answer to native code, so three answers
		// means all of them have arrived.
		idleUntil(() -> ShadowLannoRiaPlatformJNI.received.size() >= 3);

		// queries and names are parallel arrays; action answers each query directly, with no
		// parameter.
		int[] queries = { ZenHelper.ZEN_GET_DATE, ZenHelper.ZEN_GET_TIME, ZenHelper.ZEN_GET_VERSIONNAME,
				ZenHelper.ZEN_GET_IMEI, ZenHelper.ZEN_GET_CHANNELID, ZenHelper.ZEN_QUERY_PHONE_TYPE,
				ZenHelper.ZEN_CONNECTED_STATUS };
		String[] names = { "date", "time", "version name", "device id", "channel id", "phone type",
				"connected status" };
		for (int i = 0; i < queries.length; i++) {
			System.out.println("action " + names[i] + ": " + LannoRiaPlatformJNI.action(queries[i], null));
		}

		File apk = File.createTempFile("game", ".apk");
		// A 4096-byte file of zeros is enough for the server to serve as the APK.
		Files.write(apk.toPath(), new byte[4096]);
		UpdateServer server = new UpdateServer(0, "2.0", apk, false);
		// The server reports version 2.0 against the app's 1.0, so the question dialog appears.
		LannoRiaPlatformJNI.update(server.getUrl(UpdateServer.CHECK_PATH), Integer.parseInt(APP_ID));
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("update asks: " + shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work of the click run; at the default SDK level the download goes
		// through DownloadManager, so its first request shows the APK URL.
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager manager = (DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE);
		System.out.println("update downloads: " + shadowOf(shadowOf(manager).getRequest(0)).getUri());
		server.stop();
		// Running pause, stop and destroy forwards onStop and onDestroy to the platform.
		controller.pause().stop().destroy();
	}
}
