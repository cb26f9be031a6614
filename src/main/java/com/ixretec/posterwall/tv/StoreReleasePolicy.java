/*
 * Decides whether one catalog release is a usable update: published, same channel and app id, a
 * higher version code, and a name of 1 to 80 characters.
 */
package com.ixretec.posterwall.tv;

final class StoreReleasePolicy {
  static boolean available(
      String channel,
      String appId,
      boolean published,
      int latestCode,
      String latestName,
      String installedChannel,
      String installedAppId,
      int installedCode
  ) {
    return published &&
        installedChannel.equals(channel) &&
        installedAppId.equals(appId) &&
        latestCode > installedCode &&
        latestName != null &&
        !latestName.isEmpty() &&
        latestName.length() <= 80;
  }
}
