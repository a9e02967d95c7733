package com.lannoria.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;

import com.fgwansdk.FGwan;
import com.lannoria.example.GameExample;
import com.lannoria.example.GameExample.GameActivity;
import com.lannoria.updateserver.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game as the example runs it: its Activity set up, answers read from the native shadow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected ActivityController<GameActivity> controller;
	protected GameActivity activity;
	protected UpdateServer server;
	protected File apk;
	private int sdkInt;

	@Before
	public void startGame() {
		ShadowLannoRiaPlatformJNI.received.clear();
		FGwan.paid = false;
		FGwan.signInRefused = false;
		sdkInt = Build.VERSION.SDK_INT;
		GameExample.setUpGame(GameExample.sdkMetaData());
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void endGame() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
		if (server != null) {
			server.stop();
		}
	}

	/** Waits for the n-th answer that native code gets: method, result and param. */
	protected static Object[] answer(int n) throws InterruptedException {
		GameExample.idleUntil(() -> ShadowLannoRiaPlatformJNI.received.size() > n);
		return ShadowLannoRiaPlatformJNI.received.get(n);
	}

	/** Waits for the update question and answers it with the update button. */
	protected static void acceptUpdate() throws InterruptedException {
		GameExample.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the update server stand-in with an APK; gives its check url. */
	protected String startServer(String latestVersion, boolean isForced, byte[] apkContent) throws IOException {
		apk = new File(tmp.newFolder(), "game.apk");
		Files.write(apk.toPath(), apkContent);
		server = new UpdateServer(0, latestVersion, apk, isForced);
		return server.getUrl(UpdateServer.CHECK_PATH);
	}
}
