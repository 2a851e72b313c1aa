/*
 * Shares the device location with a meeting on the server while running as a foreground service.
 * onStartCommand reads slug, key and expiry from the shared preferences, shows the ongoing
 * notification, starts a background handler thread and subscribes to GPS and network updates on
 * the main looper. The location listener decides when to send, and send hands the HTTP POST to the
 * handler thread, where the keepAlive and check timers also run. A notification action, a 404 or
 * 403 from a position send or meeting check, or a passed expiry leads to finish, which records why
 * sharing ended, clears the meeting from the preferences and stops the service.
 */
package de.gartalia.binda;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Teilt den eigenen Standort als Vordergrunddienst mit einem Treffen.
 *
 * Der Dienst endet, wenn
 *   - in der Benachrichtigung Pausieren oder Beenden gedrueckt wird,
 *   - der Server das Treffen mit 404/403 ablehnt,
 *   - das gespeicherte Ablaufdatum (plus 60 Sekunden) vergangen ist.
 * Ohne Treffen, Schluessel oder Standortberechtigung startet er gar nicht erst.
 */
public class BindaShareService extends Service {

  /**
   * Preference file read by the service and its static helpers; the keys used here are slug, key,
   * expires, ended and endedSlug.
   */
  static final String PREFS = "binda-share";
  static final String CHANNEL = "sharing";
  static final int ID_ONGOING = 1;

  static final String ACTION_PAUSE = "de.gartalia.binda.PAUSE";
  static final String ACTION_STOP = "de.gartalia.binda.STOP";

  /**
   * Prefix for every API path and for meeting links; MainActivity also parses its host to accept
   * incoming links.
   */
  static final String BASE = "https://meet.example";

  static final long SEND_EVERY = 5000L;     // hoechstens so oft an den Server
  static final float SEND_MIN_MOVE = 15f;   // und nur nach einer Bewegung von so vielen Metern
  static final long HEARTBEAT = 60_000L;    // wenn es hakt: wenigstens so oft ein Lebenszeichen
  static final long CHECK_EVERY = 300_000L; // so oft nachsehen, ob das Treffen noch da ist

  /** laeuft der Dienst gerade? */
  static volatile boolean running = false;
  /**
   * Set together with running at start and cleared in onDestroy; volatile so other threads see the
   * current values without locking.
   */
  static volatile String runningSlug = null;

  private String slug;
  private String key;
  /**
   * Seconds since the epoch: compared with currentTimeMillis()/1000 and multiplied by 1000 for
   * display; 0 means unknown and disables the expiry check.
   */
  private long expiresAt;

  private LocationManager locations;
  /**
   * latest is the newest accepted fix, sent the fix last handed to send, sentAt the wall-clock ms
   * of that hand-off; sent == null means nothing was sent yet for the current meeting. Volatile,
   * as the listener uses them on the main thread and keepAlive on the net thread.
   */
  private volatile Location latest;
  private volatile Location sent;
  private volatile long sentAt = 0L;

  /**
   * All HTTP requests and both timers run on this thread, so the main thread never waits on the
   * network.
   */
  private Handler net;
  private HandlerThread netThread;

  private final LocationListener listener = newFix -> {
    // Neuere Fixes uebernehmen, aeltere nur, wenn sie genauer sind.
    if (latest != null) {
      // A fix is dropped only if it is both older and not more accurate: an older fix at 8 m
      // replaces one at 20 m, an older fix at 25 m does not.
      boolean newer = newFix.getTime() >= latest.getTime();
      boolean betterAcc = !(newFix.getAccuracy() >= latest.getAccuracy());
      if (!newer && !betterAcc) return;
    }
    latest = newFix;
    long now = System.currentTimeMillis();
    // Erstes Fix sofort, danach hoechstens alle SEND_EVERY ms und nur bei genug Bewegung.
    if (sent == null) {
      send();
    } else if (now - sentAt >= SEND_EVERY && newFix.distanceTo(sent) >= SEND_MIN_MOVE) {
      send();
    }
  };

  // Ist laenger nichts gesendet worden, die letzte Position jede HEARTBEAT ms erneut senden.
  private final Runnable keepAlive = new Runnable() {
    @Override public void run() {
      // The 1 s margin absorbs timer drift, so a send 59.5 s ago counts as due and the last
      // position is resent about once a minute when the listener sends nothing; the repost keeps
      // it running until the looper quits.
      if (latest != null && System.currentTimeMillis() - sentAt >= HEARTBEAT - 1000L) send();
      net.postDelayed(this, HEARTBEAT);
    }
  };

  // Regelmaessig das Treffen abfragen: Ablaufzeit aktualisieren, 404/403 erkennen.
  private final Runnable check = new Runnable() {
    @Override public void run() {
      // Blocks on HTTP here on the net thread, then reschedules itself every five minutes.
      checkMeeting();
      net.postDelayed(this, CHECK_EVERY);
    }
  };

  static Intent intent(Context ctx) {
    return new Intent(ctx, BindaShareService.class);
  }

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  /**
   * Started-only service; binding is not offered.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    String action = intent == null ? null : intent.getAction();

    // Pausieren oder Beenden aus der Benachrichtigung
    if (ACTION_PAUSE.equals(action) || ACTION_STOP.equals(action)) {
      // Handled before the preferences are read, so the buttons work even when the action starts a
      // fresh instance.
      endFrom(action);
      return START_NOT_STICKY;
    }

    SharedPreferences p = prefs(this);
    String slug = p.getString("slug", null);
    this.key = p.getString("key", null);
    this.expiresAt = p.getLong("expires", 0);

    // Ohne Treffen, Schluessel oder Berechtigung still anhalten.
    if (slug == null || key == null || !hasLocationPermission()) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // Neues Treffen: zuletzt gesendete Position vergessen
    if (!slug.equals(this.slug)) {
      sent = null;
      sentAt = 0L;
    }
    this.slug = slug;

    channel();
    Notification notification = notification();
    // The overload taking a foreground service type exists from API 29, so location is declared
    // only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ID_ONGOING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(ID_ONGOING, notification);
    }
    running = true;
    runningSlug = slug;

    // Thread and both timers are created once per service instance; repeated starts reuse them so
    // the timers are not scheduled twice.
    if (netThread == null) {
      netThread = new HandlerThread("binda-net");
      netThread.start();
      net = new Handler(netThread.getLooper());
      net.postDelayed(keepAlive, HEARTBEAT);
      net.postDelayed(check, CHECK_EVERY);
    }

    startLocation();
    // Wird der Dienst vom System getoetet, startet er nicht von selbst neu.
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    running = false;
    runningSlug = null;
    // quitSafely runs messages already due and drops later ones, which ends keepAlive and check.
    if (locations != null) locations.removeUpdates(listener);
    if (netThread != null) netThread.quitSafely();
    super.onDestroy();
  }

  static final String ENDED_STOPPED = "stopped";     // beendet
  static final String ENDED_PAUSED = "paused";       // pausiert
  /**
   * Stored under "ended" by finish, together with the slug it applied to.
   */
  private static final String ENDED_GONE = "gone";   // Treffen gibt es nicht mehr

  // Beendet das Teilen aus der Benachrichtigung heraus und meldet es dem Server:
  // bei Pause wird das Treffen pausiert, sonst die eigene Position geloescht.
  private void endFrom(String action) {
    boolean pause = ACTION_PAUSE.equals(action);
    // Falls back to the preferences when this instance has no slug or key yet.
    String s = slug != null ? slug : prefs(this).getString("slug", null);
    String k = key != null ? key : prefs(this).getString("key", null);
    // s and k are captured before finish, because finish removes slug and key from the
    // preferences.
    finish(pause ? ENDED_PAUSED : ENDED_STOPPED);
    if (s != null && k != null) {
      // Abmelden in einem eigenen Thread
      new Thread(() -> {
        // Pause sends POST /api/s/{slug}/pause, stop sends DELETE /api/s/{slug}/pos; the result is
        // ignored.
        try { request(pause ? "POST" : "DELETE",
                      "/api/s/" + s + (pause ? "/pause" : "/pos"), null, k); }
        catch (Exception e) { /* Fehler beim Abmelden ignorieren */ }
      }, "binda-end").start();
    }
  }

  /** Beendet das Teilen und merkt Grund und Treffen, Treffen und Schluessel werden entfernt. */
  private void finish(String reason) {
    SharedPreferences p = prefs(this);
    p.edit().putString("ended", reason)
      .putString("endedSlug", slug != null ? slug : p.getString("slug", null))
      .remove("slug").remove("key").remove("expires").apply();
    // true also removes the ongoing notification.
    stopForeground(true);
    stopSelf();
  }

  private boolean hasLocationPermission() {
    return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  // Standortupdates von GPS und Netzwerk anfordern, soweit die Provider eingeschaltet sind.
  @SuppressLint("MissingPermission")
  private void startLocation() {
    locations = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Clearing first avoids a second registration when onStartCommand runs again.
    locations.removeUpdates(listener);
    for (String provider : new String[]{ LocationManager.GPS_PROVIDER,
                                         LocationManager.NETWORK_PROVIDER }) {
      try {
        // Disabled providers are skipped; with none enabled no fixes arrive, so nothing is sent
        // while the meeting check still runs.
        if (!locations.isProviderEnabled(provider)) continue;
        // minTime 5 s, minDistance 0: ob gesendet wird, entscheidet der Listener.
        locations.requestLocationUpdates(provider, SEND_EVERY, 0, listener, Looper.getMainLooper());
      } catch (SecurityException | IllegalArgumentException e) {
        // Provider nicht verfuegbar: ueberspringen
      }
    }
  }

  private void send() {
    // The local copy makes the posted request send exactly this fix even if latest changes
    // meanwhile.
    Location fix = latest;
    if (fix == null || net == null) return;
    // sent and sentAt are updated before the request succeeds, so a failed POST still counts for
    // the rate limit and the heartbeat retries later.
    sent = fix;
    sentAt = System.currentTimeMillis();
    net.post(() -> {
      try {
        JSONObject b = new JSONObject();
        b.put("lat", fix.getLatitude());
        b.put("lng", fix.getLongitude());
        if (fix.hasAccuracy()) b.put("acc", fix.getAccuracy());
        // handle ends sharing on 404 or 403; every other code is ignored.
        handle(request("POST", "/api/s/" + slug + "/pos", b.toString(), key));
      } catch (Exception e) {
        // Einzelne Fehlschlaege ignorieren; spaeteres Senden versucht es erneut.
      }
    });
  }

  private void checkMeeting() {
    try {
      String[] out = new String[1];
      // The response body lands in out[0] only on 200.
      int code = request("GET", "/api/s/" + slug, null, key, out);
      // handle runs first, so 404 or 403 ends sharing; the body is parsed only on 200.
      if (handle(code) && code == HttpURLConnection.HTTP_OK) {
        // Ablaufzeit aktualisieren, das Treffen kann verlaengert worden sein
        expiresAt = new JSONObject(out[0]).optLong("expires_at", expiresAt);
        prefs(this).edit().putLong("expires", expiresAt).apply();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_ONGOING, notification());
      }
    } catch (Exception e) {
      // Netzfehler: weiter teilen
    }
    // Ablaufzeit + 60 Sekunden vorbei: Teilen beenden
    if (expiresAt > 0 && System.currentTimeMillis() / 1000 > expiresAt + 60) gone();
  }

  /** Server-Antwort auswerten; 404/403 heissen: das Treffen ist weg. */
  private boolean handle(int code) {
    if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_FORBIDDEN) { gone(); return false; }
    return true;
  }

  /** Das Treffen gibt es nicht mehr: auf dem Hauptthread beenden. */
  private void gone() {
    // finish changes the service lifecycle, so it is posted to the main thread, as callers run on
    // the net thread.
    new Handler(Looper.getMainLooper()).post(() -> finish(ENDED_GONE));
  }

  // ── Binda-API, kleinstmoeglich (keine weitere Bibliothek im Hintergrund) ──────────────────────

  static int request(String method, String path, String body, String key) throws Exception {
    return request(method, path, body, key, null);
  }

  static int request(String method, String path, String body, String key, String[] out) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
    try {
      c.setRequestMethod(method);
      // Both timeouts bound how long the net thread blocks; queued sends and timer runs wait
      // meanwhile.
      c.setConnectTimeout(15000);
      c.setReadTimeout(20000);
      // The key goes as a header on every request, GET included.
      c.setRequestProperty("X-Binda-Key", key);
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
          os.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = c.getResponseCode();
      // The body is read only on 200 and when out is given; lines are joined without separators.
      if (out != null && code == HttpURLConnection.HTTP_OK) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
            new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
          for (String line; (line = r.readLine()) != null; ) sb.append(line);
        }
        out[0] = sb.toString();
      }
      return code;
    } finally {
      // Runs on success and on exceptions alike.
      c.disconnect();
    }
  }

  // ── Benachrichtigung ──────────────────────────────────────────────────────────────────────────

  private void channel() {
    // Channels exist from API 26; below that the builder is created without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel c = new NotificationChannel(CHANNEL, "Standort teilen",
        NotificationManager.IMPORTANCE_LOW);
    c.setDescription("Zeigt an, solange binDa! deinen Standort mit einem Treffen teilt.");
    c.setShowBadge(false);
    getSystemService(NotificationManager.class).createNotificationChannel(c);
  }

  private Notification notification() {
    // Tapping opens MainActivity with the meeting URL as data; with SINGLE_TOP a running activity
    // gets it through onNewIntent.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(Intent.ACTION_VIEW,
          Uri.parse(BASE + "/" + slug), this, MainActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    String until = "";
    if (expiresAt > 0) {
      // expiresAt is in seconds, hence the factor 1000 for Date.
      until = " Das Treffen läuft bis " + new SimpleDateFormat("HH:mm", Locale.GERMANY)
          .format(new Date(expiresAt * 1000)) + " Uhr.";
    }
    String text = "Die anderen im Treffen sehen, wo du bist." + until;

    Notification.Builder n = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);

    n.setSmallIcon(R.drawable.ic_stat_binda)
     .setContentTitle("Du teilst deinen Standort")
     .setContentText(text)
     .setStyle(new Notification.BigTextStyle().bigText("Die anderen im Treffen sehen, wo du bist – auch wenn binDa! nicht offen ist." + until))
     .setContentIntent(open)
     .setOngoing(true)
     .setShowWhen(false)
     .setColor(0xFFFF5C8A)
     .addAction(new Notification.Action.Builder(null, "Pausieren",
         PendingIntent.getService(this, 1, intent(this).setAction(ACTION_PAUSE),
             PendingIntent.FLAG_IMMUTABLE)).build())
     .addAction(new Notification.Action.Builder(null, "Beenden",
         PendingIntent.getService(this, 2, intent(this).setAction(ACTION_STOP),
             PendingIntent.FLAG_IMMUTABLE)).build());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // From API 31 this shows the notification at once instead of letting the system delay it.
      n.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    return n.build();
  }
}
