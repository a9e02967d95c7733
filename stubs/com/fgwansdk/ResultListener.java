/*
 * Stand-in for the listener of the 5gwan SDK, which can't be had here: the two answers that
 * ThirdPartySdk implements, spelled as it calls them.
 */
package com.fgwansdk;

import android.os.Bundle;

public interface ResultListener {

	public void onFinish(Bundle bundle);

	public void onFailture(int errorCode, String message);
}
