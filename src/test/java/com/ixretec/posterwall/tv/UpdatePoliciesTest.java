/*
 * The rules of StoreReleasePolicy, which release qualifies, and UpdatePromptPolicy, when it is
 * offered again.
 */
package com.ixretec.posterwall.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePoliciesTest {
  private static final String APP = "com.ixretec.posterwall.tv";
  private static final String NAME_80 = "1".repeat(80);

  private static boolean available(String channel, String app, boolean published, int code, String name) {
    // Fixes the expected channel to google-play, the package to APP and the installed version code
    // to 62.
    return StoreReleasePolicy.available(channel, app, published, code, name, "google-play", APP, 62);
  }

  @Test
  public void releaseQualifiesOnlyWhenEveryConditionHolds() {
    // A name of 80 characters passes while 81 fails, an empty or null name fails, and version code
    // 62, equal to the installed one, fails.
    assertTrue(available("google-play", APP, true, 63, NAME_80));
    assertFalse(available("amazon-appstore", APP, true, 63, "1.0.33"));
    assertFalse(available("google-play", "com.other.app", true, 63, "1.0.33"));
    assertFalse(available("google-play", APP, false, 63, "1.0.33"));
    assertFalse(available("google-play", APP, true, 62, "1.0.33"));
    assertFalse(available("google-play", APP, true, 63, ""));
    assertFalse(available("google-play", APP, true, 63, null));
    assertFalse(available("google-play", APP, true, 63, NAME_80 + "1"));
  }

  @Test
  public void deferredVersionWaitsADay() {
    long now = 1_000_000_000L;
    long day = 86_400_000L;
    // When the first two codes match, the third argument must lie a full day (86 400 000 ms)
    // before now: one millisecond short is false, and exactly a day is true.
    assertFalse(UpdatePromptPolicy.due(63, 63, now - day + 1, now));
    assertTrue(UpdatePromptPolicy.due(63, 63, now - day, now));
    // A different first code is due at once, as are a third argument of 0 and one later than now.
    // Code 0 is never due.
    assertTrue(UpdatePromptPolicy.due(64, 63, now - 1, now));
    assertTrue(UpdatePromptPolicy.due(63, 63, 0, now));
    assertTrue(UpdatePromptPolicy.due(63, 63, now + 1, now));
    assertFalse(UpdatePromptPolicy.due(0, 0, 0, now));
  }
}
