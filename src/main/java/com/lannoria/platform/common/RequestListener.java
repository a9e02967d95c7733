/*
 * Callback that a request answers with either a result string or a ZenException.
 */
package com.lannoria.platform.common;

import com.lannoria.platform.exception.ZenException;

public interface RequestListener {

	public void onComplete(String values);

	public void onError(ZenException e);
}
