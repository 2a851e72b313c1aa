/*
 * Hosts the web app in a Capacitor bridge activity and forwards incoming meeting links to its
 * WebView, both at launch and when a new intent reaches the running activity.
 */
package de.gartalia.binda;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge built there includes the plugin.
    registerPlugin(BindaSharePlugin.class);
    super.onCreate(savedInstanceState);
    openLink(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    openLink(intent);
  }

  // Oeffnet https-Links auf die eigene Seite in der WebView, wenn der Pfad die Startseite
  // oder eine Treffenadresse ist und die WebView nicht schon dort steht.
  private void openLink(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || getBridge() == null) return;
    Uri base = Uri.parse(BindaShareService.BASE);
    // Only https links to the same host as BASE are accepted.
    if (!"https".equals(uri.getScheme()) || !base.getHost().equals(uri.getHost())) return;
    // nur Startseite oder Treffenadresse (vier Woerter mit Bindestrich), kein /api
    String path = uri.getPath() == null ? "/" : uri.getPath();
    // "/", "/" plus four lowercase words joined by hyphens, optionally with a trailing slash,
    // match; "/api/s/x" does not.
    if (!path.matches("/([a-z]+(-[a-z]+){3})?/?")) return;
    String url = BindaShareService.BASE + path;
    // Skips the reload when the WebView already shows this URL; the load is posted to the WebView.
    if (url.equals(getBridge().getWebView().getUrl())) return;
    getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
  }
}
