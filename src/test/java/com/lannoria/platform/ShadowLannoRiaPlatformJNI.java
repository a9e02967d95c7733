package com.lannoria.platform;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's native side: prints and keeps what arrives at LannoRiaPlatformJNI's native methods.
 */
@Implements(LannoRiaPlatformJNI.class)
public class ShadowLannoRiaPlatformJNI {

	/** What arrived, in order: method name, result and param. */
	public static final List<Object[]> received = new ArrayList<Object[]>();

	@Implementation
	protected static void onLoginBack(int result, String param) {
		receive("onLoginBack", result, param);
	}

	@Implementation
	protected static void onPayBack(int result, String param) {
		receive("onPayBack", result, param);
	}

	@Implementation
	protected static void onEvent(int type, String param) {
		receive("onEvent", type, param);
	}

	private static void receive(String method, int result, String param) {
		System.out.println(method + "(" + result + ", " + param + ")");
		received.add(new Object[] { method, result, param });
	}
}
