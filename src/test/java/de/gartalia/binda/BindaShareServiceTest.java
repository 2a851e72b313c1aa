/*
 * Exercises BindaShareService directly: share writes the meeting prefs and starts the service as
 * the plugin does, move injects location fixes through the shadow LocationManager, later advances
 * the main looper's clock so timed work fires, and server reads back what the service sent.
 * Host.idle follows each step because work passes between the main looper and others. The tests
 * cover refusing to start, the notification, send throttling, the periodic resend, the expiry
 * check and ending by pause, stop or a meeting that is gone.
 */
package de.gartalia.binda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs against the meet.example stand-in that stubs/run.sh starts with these meetings. */
@RunWith(RobolectricTestRunner.class)
public class BindaShareServiceTest {

  static final String MEETING = "eins-zwei-drei-vier";
  /**
   * Seconds since the epoch; checkStoresAndShowsNewExpiry expects the server to report this value
   * for MEETING.
   */
  static final long EXPIRES = 4102444800L;
  static final String GPS = LocationManager.GPS_PROVIDER, NETWORK = LocationManager.NETWORK_PROVIDER;

  final Application app = RuntimeEnvironment.getApplication();
  final SharedPreferences prefs = BindaShareService.prefs(app);
  /**
   * Kept so that destroy can end the service after each test and before share starts another.
   */
  ServiceController<BindaShareService> service;

  @Before public void permit() {
    shadowOf(app).grantPermissions(Host.LOCATION);
  }

  @After public void destroy() {
    if (service != null) service.destroy();
  }

  /** Stores the meeting and starts the service as BindaSharePlugin does. */
  BindaShareService share(String slug, String key, long expires) {
    // Destroys the service from an earlier loop pass, so a new one is created from the fresh
    // prefs.
    destroy();
    prefs.edit().putString("slug", slug).putString("key", key).putLong("expires", expires).apply();
    app.startForegroundService(BindaShareService.intent(app));
    // deliver hands over the start intent and destroys the service if it stopped itself, as in the
    // refusal cases.
    service = Host.deliver(Robolectric.buildService(BindaShareService.class).create());
    return service.get();
  }

  /** Delivers a fix; each provider passes on at most one every 5 s, as the service asks. */
  void move(String provider, double lat, float acc, long time) {
    Location fix = new Location(provider);
    fix.setLatitude(lat);
    fix.setLongitude(13.4);
    fix.setAccuracy(acc);
    fix.setTime(time);
    // Elapsed realtime is set to now, while setTime carries the test's own fix time, which lets a
    // fix look older.
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(provider, fix);
    Host.idle();
  }

  void later(Duration d) {
    // Moves the main looper's clock forward by d and runs what comes due, which lets the service's
    // timed tasks fire.
    shadowOf(Looper.getMainLooper()).idleFor(d);
    Host.idle();
  }

  static JSONObject server() throws Exception {
    String[] out = new String[1];
    // Returns the status code and puts the body in out[0]; the body holds expires_at, paused and
    // pos, where pos is the JSON the service last posted, or null.
    assertEquals(200, BindaShareService.request("GET", "/api/s/" + MEETING, null, "k1", out));
    return new JSONObject(out[0]);
  }

  static double sentLat() throws Exception {
    return server().getJSONObject("pos").getDouble("lat");
  }

  static String until(long expires) {
    // Multiplies by 1000 because Date takes milliseconds; the format uses the JVM's default time
    // zone.
    return "bis " + new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(expires * 1000)) + " Uhr";
  }

  Notification shown() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(BindaShareService.ID_ONGOING);
  }

  void assertEnded(String reason, String slug) {
    Host.idle();
    assertEquals(reason, prefs.getString("ended", null));
    assertEquals(slug, prefs.getString("endedSlug", null));
    // All three meeting keys must be gone, while ended and endedSlug stay.
    assertFalse(prefs.contains("slug") || prefs.contains("key") || prefs.contains("expires"));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertNull(shown());
  }

  @Test public void withoutMeetingKeyOrPermissionStopsAtOnce() {
    // The first case fails only for the denied permission; the grant at the end of each pass means
    // the second and third cases fail only for the missing slug or key.
    shadowOf(app).denyPermissions(Host.LOCATION);
    for (String[] c : new String[][]{ { MEETING, "k1" }, { null, "k1" }, { MEETING, null } }) {
      BindaShareService s = share(c[0], c[1], EXPIRES);
      assertTrue(shadowOf(s).isStoppedBySelf());
      // A null foreground notification shows the service stopped without going to the foreground.
      assertNull(shadowOf(s).getLastForegroundNotification());
      shadowOf(app).grantPermissions(Host.LOCATION);
    }
  }

  @Test public void notificationShowsEndAndActionsAndOpensMeeting() {
    Notification n = shadowOf(share(MEETING, "k1", EXPIRES)).getLastForegroundNotification();
    assertEquals(BindaShareService.CHANNEL, n.getChannelId());
    assertEquals(R.drawable.ic_stat_binda, n.getSmallIcon().getResId());
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(until(EXPIRES)));
    assertEquals("Pausieren", n.actions[0].title);
    assertEquals("Beenden", n.actions[1].title);
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // The tap opens the meeting's page, BASE + "/eins-zwei-drei-vier".
    assertEquals(BindaShareService.BASE + "/" + MEETING, tap.getDataString());
  }

  @Test public void sendsFirstFixAtOnceThenOnlyAfterTimeAndDistance() throws Exception {
    share(MEETING, "k1", EXPIRES);
    move(GPS, 52.5, 10, 1000);
    JSONObject pos = server().getJSONObject("pos");
    assertEquals(52.5, pos.getDouble("lat"), 0);
    assertEquals(13.4, pos.getDouble("lng"), 0);
    assertEquals(10, pos.getDouble("acc"), 0);
    move(NETWORK, 52.51, 10, 2000);  // far, but within 5 s
    assertEquals(52.5, sentLat(), 0);
    // Past the 5 s gap, fixes are held back for other reasons: 52.5001 is too close, the network
    // fix is older and less precise, and only 52.53, about 3.3 km north at 5 m accuracy, is sent.
    later(Duration.ofSeconds(6));
    move(GPS, 52.5001, 10, 8000);  // 11 m
    assertEquals(52.5, sentLat(), 0);
    move(NETWORK, 52.52, 50, 500);  // older and less accurate
    assertEquals(52.5, sentLat(), 0);
    later(Duration.ofSeconds(6));
    move(GPS, 52.53, 5, 9000);
    assertEquals(52.53, sentLat(), 0);
  }

  @Test public void resendsLastPositionAfterAMinute() throws Exception {
    share(MEETING, "k1", EXPIRES);
    move(GPS, 52.5, 10, 1000);
    // Clearing pos on the server shows that the pos read later comes from a resend, not from the
    // first send.
    BindaShareService.request("DELETE", "/api/s/" + MEETING + "/pos", null, "k1");
    later(Duration.ofMinutes(1));
    assertEquals(52.5, sentLat(), 0);
  }

  @Test public void checkStoresAndShowsNewExpiry() {
    share(MEETING, "k1", EXPIRES - 3600);
    // Within five minutes the service's check runs; it replaces the stored EXPIRES - 3600 with the
    // server's EXPIRES and rewrites the notification text.
    later(Duration.ofMinutes(5));
    assertEquals(EXPIRES, prefs.getLong("expires", 0));
    assertTrue(shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(until(EXPIRES)));
  }

  @Test public void checkEndsSharingWhenMeetingGoneOrExpired() {
    // The unknown slug gets 404 and the wrong key gets 403, and the third meeting is expected to
    // be over; every case must end with "gone".
    for (String[] c : new String[][]{ { "gibt-es-hier-nicht", "k1" }, { MEETING, "falsch" },
                                       { "schon-lange-vorbei-jetzt", "k2" } }) {
      share(c[0], c[1], 0);
      later(Duration.ofMinutes(5));
      assertEnded("gone", c[0]);
    }
  }

  @Test public void pauseAndStopTellServerAndEndSharing() throws Exception {
    for (int action = 0; action < 2; action++) {
      BindaShareService s = share(MEETING, "k1", EXPIRES);
      move(GPS, 52.5, 10, 1000);
      // actions[0] is Pausieren and actions[1] is Beenden, so pass 0 expects paused and pass 1
      // expects stopped.
      shadowOf(s).getLastForegroundNotification().actions[action].actionIntent.send();
      Host.deliver(service);
      // Joins any thread named binda-end, so the work done there has finished before prefs and
      // server are checked.
      for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("binda-end")) t.join();
      assertEnded(action == 0 ? BindaShareService.ENDED_PAUSED : BindaShareService.ENDED_STOPPED, MEETING);
      // Pausing posts pause and leaves pos; stopping deletes pos.
      assertTrue(action == 0 ? server().getBoolean("paused") : server().isNull("pos"));
      assertFalse(BindaShareService.running);
    }
  }
}
