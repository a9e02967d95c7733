/*
 * Stand-in for the 5gwan sign-in and billing SDK, which can't be had here. Sign-in makes a user
 * of its own and answers with it; a payment answers unpaid unless a test's own call has set
 * paid. Each call is logged with tag "FGwan".
 */
package com.fgwansdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class FGwan {

	static final String TAG = "FGwan";

	/** Only a test sets these: payments answer paid, sign-in answers as cancelled. */
	public static boolean paid = false;
	public static boolean signInRefused = false;

	private final String appId;
	private final String appKey;
	private String userId;

	public FGwan(Context context, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
		Log.d(TAG, "init appId=" + appId);
	}

	/** Signs a guest in. */
	public void play(ResultListener listener) {
		signIn("guest", listener);
	}

	/** Signs the account player in. */
	public void login(ResultListener listener) {
		signIn("player", listener);
	}

	private void signIn(String kind, ResultListener listener) {
		Log.d(TAG, "sign-in " + kind);
		if (signInRefused) {
			listener.onFailture(-1, "sign-in cancelled");
			return;
		}
		userId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000000L));
		String token = UUID.randomUUID().toString();
		Bundle bundle = new Bundle();
		bundle.putString("userid", userId);
		bundle.putString("token", token);
		bundle.putString("sign", Integer.toHexString((appId + userId + token + appKey).hashCode()));
		bundle.putString("username", kind + userId);
		listener.onFinish(bundle);
	}

	public void logout() {
		Log.d(TAG, "logout userid=" + userId);
		userId = null;
	}

	public void pay(int amount, String note, String paysn, ResultListener listener) {
		charge("pay", amount, note, paysn, listener);
	}

	public void mmPay(int amount, String note, String paysn, ResultListener listener) {
		charge("mmPay", amount, note, paysn, listener);
	}

	private void charge(String kind, int amount, String note, String paysn, ResultListener listener) {
		Log.d(TAG, kind + " amount=" + amount + " note=" + note + " paysn=" + paysn);
		if (paid) {
			listener.onFinish(new Bundle());
		} else {
			listener.onFailture(1, "unpaid: billing is a stand-in");
		}
	}
}
