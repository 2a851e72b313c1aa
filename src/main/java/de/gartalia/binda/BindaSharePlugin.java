/*
 * Capacitor plugin through which the web app starts, stops and asks about location sharing. The
 * meeting goes into BindaShareService's preferences, where the service reads it when it starts.
 */
package de.gartalia.binda;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "BindaShare", permissions = {
  @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION,
                                              Manifest.permission.ACCESS_COARSE_LOCATION }),
  @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
})
public class BindaSharePlugin extends Plugin {

  // Teilen starten: Treffen, Schluessel und Ablaufzeit (Sekunden) merken, Dienst starten.
  @PluginMethod public void start(PluginCall call) {
    if (call.getString("slug") == null || call.getString("key") == null) {
      call.reject("slug und key fehlen");
      return;
    }
    if (getPermissionState("location") != PermissionState.GRANTED) {
      // The notification permission exists from API 33; without location the service stops itself.
      requestPermissionForAliases(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          ? new String[]{ "location", "notifications" } : new String[]{ "location" }, call, "share");
      return;
    }
    share(call);
  }

  @PermissionCallback private void share(PluginCall call) {
    Context ctx = getContext();
    // optLong, as a JSON number below 2^31 arrives as an Integer, which getLong does not take.
    BindaShareService.prefs(ctx).edit().putString("slug", call.getString("slug"))
      .putString("key", call.getString("key"))
      .putLong("expires", call.getData().optLong("expires", 0)).apply();
    ContextCompat.startForegroundService(ctx, BindaShareService.intent(ctx));
    call.resolve();
  }

  // Teilen beenden wie mit "Beenden" in der Benachrichtigung.
  @PluginMethod public void stop(PluginCall call) {
    getContext().startService(BindaShareService.intent(getContext())
        .setAction(BindaShareService.ACTION_STOP));
    call.resolve();
  }

  @PluginMethod public void status(PluginCall call) {
    SharedPreferences p = BindaShareService.prefs(getContext());
    JSObject r = new JSObject();
    r.put("running", BindaShareService.running);
    r.put("slug", BindaShareService.runningSlug);
    r.put("ended", p.getString("ended", null));
    r.put("endedSlug", p.getString("endedSlug", null));
    call.resolve(r);
  }
}
