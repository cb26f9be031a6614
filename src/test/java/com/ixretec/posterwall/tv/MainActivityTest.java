/*
 * PanelCast's jobs through MainActivity, under Robolectric, against the stand-in catalog server.
 */
package com.ixretec.posterwall.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CatalogServer;

/**
 * Every test runs MainActivity against a CatalogServer that reads target/test-catalog.json at each
 * request, so writing or deleting that file between checks changes what the next check finds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A catalog holding one published google-play release of this package with version code 63,
   * which the offer tests expect to be offered.
   */
  private static final String NEWER = "{\"schema\":1,\"releases\":[{\"channel\":\"google-play\","
      + "\"package\":\"com.ixretec.posterwall.tv\",\"published\":true,\"version_code\":63,"
      + "\"version_name\":\"1.0.33\"}]}";
  /**
   * A relative path, resolved against the working directory that the tests run in.
   */
  private final Path catalog = Path.of("target", "test-catalog.json");
  private CatalogServer server;

  private ActivityController<MainActivity> start(String body) throws Exception {
    // A null body deletes the file so that the server answers 404 and any check made during the
    // test fails.
    if (body != null) Files.writeString(catalog, body); else Files.deleteIfExists(catalog);
    if (server == null) server = new CatalogServer(catalog);
    // setup() takes the activity through onCreate, onStart and onResume, so StoreUpdates has
    // already been resumed when the test gets the activity.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  @After
  public void stop() {
    // Stopping the server frees port 443 before the next test binds it again.
    server.close();
  }

  /**
   * MENU opens the panel, and openSettings focuses the Check button, so DPAD_CENTER presses it and
   * starts a manual check; press waits for the result when last_attempt changed. The dialog
   * returned is the latest one, which may come from an earlier check.
   */
  private static AlertDialog checkFromSettings(MainActivity activity) throws Exception {
    PanelCastRun.press(activity, null, KeyEvent.KEYCODE_MENU);
    PanelCastRun.press(activity, null, KeyEvent.KEYCODE_DPAD_CENTER);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Checking the title first makes a click aimed at the wrong dialog fail, and idling afterwards
   * runs what the click posted, such as a toast or a started activity.
   */
  private static void click(AlertDialog dialog, int which) {
    assertEquals("A PanelCast update is available", shadowOf(dialog).getTitle());
    dialog.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * shouldOverrideUrlLoading returns false for a trivia page beside the player page, which lets
   * the WebView follow it, and true for another host, which refuses it.
   */
  @Test
  public void startShowsPlayerPageAndKeepsNavigationOnItsPages() throws Exception {
    MainActivity activity = start(null).get();
    assertEquals("https://panelcast.example/player.php", activity.player.getUrl());
    WebViewClient client = shadowOf(activity.player).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(activity.player, "https://panelcast.example/trivia/tv"));
    assertTrue(client.shouldOverrideUrlLoading(activity.player, "https://other.example/player.php"));
  }

  /**
   * 1.6 s of looper time is enough for the automatic check to run, and because the offer goes
   * through openSettings, both the panel and the Check button's focus are asserted.
   */
  @Test
  public void automaticCheckOpensSettingsWithTheOffer() throws Exception {
    MainActivity activity = start(NEWER).get();
    PanelCastRun.advance(activity, 1_600);
    assertEquals(View.VISIBLE, activity.settings.getVisibility());
    assertTrue(activity.check.isFocused());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  /**
   * Declines the offer, fails a check against a deleted catalog, then clears the preferences so
   * that the deferral from the decline is dropped and offerInSettings reports true again. A
   * catalog with no releases then gives the no-newer toast.
   */
  @Test
  public void manualCheckShowsOfferOrTellsWhyNot() throws Exception {
    MainActivity activity = start(NEWER).get();
    click(checkFromSettings(activity), AlertDialog.BUTTON_NEGATIVE);
    Files.delete(catalog);
    checkFromSettings(activity);
    assertEquals("Could not check for updates. Playback continues. Try again later.",
        ShadowToast.getTextOfLatestToast());
    activity.getSharedPreferences("signmixer-store-updates", 0).edit().clear().commit();
    assertTrue(activity.updates.offerInSettings(activity::openSettings));
    Files.writeString(catalog, "{\"schema\":1,\"releases\":[]}");
    checkFromSettings(activity);
    assertEquals("No newer published PanelCast release is listed. You can also check the store.",
        ShadowToast.getTextOfLatestToast());
  }

  /**
   * The first positive click starts the store intent. checkActivities(true) makes startActivity
   * throw for an intent that no activity resolves, so the second click falls back to the toast. A
   * negative click defers, after which offerInSettings returns false.
   */
  @Test
  public void offerOpensPlayStoreFallsBackToNoticeAndLaterDefers() throws Exception {
    MainActivity activity = start(NEWER).get();
    click(checkFromSettings(activity), AlertDialog.BUTTON_POSITIVE);
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals("market://details?id=com.ixretec.posterwall.tv", store.getDataString());
    assertEquals("com.android.vending", store.getPackage());
    shadowOf(activity.getApplication()).checkActivities(true);
    click(checkFromSettings(activity), AlertDialog.BUTTON_POSITIVE);
    assertEquals("Open your TV’s app store and search for PanelCast to update it.",
        ShadowToast.getTextOfLatestToast());
    click(checkFromSettings(activity), AlertDialog.BUTTON_NEGATIVE);
    assertFalse(activity.updates.offerInSettings(activity::openSettings));
  }

  /**
   * While paused, 2 s pass and last_attempt stays 0, so no check ran. After resume one check is
   * recorded, and the preferences outlive the destroyed activity. A new activity makes no attempt
   * in 23 h and makes one after the 24th hour.
   */
  @Test
  public void pauseCancelsCheckAndRestartWaitsOutTheDay() throws Exception {
    ActivityController<MainActivity> first = start(null);
    first.pause();
    PanelCastRun.advance(first.get(), 2_000);
    assertEquals(0, PanelCastRun.lastAttempt(first.get()));
    first.resume();
    PanelCastRun.advance(first.get(), 1_600);
    long checked = PanelCastRun.lastAttempt(first.get());
    first.pause().stop().destroy();
    MainActivity second = start(null).get();
    PanelCastRun.advance(second, 23 * 3_600_000);
    assertEquals(checked, PanelCastRun.lastAttempt(second));
    PanelCastRun.advance(second, 3_600_000);
    assertTrue(PanelCastRun.lastAttempt(second) > checked);
  }
}
