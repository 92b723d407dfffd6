/*
 * Tests LessonFetcher against a copy of the site folder served by LessonSite, and also tests its
 * pure parsing helpers. The first test chains every step through one OfflineStore, so each later
 * assertion depends on what the earlier saves stored: page resources, reuse across lessons, audio,
 * and then failures that must leave the store as it was. The other two tests feed fixed strings to
 * reference extraction, URL resolution, the audio size estimate and content-type parsing.
 */
package com.selvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selvirio.site.LessonSite;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LessonFetcherTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savesPageStylesheetsTheirUrlsRedirectsAndAudio() throws Exception {
        // The site is copied into a fresh temporary folder so nothing touches the stubs, and the
        // finally block stops the server even when an assertion fails.
        LessonSite site = LessonSite.start(MainActivityTest.copySite(tmp.newFolder()));
        try {
            OfflineStore store = new OfflineStore(tmp.newFolder());
            LessonFetcher.Outcome out = LessonFetcher.saveLesson(MainActivityTest.LESSON,
                    null, store, null);
            assertEquals("الأفعال & الأزمنة", out.title);
            assertEquals("7d3f0a12-4b8e-4c6a-9e21-0f5b6c7d8e90", out.lessonId);
            assertEquals(0, out.failed);
            for (String u : new String[] {"css/site.css", "css/fonts.css", "img/pattern.svg",
                    "img/icon.svg", "go/js/lesson.js", "js/lesson.js"}) {
                assertTrue(u, store.has(MainActivityTest.HOME + u));
            }
            assertTrue(store.has("https://media.example/img/verbs.svg"));
            assertEquals(6, out.fetched);

            // The second lesson reuses the stylesheets the first one stored.
            LessonFetcher.Outcome colors = LessonFetcher.saveLesson(MainActivityTest.COLORS,
                    null, store, null);
            assertEquals(1, colors.fetched);
            assertEquals(0, colors.failed);

            LessonFetcher.AudioOutcome audio = LessonFetcher.saveAudio(MainActivityTest.LESSON,
                    out.lessonId, null, store, null);
            assertTrue(audio.full && audio.summary);
            // The expected byte total is 2 * 44 + 8000 * 5 = 40088.
            assertEquals(2 * 44 + 8000 * 5, audio.bytes);
            assertTrue(store.lesson(MainActivityTest.LESSON).audioFull);
            // A second audio save for a lesson whose audio is already full reports 0 bytes, so
            // nothing is fetched again.
            assertEquals(0, LessonFetcher.saveAudio(MainActivityTest.LESSON, out.lessonId,
                    null, store, null).bytes);

            try {
                LessonFetcher.saveLesson(MainActivityTest.HOME + "lessons/gone", null, store, null);
                fail("a missing page saves nothing");
            } catch (IOException expected) {
                // The count stays at the two lessons saved above, so a page that fails to load
                // adds no entry.
                assertEquals(2, store.lessonCount());
            }
            try {
                LessonFetcher.saveAudio(MainActivityTest.COLORS, "", null, store, null);
                fail("audio needs the lesson id");
            } catch (IOException expected) {
                // An empty lesson id makes saveAudio throw, and the COLORS entry keeps audioFull
                // false.
                assertFalse(store.lesson(MainActivityTest.COLORS).audioFull);
            }
        } finally {
            site.stop();
        }
    }

    @Test
    public void findsTheResourcesAPageAndItsStylesheetsLoad() {
        // The query holds a slash, yet relative refs resolve under /lessons/, so the query is not
        // treated as part of the path.
        String base = "https://a.example/lessons/x?y=1/2";
        List<String> refs = LessonFetcher.refsFromHtml("<html><head>"
                + "<script SRC='/js/a.js'></script><link rel=\"preload stylesheet\" href=\"s.css\">"
                + "<link rel=canonical href=/not.html><link rel=\"icon\" href=\"//cdn.example/i.png\">"
                + "</head><body style=\"background:url( '../bg.png' )\">"
                + "<img data-src=\"lazy.png\" srcset=\"a.png 1x, b.png 2x\">"
                + "<img src=\"data:image/png;base64,AA\"><video poster=\"p.jpg\"></video>"
                + "<a href=\"mailto:x@y.example\">m</a><img src=\"#top\"></body></html>", base);
        // data:, mailto: and fragment-only refs and the canonical link are left out, and srcset
        // gives each candidate. The order is not the document's: srcset entries come before
        // data-src, and the inline style url comes last.
        assertEquals(Arrays.asList("https://a.example/js/a.js", "https://a.example/lessons/s.css",
                "https://cdn.example/i.png", "https://a.example/lessons/a.png",
                "https://a.example/lessons/b.png", "https://a.example/lessons/lazy.png",
                "https://a.example/lessons/p.jpg", "https://a.example/bg.png"), refs);
        // In CSS, url() refs come before @import ones, and both resolve against the stylesheet's
        // own URL.
        assertEquals(Arrays.asList("https://a.example/css/f.woff2", "https://a.example/css/more.css"),
                LessonFetcher.refsFromCss("@import 'more.css'; src:url(\"./f.woff2\")",
                        "https://a.example/css/s.css"));
        // Dot segments in the base and in the ref are resolved and the fragment is ignored:
        // /a/b/../x.html is /a/x.html, so ../c/./d.js lands at /c/d.js.
        assertEquals("https://a.example/c/d.js",
                LessonFetcher.resolve("https://a.example/a/b/../x.html#f", "../c/./d.js"));
        // Climbing above the root stops at /, and a base with no path counts as the root.
        assertEquals("https://a.example/", LessonFetcher.resolve("https://a.example", "../.."));
    }

    @Test
    public void audioEstimateAndContentTypesFollowTheirRules() {
        assertEquals(0, LessonFetcher.estimateAudioBytes(0));
        // The estimate is not proportional to its input: 2342 gives 396000, 3000 gives about
        // 658680 and 20000 gives 5940000.
        assertEquals(396000, LessonFetcher.estimateAudioBytes(2342));
        assertEquals(658680, LessonFetcher.estimateAudioBytes(3000), 1);
        assertEquals(5940000, LessonFetcher.estimateAudioBytes(20000));
        // The quotes are stripped and later parameters are ignored, while an empty charset value
        // falls back to UTF-8.
        assertEquals("ISO-8859-1", LessonFetcher.charsetOf("text/html; charset=\"ISO-8859-1\"; x=y"));
        assertEquals("UTF-8", LessonFetcher.charsetOf("text/html; charset="));
        // The type is lower-cased, trimmed and cut at the first parameter, and null gives
        // application/octet-stream.
        assertEquals("text/css", LessonFetcher.mimeOnly("Text/CSS ; charset=utf-8"));
        assertEquals("application/octet-stream", LessonFetcher.mimeOnly(null));
    }
}
