/*
 * Shows a web page, such as a payment page, in a dialog sized to 90% of the screen. The page's
 * JavaScript reaches Java through an object named "dismiss". clickOnAndroid closes the dialog,
 * while onAndroidResult stores the result in the static ret and cancels the dialog. The cancel
 * listener set up in the constructor then shows a toast and clears ret, and any RequestListener
 * gets the outcome. A progress dialog is shown while each page loads.
 */
package com.lannoria.platform;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

/**
 * ZenPlatform进行webview支付使用
 */
@SuppressLint("SetJavaScriptEnabled")
public class ZenWebDialog extends Dialog {

  private String mUrl;
  private String mPayInfo;
  private RequestListener listener;
  private WebView mWebView;
  private ProgressDialog mProgress;
  private LinearLayout content;
  /**
   * Shared by every instance: set by onAndroidResult just before cancel() and cleared by the
   * cancel listener.
   */
  public static String ret;

  public ZenWebDialog(final Context context, String url,
          final DialogInterface.OnCancelListener cancelListener) {
    // Runs on any cancel, whether from the back key (the dialog is cancelable) or from cancel().
    // "1" and "0" pick the toast, and any non-empty value is cleared afterwards so it can't carry
    // over to the next dialog.
    super(context, true, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
          cancelListener.onCancel(dialog);
        }
        BaseHelper.log("pay", "ret=" + ret);

        if (!TextUtils.isEmpty(ret)) {
          if (ret.equals("1"))
            BaseHelper.showToast("恭喜您购买成功，谢谢您对我们的支持", context);
          else if (ret.equals("0"))
            BaseHelper.showToast("很遗憾，购买未完成", context);
          ret = null;
        }
      }
    });
    mUrl = url;
    BaseHelper.log("WebView", url);
  }
  

  /**
   * Chains through the four-argument constructor to the three-argument one; payInfo is the value
   * listener.onComplete receives.
   */
  public ZenWebDialog(Context context, String url, String payInfo,
      DialogInterface.OnCancelListener cancelListener,
      RequestListener listener) {
    this(context, url, cancelListener, listener);
    this.mPayInfo = payInfo;
    BaseHelper.log("WebView", url);
  }

  public ZenWebDialog(Context context, String url,
          DialogInterface.OnCancelListener cancelListener,
          RequestListener listener) {
    this(context, url, cancelListener);
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before setUpWebView because the web client shows it on page start.
    mProgress = new ProgressDialog(getContext());
    mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
    mProgress.setMessage("Loading...");
    content = new LinearLayout(getContext());
    content.setOrientation(LinearLayout.VERTICAL);

    // Android requires window features to be requested before content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    setUpWebView();

    DisplayMetrics metrics = getContext().getApplicationContext().getResources()
            .getDisplayMetrics();

    // Example: a 1080x1920 screen gives a 972x1728 content area.
    addContentView(content, new FrameLayout.LayoutParams(
            (int) (metrics.widthPixels * 0.9), (int) (metrics.heightPixels * 0.9)));
  }

  private void setUpWebView() {
    mWebView = new WebView(getContext());
    mWebView.setVerticalScrollBarEnabled(false);
    mWebView.setHorizontalScrollBarEnabled(false);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebViewClient(new ZenWebViewClient());
    // Only methods marked @JavascriptInterface are reachable from the page.
    mWebView.addJavascriptInterface(new DismissJavaScriptInterface(), "dismiss");
    mWebView.loadUrl(mUrl);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
    mWebView.setLayoutParams(params);
    content.addView(mWebView);
  }

  /**
   * Shows progress at each page start and hides it on finish or on a load error.
   */
  public class ZenWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      mProgress.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      dismissProgress();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      dismissProgress();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // With web history the page goes back and the key is consumed; without it the dialog is
    // dismissed and the key passes on to super.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      boolean goesBack = mWebView.canGoBack();
      dismissWebView(true);
      if (goesBack)
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  class DismissJavaScriptInterface {
    @JavascriptInterface
    public void clickOnAndroid() {
      // back=false closes the dialog even when history exists, and it dismisses rather than
      // cancels, so the cancel listener's toast doesn't run.
      dismissWebView(false);
    }

    @JavascriptInterface
    public void onAndroidResult(String result) {
      // Stored before cancel() so the cancel listener can read it.
      ret = result;
      cancel();
      // dialogs opened without a listener only show the toast on cancel
      if (!TextUtils.isEmpty(result) && listener != null) {
        // "1" calls onComplete with mPayInfo, which is null when no payInfo was given; "0" calls
        // onError with code 0. Other values trigger no callback.
        if (result.equals("1"))
          listener.onComplete(mPayInfo);
        else if (result.equals("0")) {
          ZenException e = new ZenException(0, "购买未完成");
          listener.onError(e);
        }
      }
    }
  }

  /**
   * Stops loading and hides progress first. It goes back only when asked to and when history
   * exists; otherwise it dismisses.
   */
  private void dismissWebView(boolean back) {
    if (mWebView != null)
      mWebView.stopLoading();

    dismissProgress();
    if (mWebView.canGoBack() && back) {
      mWebView.goBack();
    } else {
      dismiss();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Keeps the progress dialog from staying on screen after this dialog stops.
    dismissProgress();
  }

  private void dismissProgress() {
    if (mProgress != null && mProgress.isShowing()) {
      mProgress.dismiss();
    }
  }
}
