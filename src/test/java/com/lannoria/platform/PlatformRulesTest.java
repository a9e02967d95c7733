/*
 * Robolectric tests of the rules and error paths the platform jobs rest on: how the pay amount
 * picks an SDK call, pay input that doesn't parse, how the channel id is built, which server
 * answers raise the update question, a failed self-download, a refused login and a non-numeric app
 * id. They share GameTestCase's set-up and read results from SDK logs, native answers, toasts and
 * dialogs.
 */
package com.lannoria.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.fgwansdk.FGwan;
import com.lannoria.example.GameExample;
import com.lannoria.example.GameExample.GameActivity;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules and error paths that the jobs rest on. */
public class PlatformRulesTest extends GameTestCase {

	@Test
	public void payAmountAndChoiceAroundFiftyWithTheNoteFields() {
		// Price times count decides the call: 12.5 × 5 = 62.5 is logged as 62 and goes to pay,
		// while exactly 50 goes to mmPay.
		String[][] cases = { { "12.5", "5", "pay amount=62" }, { "25", "2", "mmPay amount=50" } };
		for (String[] c : cases) {
			LannoRiaPlatformJNI.pay("{\"goodsid\":3,\"goodscount\":" + c[1] + ",\"price\":" + c[0] + ",\"userid\":1234}");
			shadowOf(Looper.getMainLooper()).idle();
			// The expected note joins goods id, user id, S0, the app id twice, channel, count,
			// channel again and device id, separated by commas.
			String note = "3,1234,S0,10086,10086,1001.01," + c[1] + ",1001.01,860000000000001";
			assertEquals(c[2] + " note=" + note + " paysn=S1", lastSdkLog());
		}
	}

	@Test
	public void payJsonThatDoesNotParseChargesNothing() {
		LannoRiaPlatformJNI.pay("{goodsid");
		shadowOf(Looper.getMainLooper()).idle();
		// The last SDK log line is still the init line from setup, so no pay reached the SDK, and
		// native code got no answer.
		assertEquals("init appId=5g-app", lastSdkLog());
		assertTrue(ShadowLannoRiaPlatformJNI.received.isEmpty());
	}

	private static String lastSdkLog() {
		return ShadowLog.getLogsForTag("FGwan").get(ShadowLog.getLogsForTag("FGwan").size() - 1).msg;
	}

	@Test
	public void channelNumberFromMmiapXmlUnlessAllZero() throws Exception {
		// The files go next to robolectric.properties, at the root of the test resources, so the
		// class loader finds them when the Activity is built.
		File root = new File(getClass().getClassLoader().getResource("robolectric.properties").toURI()).getParentFile();
		File xml = new File(root, "mmiap.xml");
		File properties = new File(root, "channel.properties");
		// Each case gives the mmiap channel, the sub_channel and the expected id: ten zeros add
		// nothing, any other number is appended after a dot, and an empty sub_channel is left out.
		String[][] cases = { { "0000000000", "01", "1001.01" }, { "3003991234", "01", "1001.01.3003991234" },
				{ "3003991234", "", "1001.3003991234" } };
		try {
			for (String[] c : cases) {
				Files.write(xml.toPath(), ("<?xml version=\"1.0\"?><data><channel>" + c[0] + "</channel></data>").getBytes());
				Files.write(properties.toPath(), ("channel=1001\nsub_channel=" + c[1]).getBytes());
				// Clearing the static mmChannelID before each build makes each new Activity read
				// the XML again; the finally block clears it once more and deletes both files.
				ReflectionHelpers.setStaticField(ThirdPartySdk.class, "mmChannelID", null);
				Robolectric.buildActivity(GameActivity.class).setup();
				assertEquals(c[2], LannoRiaPlatformJNI.action(ZenHelper.ZEN_GET_CHANNELID, null));
			}
		} finally {
			xml.delete();
			properties.delete();
			ReflectionHelpers.setStaticField(ThirdPartySdk.class, "mmChannelID", null);
		}
	}

	@Test
	public void updateServerAnswerDecidesTheQuestion() throws Exception {
		LannoRiaPlatformJNI.update(startServer("1.0", false, new byte[1]), 10086);
		// Version 1.0 matches the app's versionName, so no dialog is expected; there is nothing to
		// wait for, so the test sleeps a fixed second.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		for (boolean isForced : new boolean[] { false, true }) {
			server.stop();
			LannoRiaPlatformJNI.update(startServer("2.0", isForced, new byte[1]), 10086);
			// Remembering the previous dialog makes the wait end only when a new one is shown.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			GameExample.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A forced update hides the negative button and can't be cancelled, just as askUpdate
			// builds the dialog.
			assertEquals(isForced ? View.GONE : View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
			assertEquals(!isForced, shadowOf(dialog).isCancelable());
		}
	}

	@Test
	public void failedDownloadHidesProgressAndToasts() throws Exception {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
		LannoRiaPlatformJNI.update(startServer("2.0", false, new byte[1]), 10086);
		// Deleting the APK after the check makes the download fail: the user gets one toast, the
		// progress dialog closes and no installer starts.
		apk.delete();
		acceptUpdate();
		GameExample.idleUntil(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void refusedLoginAnswersTheGameAndExitsGuests() throws Exception {
		FGwan.signInRefused = true;
		LannoRiaPlatformJNI.login(false);
		String error = "{\"errorCode\":-1,\"errorMsg\":\"sign-in cancelled\"}";
		// A refused account login only reports result 0 with the error JSON; a refused guest login
		// also shows a toast and finishes the Activity.
		assertArrayEquals(new Object[] { "onLoginBack", 0, error }, answer(0));
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		LannoRiaPlatformJNI.login(true);
		assertArrayEquals(new Object[] { "onLoginBack", 0, error }, answer(1));
		assertEquals("非常抱歉, 登录失败", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkUpdateWithAppIdNotANumberOnlyLogs() {
		ThirdPartySdk.appId = "game";
		LannoRiaPlatformJNI.action(ZenHelper.ZEN_CHECK_UPDATE, "http://127.0.0.1:1/check");
		// An app id that is not a number stops the check with a single log line under the action
		// tag.
		assertEquals(1, ShadowLog.getLogsForTag("action").size());
	}
}
