/*
 * Unit tests of RustAdblockEngine's rule matching using its Java matcher. Each test builds an
 * engine and feeds it rule text through add, one rule per line. isBlocked(url, page) returns a
 * BlockInfo holding isBlock and the filter that matched. The element-hiding lookups take either a
 * page URL or lists of ids and classes.
 */
package com.cyvolio.android.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The engine as AdBlockerJump and the browser bridge call it, here with the Java matcher (no native
 * library on this host).
 */
public class RustAdblockEngineTest {
    private static final String PAGE = "https://news.example.org/";

    @Test
    public void b9_rulesBlockAndHide() {
        RustAdblockEngine engine = new RustAdblockEngine();
        assertTrue(engine.isInit());
        // A line starting with "!" is a comment; "@@" makes an exception to the "||" rule;
        // "example.org##" limits .promo to that site; "###top-ad" hides the id selector #top-ad.
        engine.add("! a comment\n||ads.example.com^\n@@||ads.example.com/allowed/\nexample.org##.promo\n##.sponsor > a\n###top-ad");

        RustAdblockEngine.BlockInfo hit = engine.isBlocked("https://cdn.ads.example.com/x.js", PAGE);
        assertTrue(hit.isBlock);
        assertEquals("||ads.example.com^", hit.filter);
        // The exception beats the block rule even though both match the URL.
        assertFalse(engine.isBlocked("https://ads.example.com/allowed/x.js", PAGE).isBlock);
        // notads.example.com is not matched, because "||" anchors at a host label boundary; when
        // nothing matches, filter is null.
        RustAdblockEngine.BlockInfo pass = engine.isBlocked("https://notads.example.com/x.js", PAGE);
        assertFalse(pass.isBlock);
        assertNull(pass.filter);

        List<String> hidden = engine.getElementHidingSelectors("https://www.example.org/page");
        assertTrue(hidden.containsAll(Arrays.asList(".promo", ".sponsor > a", "#top-ad")));
        assertFalse(engine.getElementHidingSelectors("https://example.net/").contains(".promo"));
        // Only generic selectors whose id or class is among the given ids "main,top-ad" or classes
        // "sponsor,box" are returned; the site-scoped .promo is not among them.
        assertEquals(Arrays.asList("#top-ad", ".sponsor > a"), engine.getElementHidingSelectorsWithIdsClasses("main,top-ad", "sponsor,box", ""));
    }

    @Test
    public void anchorsSeparatorsAndOptions() {
        RustAdblockEngine engine = new RustAdblockEngine();
        // One rule per case: "|" anchors at the URL start, a trailing "|" anchors at the end, "*"
        // is a wildcard, "^" is a separator, and "$" adds options.
        engine.add("|http://track.\n/banner/*.gif|\nadserver^\n||pixel.test^$third-party\n||only.test^$domain=a.test");
        assertTrue(engine.isBlocked("http://track.site.test/p", PAGE).isBlock);
        // The start anchor fails when the text only appears later in the query.
        assertFalse(engine.isBlocked("https://site.test/?u=http://track.", PAGE).isBlock);
        assertEquals("/banner/*.gif|", engine.isBlocked("https://site.test/banner/2/a.gif", PAGE).filter);
        // The end anchor fails because "?x=1" follows ".gif".
        assertFalse(engine.isBlocked("https://site.test/banner/a.gif?x=1", PAGE).isBlock);
        assertTrue(engine.isBlocked("https://site.test/adserver/x", PAGE).isBlock);
        assertTrue(engine.isBlocked("https://site.test/adserver", PAGE).isBlock);
        // "^" matches "/" or the URL end, but not the letter "s" in "adservers".
        assertFalse(engine.isBlocked("https://site.test/adservers/x", PAGE).isBlock);
        // pixel.test loaded from news.example.org counts as third-party, so the rule applies.
        assertEquals("||pixel.test^$third-party", engine.isBlocked("https://pixel.test/p.gif", PAGE).filter);
        // $domain=a.test only applies on pages of a.test, and PAGE is on news.example.org.
        assertFalse(engine.isBlocked("https://only.test/x", PAGE).isBlock);
    }
}
