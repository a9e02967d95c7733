/*
 * Robolectric tests, one for each platform job, that drive LannoRiaPlatformJNI as native code
 * would against a GameActivity freshly set up by GameTestCase. Results are read as native answers
 * through answer(n), SDK log lines, shadowed system services and dialogs. Update tests run a local
 * UpdateServer and change SDK_INT to pick the update path; GameTestCase restores SDK_INT after
 * each test.
 */
package com.lannoria.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fgwansdk.FGwan;
import com.lannoria.example.GameExample;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test a job, as the game runs it. */
public class LannoRiaPlatformTest extends GameTestCase {

	/**
	 * Small APK body; the test compares the bytes of the installed file with it.
	 */
	static final byte[] APK = { 'P', 'K', 3, 4, 42 };

	/**
	 * A one-element array so the anonymous listener can store its answer: "complete" or the error
	 * message.
	 */
	private final String[] initAnswer = new String[1];

	private void init(String appId) {
		LannoRiaPlatform.getInstance().init(appId, new RequestListener() {

			@Override
			public void onComplete(String values) {
				initAnswer[0] = "complete";
			}

			@Override
			public void onError(ZenException e) {
				initAnswer[0] = e.getErrorMessage();
			}
		});
	}

	@Test
	public void initReadsChannelVersionAndSdkIds() {
		// Runs init a second time; the Activity's own init during setup wrote the first SDK log
		// line, so this init's line is at index 1.
		init("10086");
		assertEquals("complete", initAnswer[0]);
		assertEquals("10086", ThirdPartySdk.appId);
		assertEquals("1001.01", ThirdPartySdk.channel);
		assertEquals("1.0", ThirdPartySdk.versionName);
		assertEquals("init appId=5g-app", ShadowLog.getLogsForTag("FGwan").get(1).msg);
	}

	@Test
	public void initWithoutSdkIdsFails() {
		Bundle onlyAppId = new Bundle();
		onlyAppId.putString("appid", "5g-app");
		// setUpGame replaces the meta-data before each init, first with none at all and then with
		// an appid but no appkey; both fail with the same message.
		for (Bundle metaData : new Bundle[] { null, onlyAppId }) {
			GameExample.setUpGame(metaData);
			init("10086");
			assertEquals("未配置APPID, APPKEY", initAnswer[0]);
		}
	}

	@Test
	public void guestAndAccountLoginAnswerTheGame() throws Exception {
		LannoRiaPlatformJNI.login(true);
		LannoRiaPlatformJNI.login(false);
		for (int i = 0; i < 2; i++) {
			// answer(i) waits for the i-th answer, given as method name, result code and
			// parameter; a result of 1 means success.
			Object[] answer = answer(i);
			assertEquals("onLoginBack", answer[0]);
			assertEquals(1, answer[1]);
			JSONObject json = new JSONObject((String) answer[2]);
			assertEquals(101, json.getInt(ZenDefine.PLAT_TYPE));
			assertEquals(i == 0, json.getBoolean(ZenDefine.IS_GUEST));
			assertEquals(Build.MODEL, json.getString(ZenDefine.USER_NAME));
			String uin = json.getString(ZenDefine.UID);
			// The login note is eight fields joined by &, in a fixed order; guest is 1 for a guest
			// login and 2 for an account login, and the username ends with the uid.
			String[] note = json.getString(ZenDefine.LOGIN_NOTE).split("&");
			assertEquals(8, note.length);
			assertEquals("source=1001.01", note[0]);
			assertTrue(note[1].matches("token=.+") && note[2].matches("sign=.+"));
			assertTrue(note[3].startsWith("username=") && note[3].endsWith(uin));
			assertEquals("nickname=" + Build.MODEL, note[4]);
			assertEquals("guest=" + (i == 0 ? "1" : "2"), note[5]);
			assertEquals("channel=1001.01", note[6]);
			assertEquals("imei=860000000000001", note[7]);
		}
	}

	@Test
	public void logoutSignsTheSdkOut() {
		// Idling the main looper lets the logout reach the SDK; its log line comes after the init
		// line from setup.
		LannoRiaPlatformJNI.logout(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("FGwan").get(1).msg.startsWith("logout"));
	}

	@Test
	public void payAnswersUnpaidThenPaid() throws Exception {
		String payInfo = "{\"goodsid\":3,\"goodscount\":2,\"price\":6,\"userid\":1234}";
		LannoRiaPlatformJNI.pay(payInfo);
		// While the SDK's paid flag is false the game gets result 0 and a fixed message; once the
		// flag is set, result 1 comes back with the pay JSON.
		assertArrayEquals(new Object[] { "onPayBack", 0, "unpaid: billing is a stand-in" }, answer(0));
		FGwan.paid = true;
		LannoRiaPlatformJNI.pay(payInfo);
		assertArrayEquals(new Object[] { "onPayBack", 1, payInfo }, answer(1));
	}

	@Test
	public void updateOnOldSystemsDownloadsAndInstalls() throws Exception {
		// SDK level 8 takes the old-system path, where the app downloads the APK itself and then
		// starts the installer.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
		LannoRiaPlatformJNI.update(startServer("2.0", false, APK), 10086);
		acceptUpdate();
		Application app = RuntimeEnvironment.getApplication();
		Intent[] install = new Intent[1];
		// The install intent appears only after the download thread has finished, so the test
		// waits for it.
		GameExample.idleUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file the intent points to must hold exactly the served bytes, and the process is
		// expected to be killed once the installer starts.
		assertArrayEquals(APK, Files.readAllBytes(Paths.get(install[0].getData().getPath())));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void updateOnNewSystemsUsesDownloadManagerUntilDestroy() throws Exception {
		String checkUrl = startServer("2.0", false, APK);
		// The check-update action returns an empty string at once; the question and the download
		// follow asynchronously.
		assertEquals("", LannoRiaPlatformJNI.action(ZenHelper.ZEN_CHECK_UPDATE, checkUrl));
		acceptUpdate();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
		assertEquals(server.getUrl("/game.apk"), request.getUri().toString());
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		Application app = RuntimeEnvironment.getApplication();
		// A completion broadcast for id 7 belongs to another download and must start nothing; id 0
		// is the id this request was given.
		app.sendBroadcast(new Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		app.sendBroadcast(new Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(manager.getUriForDownloadedFile(0), install.getData());

		controller.pause().stop().destroy();
		// After the Activity is destroyed, no receiver may remain for download completion.
		assertFalse(shadowOf(app).hasReceiverForIntent(done));
	}

	@Test
	public void actionAnswersQueries() throws Exception {
		int[] types = { ZenHelper.ZEN_GET_DATE, ZenHelper.ZEN_GET_VERSIONNAME, ZenHelper.ZEN_GET_IMEI,
				ZenHelper.ZEN_GET_CHANNELID, ZenHelper.ZEN_QUERY_PHONE_TYPE, ZenHelper.ZEN_CONNECTED_STATUS };
		// expected runs parallel to types; the phone type query answers with Build.MODEL and the
		// connection query with "connected".
		String[] expected = { DateFormat.getDateInstance().format(new Date()), "1.0", "860000000000001",
				"1001.01", Build.MODEL, "connected" };
		for (int i = 0; i < types.length; i++) {
			assertEquals(expected[i], LannoRiaPlatformJNI.action(types[i], null));
		}
		// The time is only checked to parse, since it can change between the call and the
		// assertion.
		assertNotNull(DateFormat.getTimeInstance().parse(LannoRiaPlatformJNI.action(ZenHelper.ZEN_GET_TIME, null)));
	}

	@Test
	public void actionVibratesAndOpensTheBrowser() {
		// The vibrate action runs for 500 ms; the browser action opens a VIEW intent with NEW_TASK
		// set.
		LannoRiaPlatformJNI.action(ZenHelper.ZEN_VIBRATE, null);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		LannoRiaPlatformJNI.action(ZenHelper.ZEN_GOTO_BROWSERS, "http://127.0.0.1/news");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/news"), intent.getData());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void webPayDialogAnswersThroughItsDismissInterface() throws Exception {
		final String[] result = new String[1];
		RequestListener listener = new RequestListener() {

			@Override
			public void onComplete(String values) {
				result[0] = values;
			}

			@Override
			public void onError(ZenException e) {
				result[0] = e.getErrorMessage();
			}
		};
		// Each case holds the result code from the page, what the listener should get and the
		// toast text: "1" passes the dialog's subject "goods" to onComplete, and "0" passes an
		// error message to onError.
		String[][] cases = { { "1", "goods", "恭喜您购买成功，谢谢您对我们的支持" }, { "0", "购买未完成", "很遗憾，购买未完成" } };
		// With a null listener the toast and the dismissal still happen; only nothing is recorded.
		for (RequestListener each : new RequestListener[] { listener, null }) {
			for (String[] c : cases) {
				result[0] = null;
				ZenWebDialog.DismissJavaScriptInterface dismiss = showWebDialog(each);
				dismiss.onAndroidResult(c[0]);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(each == null ? null : c[1], result[0]);
				assertEquals(c[2], ShadowToast.getTextOfLatestToast());
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
		}
		// clickOnAndroid on its own closes the dialog.
		showWebDialog(listener).clickOnAndroid();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		showWebDialog(listener);
		ZenWebDialog dialog = (ZenWebDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = ReflectionHelpers.getField(dialog, "mWebView");
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1/pay");
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1/pay/next");
		// With two history entries, the first back press goes back in the WebView and keeps the
		// dialog open; the second finds no history and closes it.
		for (boolean hasHistory : new boolean[] { true, false }) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(hasHistory, dialog.isShowing());
		}
		Class<?> page = ZenWebDialog.DismissJavaScriptInterface.class;
		// Both bridge methods carry @JavascriptInterface; on API 17 and later, page scripts can
		// only call methods that have it.
		assertTrue(page.getMethod("clickOnAndroid").isAnnotationPresent(JavascriptInterface.class));
		assertTrue(page.getMethod("onAndroidResult", String.class).isAnnotationPresent(JavascriptInterface.class));
	}

	private ZenWebDialog.DismissJavaScriptInterface showWebDialog(RequestListener listener) {
		// Builds the dialog on the test Activity, checks that it loaded the given URL, and returns
		// the bridge object the WebView exposes as dismiss.
		ZenWebDialog dialog = new ZenWebDialog(activity, "http://127.0.0.1/pay", "goods", null, listener);
		dialog.show();
		WebView webView = ReflectionHelpers.getField(dialog, "mWebView");
		assertEquals("http://127.0.0.1/pay", shadowOf(webView).getLastLoadedUrl());
		return (ZenWebDialog.DismissJavaScriptInterface) shadowOf(webView).getJavascriptInterface("dismiss");
	}

	@Test
	public void handlerShowsWebViewSetsClipboardToastsAndExits() {
		LannoRiaPlatformJNI.action(ZenHelper.ZEN_SHOW_WEBVIEW, "http://127.0.0.1/pay");
		LannoRiaPlatformJNI.action(ZenHelper.ZEN_SET_CLIPBOARD, "gift code");
		LannoRiaPlatformJNI.action(ZenHelper.ZEN_SHOW_TOAST, "hello");
		// The three actions take effect only once the main looper is idled, and one idle runs them
		// all.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ZenWebDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("gift code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// The exit action finishes the Activity after another idle.
		LannoRiaPlatformJNI.action(ZenHelper.ZEN_EXIT_GAME, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
