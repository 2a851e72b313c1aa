/*
 * Drives BindaSharePlugin through the WebView bridge as the web app would, via Host.call, and
 * checks the answer script, the preferences it writes and the service intents it queues. Each test
 * grants location first, so start goes straight to share instead of asking for permission. The
 * status test also hands the queued intents to a BindaShareService built by Robolectric, so status
 * reports what the service itself recorded after start and after stop.
 */
package de.gartalia.binda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BindaSharePluginTest {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new instance for each test, so each test gets a fresh activity and bridge.
   */
  final MainActivity activity = Host.start(null).get();

  @Test public void startStoresMeetingAndStartsService() {
    shadowOf(app).grantPermissions(Host.LOCATION);
    // 2000000000 is below 2^31, so it reaches the plugin as an Integer; the later check proves
    // optLong still stored it as a long.
    assertTrue(Host.call(activity, "start", "{slug:'eins-zwei-drei-vier',key:'k1',expires:2000000000}")
        .contains("\"success\":true"));
    SharedPreferences p = BindaShareService.prefs(app);
    assertEquals("eins-zwei-drei-vier", p.getString("slug", null));
    assertEquals("k1", p.getString("key", null));
    assertEquals(2000000000L, p.getLong("expires", 0));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BindaShareService.class.getName(), started.getComponent().getClassName());
    // A plain start carries no action, unlike stop, which sets ACTION_STOP.
    assertNull(started.getAction());
  }

  @Test public void startWithoutKeyIsRejected() {
    shadowOf(app).grantPermissions(Host.LOCATION);
    // The missing key makes start reject before any permission check, so no service intent is
    // queued.
    assertTrue(Host.call(activity, "start", "{slug:'eins-zwei-drei-vier'}").contains("\"success\":false"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void statusTellsRunningThenStopped() {
    shadowOf(app).grantPermissions(Host.LOCATION);
    Host.call(activity, "start", "{slug:'eins-zwei-drei-vier',key:'k1',expires:2000000000}");
    // create() alone runs no start command; deliver passes the queued start intent, so the service
    // reads the meeting before status is asked.
    ServiceController<BindaShareService> service = Host.deliver(Robolectric.buildService(BindaShareService.class).create());
    assertTrue(Host.call(activity, "status", "{}").contains("\"running\":true,\"slug\":\"eins-zwei-drei-vier\""));
    Host.call(activity, "stop", "{}");
    // Hands over the ACTION_STOP intent that stop queued; the service records "stopped" and the
    // slug it ended.
    Host.deliver(service);
    assertTrue(Host.call(activity, "status", "{}").contains(
        "\"running\":false,\"ended\":\"stopped\",\"endedSlug\":\"eins-zwei-drei-vier\""));
  }
}
