/*
 * Validates a configured player page URL and sorts other URIs against it: same HTTPS host and
 * port, the page itself, files bundled beside it, trivia pages and resources, or the API endpoint.
 * The constructor fixes the page and derives the directory prefix that every path check builds on.
 */
package com.ixretec.posterwall.tv;

import java.net.URI;
import java.util.Set;

public final class PlayerOrigin {
  private final URI page;
  private final String base;

  public PlayerOrigin(String url) {
    page = URI.create(url);
    // Only a plain https URL with a host and no user info, query or fragment, whose path ends in
    // /player.php, is accepted; anything else throws IllegalArgumentException.
    if (!"https".equals(page.getScheme()) || page.getHost() == null ||
        page.getRawUserInfo() != null || page.getRawQuery() != null ||
        page.getRawFragment() != null || !page.getPath().endsWith("/player.php"))
      throw new IllegalArgumentException("Expected an HTTPS Posterwall player URL");
    // Keeps the path up to and including the last slash, so "/app/player.php" gives the base
    // "/app/".
    base = page.getPath().substring(0, page.getPath().lastIndexOf('/') + 1);
  }

  public boolean sameOrigin(URI candidate) {
    return "https".equals(candidate.getScheme()) &&
        page.getHost().equalsIgnoreCase(candidate.getHost()) &&
        port(page) == port(candidate) && candidate.getRawUserInfo() == null;
  }

  private static int port(URI source) {
    // A missing port counts as 443, so an explicit :443 matches an implicit one.
    return source.getPort() == -1 ? 443 : source.getPort();
  }

  public boolean isPage(URI candidate) {
    return sameOrigin(candidate) && page.getRawPath().equals(candidate.getRawPath());
  }

  /**
   * Maps the page itself to "index.html", and any other path under base to its relative name if
   * that name is in allowed; "/app/img/a.png" yields "img/a.png". Anything else gives null.
   */
  public String bundledPath(URI candidate, Set<String> allowed) {
    if (!sameOrigin(candidate)) return null;
    if (page.getRawPath().equals(candidate.getRawPath())) return "index.html";
    String requested = candidate.getRawPath();
    if (requested != null && requested.startsWith(base)) {
      String relative = requested.substring(base.length());
      if (allowed.contains(relative)) return relative;
    }
    return null;
  }

  public boolean isTriviaPage(URI candidate) {
    return sameOrigin(candidate) &&
        ((base + "trivia/tv").equals(candidate.getRawPath()) ||
            (base + "trivia/promo").equals(candidate.getRawPath()));
  }

  public boolean isTriviaResource(URI candidate) {
    if (!sameOrigin(candidate)) return false;
    String path = candidate.getRawPath();
    return isTriviaPage(candidate) || (base + "trivia/api").equals(path) ||
        (base + "trivia/app.js").equals(path) ||
        (base + "trivia/style.css").equals(path) ||
        (base + "trivia/media").equals(path) ||
        (base + "trivia/library-media").equals(path);
  }

  public boolean isApi(URI candidate) {
    return sameOrigin(candidate) && (base + "api.php").equals(candidate.getRawPath());
  }
}
