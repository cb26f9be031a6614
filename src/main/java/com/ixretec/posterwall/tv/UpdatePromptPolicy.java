/*
 * An update is due unless that same version was deferred less than a day ago; unset or future
 * timestamps also count as due.
 */
package com.ixretec.posterwall.tv;

final class UpdatePromptPolicy {
  static boolean due(int available, int remindedVersion, long remindedAt, long now) {
    return available > 0 && (available != remindedVersion ||
        remindedAt <= 0 || remindedAt > now || now - remindedAt >= 86_400_000);
  }
}
