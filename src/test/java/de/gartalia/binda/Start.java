package de.gartalia.binda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start, not a test: MainActivity on Robolectric's device with location allowed, opened
 * with -Dlink (default BASE); each of -Dcalls ("method {options}" separated by ;) then goes to
 * BindaSharePlugin as the web app's would, and its answer and the notification are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test public void run() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Host.LOCATION);
    MainActivity activity = Host.start(new Intent(Intent.ACTION_VIEW,
        Uri.parse(System.getProperty("link", BindaShareService.BASE)))).get();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("WebView shows " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    ServiceController<BindaShareService> service = null;
    for (String call : System.getProperty("calls", "status {}").split(";")) {
      String[] c = call.trim().split(" ", 2);
      System.out.println(c[0] + " answers " + Host.call(activity, c[0], c.length > 1 ? c[1] : "{}"));
      if (shadowOf(app).peekNextStartedService() == null) continue;
      if (service == null) service = Robolectric.buildService(BindaShareService.class).create();
      Host.deliver(service);
      System.out.println("notification: " + (shadowOf(service.get()).isStoppedBySelf() ? "none"
          : shadowOf(service.get()).getLastForegroundNotification().extras.get("android.text")));
    }
  }
}
