/*
 * The launcher activity: shows the configured player page full screen in a WebView that stays on
 * that page and its trivia pages, and holds a hidden settings panel, opened with the remote's MENU
 * key and closed with BACK, whose one button checks for a store update. StoreUpdates follows the
 * activity's lifecycle and opens the panel when an automatic check finds a release to offer.
 */
package com.ixretec.posterwall.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.net.URI;

public final class MainActivity extends Activity {
  StoreUpdates updates;
  WebView player;
  LinearLayout settings;
  Button check;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    PlayerOrigin origin = new PlayerOrigin(BuildConfig.PLAYER_URL);
    player = new WebView(this);
    player.getSettings().setJavaScriptEnabled(true);
    player.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true refuses the navigation; a URL that doesn't parse is refused too.
        try {
          URI target = URI.create(url);
          return !origin.isPage(target) && !origin.isTriviaPage(target);
        } catch (IllegalArgumentException malformed) {
          return true;
        }
      }
    });
    check = new Button(this);
    check.setText("Check for updates");
    check.setOnClickListener(view -> updates.check(true));
    settings = new LinearLayout(this);
    settings.setGravity(Gravity.CENTER);
    settings.setBackgroundColor(0xCC000000);
    settings.addView(check);
    settings.setVisibility(View.GONE);
    FrameLayout root = new FrameLayout(this);
    root.addView(player);
    root.addView(settings);
    setContentView(root);
    player.loadUrl(BuildConfig.PLAYER_URL);
    updates = new StoreUpdates(this, () -> updates.offerInSettings(this::openSettings));
  }

  void openSettings() {
    settings.setVisibility(View.VISIBLE);
    check.requestFocus();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode != KeyEvent.KEYCODE_MENU) return super.onKeyDown(keyCode, event);
    openSettings();
    return true;
  }

  @Override
  public void onBackPressed() {
    if (settings.getVisibility() != View.VISIBLE) {
      super.onBackPressed();
      return;
    }
    settings.setVisibility(View.GONE);
    player.requestFocus();
  }

  @Override
  protected void onResume() {
    super.onResume();
    updates.resume();
  }

  @Override
  protected void onPause() {
    updates.pause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    updates.close();
    super.onDestroy();
  }
}
