/*
 * The rules by which PlayerOrigin accepts the player URL and sorts other URIs.
 */
package com.ixretec.posterwall.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Set;

import org.junit.Test;

/**
 * The player page sits under /app/, so pages, bundled files, trivia and api are all judged
 * relative to that directory.
 */
public class PlayerOriginTest {
  private final PlayerOrigin origin = new PlayerOrigin("https://panelcast.example/app/player.php");

  private static URI at(String path) {
    return URI.create("https://panelcast.example" + path);
  }

  @Test
  public void acceptsOnlyAPlainHttpsPlayerPage() {
    // In turn these fail for an http scheme, a missing host, user info, a query, a fragment and a
    // last segment other than player.php.
    for (String url : new String[] {"http://a.example/player.php", "https:///player.php",
        "https://me@a.example/player.php", "https://a.example/player.php?id=1",
        "https://a.example/player.php#top", "https://a.example/myplayer.php"})
      assertThrows(url, IllegalArgumentException.class, () -> new PlayerOrigin(url));
  }

  @Test
  public void sameOriginTakesTheImplicitPortAs443() {
    // An explicit :443 matches the implicit https port, while port 8443 or another host does not
    // match.
    assertTrue(origin.sameOrigin(at(":443/x")));
    assertFalse(origin.sameOrigin(at(":8443/x")));
    assertFalse(origin.sameOrigin(URI.create("https://other.example/x")));
  }

  @Test
  public void sortsThePageBundledFilesTriviaAndApi() {
    assertTrue(origin.isPage(at("/app/player.php")));
    assertFalse(origin.isPage(at("/player.php")));
    Set<String> allowed = Set.of("img/a.png");
    // The player page maps to index.html; other paths under /app/ map to their relative path only
    // when it is in the allowed set, and paths outside /app/ map to null.
    assertEquals("index.html", origin.bundledPath(at("/app/player.php"), allowed));
    assertEquals("img/a.png", origin.bundledPath(at("/app/img/a.png"), allowed));
    assertNull(origin.bundledPath(at("/app/img/b.png"), allowed));
    assertNull(origin.bundledPath(at("/img/a.png"), allowed));
    // Under /app/trivia/, promo counts as a page, while app.js is a resource and not a page, and
    // other.js is neither.
    assertTrue(origin.isTriviaPage(at("/app/trivia/promo")));
    assertFalse(origin.isTriviaPage(at("/app/trivia/app.js")));
    assertTrue(origin.isTriviaResource(at("/app/trivia/app.js")));
    assertFalse(origin.isTriviaResource(at("/app/trivia/other.js")));
    // api.php counts only on the same origin as the player page.
    assertTrue(origin.isApi(at("/app/api.php")));
    assertFalse(origin.isApi(URI.create("https://other.example/app/api.php")));
  }
}
