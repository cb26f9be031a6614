/*
 * Checks a remote JSON release catalog for a newer build in this app's store channel and offers to
 * open that store. The download runs on a single worker thread, and its result is posted back to
 * the main looper before any field is updated. resume schedules a periodic check, pause cancels
 * it, and close stops everything. The last attempt time and a reminder deferral are kept in shared
 * preferences, so the timing survives restarts.
 */
package com.ixretec.posterwall.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class StoreUpdates implements AutoCloseable {
  private static final String CATALOG = "https://panelcast.example/app-updates/catalog.json";
  /**
   * The "googleTv" flavor maps to "google-play" and every other flavor to "amazon-appstore"; each
   * release's channel must match this value.
   */
  private static final String CHANNEL =
      "googleTv".equals(BuildConfig.FLAVOR) ? "google-play" : "amazon-appstore";
  private static final int MAX_CATALOG_BYTES = 16_384;
  private static final long CHECK_EVERY_MS = 86_400_000;

  private final Activity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Runnable periodic = () -> check(false);
  private final Runnable changed;
  /**
   * Highest qualifying version code from the last successful check, or 0 if there is none; name
   * holds its version name.
   */
  private int available;
  private String name = "";
  private long lastAttempt;
  /**
   * Set while a fetch is in flight, so overlapping checks are dropped.
   */
  private boolean checking;
  private boolean visible;
  private boolean closed;

  StoreUpdates(Activity activity, Runnable changed) {
    this.activity = activity;
    this.changed = changed;
    lastAttempt = activity.getSharedPreferences("signmixer-store-updates", 0)
        .getLong("last_attempt", 0);
  }

  void resume() {
    visible = true;
    handler.removeCallbacks(periodic);
    long now = System.currentTimeMillis();
    // Waits 1.5 s when no attempt is recorded or the stored time is in the future, and otherwise
    // waits for the rest of the 24 h window, at least 1.5 s. A last attempt 20 h ago gives 4 h;
    // one 30 h ago gives 1.5 s.
    long delay = lastAttempt <= 0 || lastAttempt > now
        ? 1500
        : Math.max(1500, CHECK_EVERY_MS - (now - lastAttempt));
    handler.postDelayed(periodic, delay);
  }

  void pause() {
    visible = false;
    handler.removeCallbacks(periodic);
  }

  @Override
  public void close() {
    closed = true;
    pause();
    // shutdownNow interrupts a running fetch; any result it still posts is dropped because closed
    // is checked first.
    worker.shutdownNow();
  }

  void check(boolean manual) {
    // Manual checks pass the same guard, so a request made while hidden or mid-check does nothing.
    if (closed || !visible || checking) return;
    checking = true;
    handler.removeCallbacks(periodic);
    // The attempt is recorded before the fetch, so a failed check also waits a full day before the
    // next periodic try.
    lastAttempt = System.currentTimeMillis();
    activity.getSharedPreferences("signmixer-store-updates", 0).edit()
        .putLong("last_attempt", lastAttempt).apply();
    worker.execute(() -> {
      int latest = 0;
      String latestName = "";
      boolean ok;
      try {
        JSONObject catalog = readCatalog();
        // A schema other than 1 throws into the catch below and counts as a failed check, as does
        // any non-object entry in releases.
        if (catalog.getInt("schema") != 1) throw new IllegalArgumentException("Unknown catalog");
        JSONArray releases = catalog.getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) {
          JSONObject release = releases.getJSONObject(i);
          // Missing fields fall back to 0, "" or false, so an incomplete entry fails the policy
          // instead of throwing.
          int code = release.optInt("version_code", 0);
          String releaseName = release.optString("version_name");
          // Keeps the highest qualifying version code and its name; on a tie, the first entry seen
          // wins.
          if (StoreReleasePolicy.available(release.optString("channel"),
              release.optString("package"), release.optBoolean("published", false), code,
              releaseName, CHANNEL, activity.getPackageName(), BuildConfig.VERSION_CODE)
              && code > latest) {
            latest = code;
            latestName = releaseName;
          }
        }
        ok = true;
      } catch (Exception ignored) {
        ok = false;
      }
      int finalLatest = latest;
      String finalName = latestName;
      boolean finalOk = ok;
      handler.post(() -> {
        if (closed) return;
        checking = false;
        // Successful results are stored even while hidden so offerInSettings can use them later; a
        // failed check keeps the last ones. The next periodic check is scheduled only while visible.
        if (finalOk) {
          available = finalLatest;
          name = finalName;
        }
        if (!visible) return;
        handler.postDelayed(periodic, CHECK_EVERY_MS);
        if (!finalOk) {
          if (manual) notice("Could not check for updates. Playback continues. Try again later.");
          return;
        }
        if (available == 0) {
          if (manual) notice("No newer published PanelCast release is listed. You can also check the store.");
          return;
        }
        // Automatic checks only report through changed; manual checks show the dialog at once.
        if (manual) offer(); else changed.run();
      });
    });
  }

  /**
   * Runs openSettings and shows the offer only when a release is known and the reminder policy
   * says it is due; returns whether it did.
   */
  boolean offerInSettings(Runnable openSettings) {
    if (closed || !visible || available == 0) return false;
    SharedPreferences prefs = activity.getSharedPreferences("signmixer-store-updates", 0);
    if (!UpdatePromptPolicy.due(available, prefs.getInt("reminder_version", 0),
        prefs.getLong("reminder_at", 0), System.currentTimeMillis())) return false;
    openSettings.run();
    offer();
    return true;
  }

  private void offer() {
    // Records a deferral as soon as the dialog is shown, so the prompt stays away for a day even
    // if the dialog is dismissed with no choice.
    later();
    String storeName = CHANNEL.equals("google-play")
        ? "Google Play" : "Amazon Appstore";
    new AlertDialog.Builder(activity)
        .setTitle("A PanelCast update is available")
        .setMessage("A new version of PanelCast (" + name + ") is available. Would you like to download it?\n\nOpen "
            + storeName + " to update. Playback continues if you choose Later.")
        .setNegativeButton("Later", (dialog, which) -> later())
        .setPositiveButton("Open " + storeName, (dialog, which) -> openStore())
        .show();
  }

  private void later() {
    activity.getSharedPreferences("signmixer-store-updates", 0).edit()
        .putInt("reminder_version", available)
        .putLong("reminder_at", System.currentTimeMillis())
        .apply();
  }

  private void openStore() {
    try {
      // Google Play gets a market link pinned to the Play Store package, and any other channel
      // gets an Amazon Appstore link; a RuntimeException, such as no app to handle the link, falls
      // back to a toast.
      String scheme = CHANNEL.equals("google-play") ? "market://details?id=" : "amzn://apps/android?p=";
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + activity.getPackageName()));
      if (CHANNEL.equals("google-play")) intent.setPackage("com.android.vending");
      activity.startActivity(intent);
    } catch (RuntimeException ignored) {
      notice("Open your TV’s app store and search for PanelCast to update it.");
    }
  }

  private void notice(String text) {
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
  }

  private static JSONObject readCatalog() throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(CATALOG).openConnection();
    try {
      // Redirects are not followed, so a 3xx response fails the check like any other non-200 code.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(5_000);
      connection.setRequestProperty("Cache-Control", "no-cache");
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IllegalArgumentException("Catalog unavailable");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Stops as soon as the body would pass 16,384 bytes, before that chunk is written.
          if (output.size() + read > MAX_CATALOG_BYTES)
            throw new IllegalArgumentException("Catalog too large");
          output.write(buffer, 0, read);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }
}
