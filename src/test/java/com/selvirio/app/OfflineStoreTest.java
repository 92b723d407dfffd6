/*
 * Exercises OfflineStore on a real temporary folder. Resources are stored by URL and body, and
 * lessons name the keys of the resources they use. A second OfflineStore over the same folder must
 * read back what the first wrote. The tests pin down shared bodies, deletion, ledger files that
 * cannot be read or written, lookup fallbacks, audio marks and URL canonicalisation.
 */
package com.selvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfflineStoreTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void sharedAssetsAreStoredOnceAndOutliveTheLessonThatIsDeleted() throws Exception {
        File dir = tmp.newFolder();
        OfflineStore store = new OfflineStore(dir);
        String page1 = store.putResource("https://a.example/lessons/1", b("one"), "text/html");
        String page2 = store.putResource("https://a.example/lessons/2", b("two"), "text/html");
        String css = store.putResource("https://a.example/s.css", b("body{}"), "text/css");
        String copy = store.putResource("https://a.example/copy.css", b("body{}"), "text/css");
        // Four resources hold only three distinct bodies, so equal bytes are stored once.
        assertEquals(3, new File(dir, "assets").list().length);
        // The tab and newline in this title must survive the trip through the ledger to the second
        // store.
        store.putLesson("https://a.example/lessons/1", "One\twith\nbreaks", 9,
                new HashSet<>(Arrays.asList(page1, css)), false, false, false, "id-1");
        // A null title comes back as the lesson's URL, and the third flag, true here, comes back
        // as partial.
        store.putLesson("https://a.example/lessons/2", null, 9,
                new HashSet<>(Arrays.asList(page2, css, copy)), false, false, true, "");

        OfflineStore again = new OfflineStore(dir);
        // An upper-case host and a fragment still find lesson 1, so lesson must canonicalise its
        // argument.
        OfflineStore.Lesson one = again.lesson("https://A.example/lessons/1#top");
        assertEquals("One\twith\nbreaks", one.title);
        assertEquals("id-1", one.lessonId);
        assertEquals(2, one.resourceCount);
        assertEquals("https://a.example/lessons/2", again.lesson(page2).title);
        assertTrue(again.lesson(page2).partial);

        // Only lesson 2 used page2 and copy, so both lookups go. The css resource stays for lesson
        // 1 and keeps the body{} file that copy shared. Only page2's body leaves, and assets drop
        // from 3 files to 2.
        again.deleteLesson("https://a.example/lessons/2");
        assertNull(again.lookup(page2));
        assertNull(again.lookup(copy));
        assertNotNull(again.lookup(css));
        assertEquals(2, new File(dir, "assets").list().length);
        assertEquals(1, new OfflineStore(dir).lessonCount());
    }

    @Test
    public void ledgersThatCannotBeReadOrWrittenFailTheCallAndKeepTheLibrary() throws Exception {
        File dir = tmp.newFolder();
        OfflineStore store = new OfflineStore(dir);
        String url = "https://a.example/lessons/1";
        String page = store.putResource(url, b("one"), "text/html");
        store.putLesson(url, "One", 3, Collections.singleton(page), false, false, false, "");

        // A ledger that is a folder cannot be read.
        File ledger = new File(dir, "resources.tsv"), aside = new File(dir, "aside");
        assertTrue(ledger.renameTo(aside) && ledger.mkdir());
        try {
            // Lesson 2 was never saved, yet the call must throw. fail raises an AssertionError,
            // which catch (Exception) lets through, so a call that returns still fails the test.
            new OfflineStore(dir).deleteLesson("https://a.example/lessons/2");
            fail("delete reported success");
        } catch (Exception expected) { }
        // With the real ledger back, a fresh store still finds the page, so the failed call
        // changed nothing on disk.
        assertTrue(ledger.delete() && aside.renameTo(ledger));
        assertNotNull(new OfflineStore(dir).lookup(page));

        // Nor can a ledger be written whose temporary file is a folder.
        assertTrue(new File(dir, "lessons.tsv.part").mkdir());
        try {
            // This store's in-memory library is intact, so only the blocked write can make the
            // save throw.
            store.putLesson(url + "/2", "Two", 3, Collections.singleton(page), false, false, false, "");
            fail("save reported success");
        } catch (Exception expected) { }
    }

    @Test
    public void lookupFallsBackToTheAliasedHostAndTheFemaleVoice() throws Exception {
        OfflineStore store = new OfflineStore(tmp.newFolder());
        store.putResource("https://a.example/lessons/x/audio?kind=full&voice=female", b("wav"),
                "audio/wav");
        // A male-voice request falls back to the female track of the same kind.
        assertNotNull(store.lookup("https://a.example/lessons/x/audio?kind=full&voice=male"));
        assertNull(store.lookup("https://b.example/lessons/x/audio?kind=full&voice=female"));
        // The alias is registered with an upper-case host and used with a lower-case one, so hosts
        // must match without regard to case.
        store.addAlias("B.example", "a.example");
        assertNotNull(store.lookup("https://b.example/lessons/x/audio?kind=full&voice=male"));
        assertTrue(store.has("https://b.example/lessons/x/audio?kind=full&voice=female"));
        // A summary request does not fall back to the full track.
        assertNull(store.lookup("https://a.example/lessons/x/audio?kind=summary&voice=female"));
    }

    @Test
    public void audioAddsToTheLessonAndItsFlagsStay() throws Exception {
        OfflineStore store = new OfflineStore(tmp.newFolder());
        String url = "https://a.example/lessons/1";
        store.markAudio(url, 50, true, false, Collections.<String>emptySet());
        assertNull(store.lesson(url));
        store.putLesson(url, "One", 100, Collections.<String>emptySet(), false, false, false, "i");
        store.markAudio(url, 50, true, false, Collections.singleton("k"));
        // Re-saving with false flags, no keys and an empty id keeps audioFull, the id i and the
        // audio key k, which is why the lesson counts one resource.
        store.putLesson(url, "One", 100, Collections.<String>emptySet(), false, false, false, "");
        OfflineStore.Lesson one = store.lesson(url);
        assertTrue(one.audioFull);
        assertFalse(one.audioSummary);
        assertEquals(50, one.audioBytes);
        assertEquals("i", one.lessonId);
        assertEquals(1, one.resourceCount);
    }

    @Test
    public void canonDropsFragmentsAndEncodesThePath() {
        // The call trims the spaces, drops the fragment, lower-cases the scheme and host, and
        // percent-encodes the non-ASCII letter and the space in the path.
        assertEquals("https://a.example/%D8%AF%20x?q=1&b",
                OfflineStore.canon(" HTTPS://A.Example/د x?q=1&b#frag "));
        assertEquals("https://a.example/", OfflineStore.canon("//a.example"));
    }
}
