package de.gartalia.binda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The device that Robolectric hosts the app on: it has a current WebView installed. */
final class Host {
  static final String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

  static ActivityController<MainActivity> start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Calls a plugin method as the web app does and returns the script that answers it. */
  static String call(MainActivity activity, String method, String options) {
    WebView web = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
        "{type:'message',callbackId:'1',pluginId:'BindaShare',methodName:'" + method + "',options:" + options + "}");
    idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Hands the service the intents started since, as the system does, and destroys it once stopped. */
  static ServiceController<BindaShareService> deliver(ServiceController<BindaShareService> service) {
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      service.withIntent(i).startCommand(0, 0);
    }
    idle();
    if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
    return service;
  }

  /** Runs what is due on every looper, the main one first and last, as work passes between them. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    for (Looper l : ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }
}
