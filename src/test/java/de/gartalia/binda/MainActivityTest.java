/*
 * Checks that MainActivity starts the Capacitor bridge with the BindaShare plugin and loads the
 * web app at BASE. It also checks that view links are opened in the WebView only when they point
 * to an https meeting page on the meeting host, and that other links leave the base page loaded.
 * loaded idles the main looper first, so the pending load is recorded before the URL is read.
 */
package de.gartalia.binda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static Intent link(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  static String loaded(MainActivity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
  }

  @Test public void startsBridgeWithPluginAndWebApp() {
    MainActivity activity = Host.start(null).get();
    assertNotNull(activity.findViewById(com.getcapacitor.android.R.id.webview));
    assertNotNull(activity.getBridge().getPlugin("BindaShare"));
    // Strips a trailing slash, so BASE matches whether or not the loaded URL ends in one.
    assertEquals(BindaShareService.BASE, loaded(activity).replaceAll("/$", ""));
  }

  @Test public void opensMeetingLinksOnly() {
    ActivityController<MainActivity> c =
        Host.start(link("https://meet.example/rot-gelb-gruen-blau"));
    assertEquals("https://meet.example/rot-gelb-gruen-blau", loaded(c.get()));
    c.newIntent(link("https://meet.example/"));
    assertEquals("https://meet.example/", loaded(c.get()));
    // Refused are plain http, another host and an /api/ path; since the root is already loaded,
    // the check holds whether the activity reloads it or ignores the link.
    for (String url : new String[]{ "http://meet.example/a-b-c-d", "https://other.example/a-b-c-d",
                                    "https://meet.example/api/s/x" }) {
      c.newIntent(link(url));
      assertEquals("https://meet.example/", loaded(c.get()));
    }
  }
}
