/*
 * The README's start command, run only when named: hosts MainActivity under Robolectric with the
 * stand-in catalog server serving -Dcatalog, takes the actions of -Dactions and prints what a
 * person would see.
 */
package com.ixretec.posterwall.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;

/**
 * Besides the scripted run, press, advance and lastAttempt are shared with MainActivityTest so
 * that keys and time are driven the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelCastRun {
  /**
   * The screen text printed last; report prints a screen only when it differs, and toasts holds
   * the number of toasts already reported.
   */
  private String seen = "";
  private int toasts;

  @Test
  public void run() throws Exception {
    // try-with-resources closes the server only after the activity is destroyed at the end of the
    // block.
    try (CatalogServer server = new CatalogServer(Path.of(System.getProperty("catalog")))) {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
      MainActivity activity = controller.setup().get();
      report(activity);
      System.out.println("> (1.5 s pass)");
      advance(activity, 1_600);
      report(activity);
      // Actions are comma-separated; with no -Dactions the split yields a single empty string,
      // which the loop skips.
      for (String action : System.getProperty("actions", "").split(",")) {
        if (action.isEmpty()) continue;
        System.out.println("> " + action);
        AlertDialog front = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog is still the latest one, so it is dropped here and keys then go to
        // the activity instead.
        if (front != null && !front.isShowing()) front = null;
        // A name like MENU or BACK maps to its key code, and any name that isn't a key gives
        // KEYCODE_UNKNOWN.
        int key = KeyEvent.keyCodeFromString("KEYCODE_" + action);
        if (action.startsWith("wait")) {
          // wait with nothing after it advances 2 s, and wait 30 advances 30 000 ms.
          String seconds = action.substring(4).trim();
          advance(activity, seconds.isEmpty() ? 2_000 : Long.parseLong(seconds) * 1_000);
        } else if (key != KeyEvent.KEYCODE_UNKNOWN) {
          press(activity, front, key);
        } else if (front != null) {
          // Any other action is matched against the text of the showing dialog's two buttons, and
          // an action that matches neither does nothing.
          for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
            if (action.contentEquals(front.getButton(which).getText())) front.getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        report(activity);
      }
      controller.pause().stop().destroy();
    }
  }

  /**
   * Sends the down and then the up event, to the dialog when one is showing because it sits over
   * the activity and holds focus.
   */
  static void press(MainActivity activity, AlertDialog front, int key) throws Exception {
    // Captured before the key so that settle can tell whether the key started a check.
    long before = lastAttempt(activity);
    for (int phase : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      KeyEvent event = new KeyEvent(phase, key);
      if (front != null) front.dispatchKeyEvent(event); else activity.dispatchKeyEvent(event);
    }
    settle(activity, before);
  }

  /**
   * idleFor runs the main-looper tasks that fall due within millis of simulated time.
   */
  static void advance(MainActivity activity, long millis) throws Exception {
    long before = lastAttempt(activity);
    shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    settle(activity, before);
  }

  // Runs what is due; if a check started since before, first waits (5 s at most) for its result.
  private static void settle(MainActivity activity, long before) throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    if (lastAttempt(activity) == before) return;
    // The check's result reaches the main looper from outside it, so this sleeps in real time, 20
    // ms at a time for up to 250 rounds, until work is queued, and the idle below then runs it.
    for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Reads last_attempt from the activity's preferences, which is 0 before any attempt has been
   * recorded.
   */
  static long lastAttempt(MainActivity activity) {
    return activity.getSharedPreferences("signmixer-store-updates", 0).getLong("last_attempt", 0);
  }

  private void report(MainActivity activity) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String screen = "WebView: " + activity.player.getUrl() + "\nSettings panel: "
        + (activity.settings.getVisibility() == View.VISIBLE ? "[Check for updates]" : "hidden")
        + (activity.isFinishing() ? "\nThe app has closed" : "");
    if (dialog != null && dialog.isShowing())
      screen += "\nDialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage()
          + "\n  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
          + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]";
    // Printing only changed screens keeps repeated reports of an unchanged state out of the
    // output.
    if (!screen.equals(seen)) System.out.println(seen = screen);
    // A rise in the toast count since the last report means that a new toast was shown.
    if (ShadowToast.shownToastCount() > toasts)
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    toasts = ShadowToast.shownToastCount();
    // Drains every started intent so that each one is printed once.
    for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
      System.out.println("Started: " + started.getAction() + " " + started.getData() + " in " + started.getPackage());
  }
}
