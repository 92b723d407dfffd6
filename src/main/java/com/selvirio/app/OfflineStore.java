/*
 * Keeps an offline copy of lessons on disk. Each resource body is stored once under the assets
 * folder, named by the SHA-256 of its content. Three tab-separated ledger files map canonical URLs
 * to those hashes, record lesson metadata with the resources each lesson links, and list host
 * aliases. All state lives in in-memory maps that load fills when the store is built. putLesson,
 * markAudio and deleteLesson rewrite every ledger through flush, while putResource, aliasResource
 * and addAlias change only memory until one of those runs. Lookups canonicalize the URL and try it
 * exactly, then with an aliased host, then for audio with a female voice; every public instance
 * method except freeBytes synchronizes on the store.
 */
package com.selvirio.app;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deduplicated, file-backed offline library of lessons.
 *
 * Layout (under the given root directory):
 *   assets/<sha256>        - raw resource bytes, stored once per content hash.
 *   resources.tsv          - canon(url) -> sha, size, mime (the dedup ledger).
 *   lessons.tsv            - lesson key, url, savedAt, bytes, title, flags (L rows)
 *                            + lesson -> resource-url links (R rows).
 *   hosts.tsv              - host alias pairs.
 *
 * Every resource body is keyed by its content SHA-256, so assets shared by many
 * lessons are stored once and referenced by many ledger entries.
 */
public class OfflineStore {

    /** One saved lesson/post. */
    public static final class Lesson {
        public String url;          // original url
        public String key;          // canon(url)
        public String title;
        public long savedAt;        // epoch ms
        public long bytes;          // total bytes attributed to this lesson (incl. audio)
        public boolean audioFull;
        public boolean audioSummary;
        public boolean partial;     // true when saved with only a subset of assets
        /**
         * Set only from a non-empty argument to putLesson, so a lesson created without one holds
         * null until it is reloaded from disk; flush writes null as an empty field.
         */
        public String lessonId;
        public long audioBytes;     // audio bytes added through markAudio
        /**
         * Never written to disk; load and every lesson update recompute it as the size of the
         * lesson's resource key set.
         */
        public int resourceCount;
    }

    /** A resolved resource served from the offline store. */
    public static final class Res {
        public final File file;
        public final String mime;
        /**
         * The mime is the ledger's stored type, which is an empty string when putResource was
         * given null.
         */
        Res(File f, String m) { file = f; mime = m; }
    }

    private final File dir;
    private final File assetsDir;
    private final File resFile;      // canon(url) \t sha \t size \t mime
    private final File lessonsFile;  // L rows (lessons) + R rows (lesson -> resource links)
    private final File aliasFile;    // host \t host

    // in-memory mirrors (loaded once, written back to disk by flush)
    private final Map<String, String[]> resources = new LinkedHashMap<String, String[]>(); // key -> [sha,size,mime]
    private final Map<String, Lesson> lessons = new LinkedHashMap<String, Lesson>();        // key -> lesson
    /**
     * Values are resource ledger keys; deleteLesson treats the union of all sets as the reference
     * count that decides which resources survive.
     */
    private final Map<String, Set<String>> lessonRes = new LinkedHashMap<String, Set<String>>(); // lesson key -> res keys
    /**
     * Kept symmetric by link, so each host of a pair lists the other.
     */
    private final Map<String, Set<String>> aliases = new LinkedHashMap<String, Set<String>>(); // host -> hosts
    /**
     * True while the last load could not read a ledger; flush then refuses and deleteLesson keeps
     * every blob, so the files on disk are not overwritten from the partial maps.
     */
    private boolean unreadable;

    /**
     * Creates the assets folder if it is missing and reads the ledgers at once, so a new store
     * reflects whatever an earlier instance flushed.
     */
    public OfflineStore(File rootDir) {
        this.dir = rootDir;
        this.assetsDir = new File(rootDir, "assets");
        this.resFile = new File(rootDir, "resources.tsv");
        this.lessonsFile = new File(rootDir, "lessons.tsv");
        this.aliasFile = new File(rootDir, "hosts.tsv");
        if (!assetsDir.exists()) assetsDir.mkdirs();
        try { load(); } catch (IOException e) { /* unreadable is set; saves and deletes report it */ }
    }

    // ========================================================================
    // load / flush
    // ========================================================================

    public synchronized void load() throws IOException {
        // Clearing first makes this a full reload: anything changed in memory but not yet flushed
        // is discarded.
        resources.clear(); lessons.clear(); lessonRes.clear(); aliases.clear();
        unreadable = true;
        for (String line : readLines(resFile)) {
            // Limiting the split to four fields keeps any further tab inside the last field, the
            // mime; rows with fewer fields are skipped.
            String[] c = split(line, 4);
            if (c == null || c.length < 4) continue;
            resources.put(c[0], new String[]{c[1], c[2], c[3]});
        }
        for (String line : readLines(lessonsFile)) {
            String[] c = split(line, 11);
            if (c == null || c.length < 3) continue;
            if (c[0].equals("L")) {
                // Rows need the eight original columns; partial, lessonId and audioBytes are
                // optional trailing columns that default to false, empty and 0, so shorter rows
                // still load.
                if (c.length < 8) continue;
                Lesson L = new Lesson();
                L.key = c[1]; L.url = c[2]; L.savedAt = parseLong(c[3]); L.bytes = parseLong(c[4]);
                L.title = c[5]; L.audioFull = "1".equals(c[6]); L.audioSummary = "1".equals(c[7]);
                L.partial = (c.length > 8) && "1".equals(c[8]);
                L.lessonId = (c.length > 9) ? c[9] : "";
                L.audioBytes = (c.length > 10) ? parseLong(c[10]) : 0;
                lessons.put(L.key, L);
            } else if (c[0].equals("R")) {
                Set<String> set = lessonRes.get(c[1]);
                if (set == null) { set = new LinkedHashSet<String>(); lessonRes.put(c[1], set); }
                set.add(c[2]);
            }
        }
        // Counts are derived only after all rows are read, because R rows need not follow their L
        // row.
        for (Lesson L : lessons.values()) {
            Set<String> rs = lessonRes.get(L.key);
            L.resourceCount = (rs == null) ? 0 : rs.size();
        }
        for (String line : readLines(aliasFile)) {
            String[] c = split(line, 2);
            if (c == null || c.length < 2) continue;
            // Stored pairs go straight to link, bypassing the lowercasing and self-pair check that
            // addAlias applies.
            link(c[0], c[1]);
        }
        unreadable = false;
    }

    /** Rewrite the three ledger files; throws if a ledger could not be read or written. */
    private synchronized void flush() throws IOException {
        if (unreadable) throw new IOException("offline ledgers could not be read");
        // Sha and size hold only hex and digits, so they are written unescaped; keys and mime go
        // through esc so tabs or newlines cannot break a row.
        StringBuilder res = new StringBuilder();
        for (Map.Entry<String, String[]> e : resources.entrySet()) {
            String[] m = e.getValue();
            res.append(esc(e.getKey())).append('\t').append(m[0]).append('\t')
               .append(m[1]).append('\t').append(esc(m[2])).append('\n');
        }
        writeLines(resFile, res.toString());

        StringBuilder ls = new StringBuilder();
        for (Lesson L : lessons.values()) {
            // Column order must match load: L, key, url, savedAt, bytes, title, audioFull,
            // audioSummary, partial, lessonId, audioBytes.
            ls.append("L\t").append(esc(L.key)).append('\t').append(esc(L.url)).append('\t')
              .append(L.savedAt).append('\t').append(L.bytes).append('\t').append(esc(L.title)).append('\t')
              .append(L.audioFull ? "1" : "0").append('\t').append(L.audioSummary ? "1" : "0").append('\t')
              .append(L.partial ? "1" : "0").append('\t')
              .append(esc(L.lessonId == null ? "" : L.lessonId)).append('\t')
              .append(L.audioBytes).append('\n');
            // Each lesson's R rows are written right after its L row.
            Set<String> rs = lessonRes.get(L.key);
            if (rs != null) for (String rk : rs) ls.append("R\t").append(esc(L.key)).append('\t').append(esc(rk)).append('\n');
        }
        writeLines(lessonsFile, ls.toString());

        StringBuilder al = new StringBuilder();
        Set<String> seen = new LinkedHashSet<String>();
        for (Map.Entry<String, Set<String>> e : aliases.entrySet()) {
            for (String b : e.getValue()) {
                // Because link stores every pair in both directions, putting the lexically smaller
                // host first gives one spelling per pair and the seen set drops the second copy;
                // for a.com and b.com only 'a.com\tb.com' is written.
                String pair = ((e.getKey().compareTo(b)) < 0) ? e.getKey() + "\t" + b : b + "\t" + e.getKey();
                if (seen.add(pair)) al.append(pair).append('\n');
            }
        }
        writeLines(aliasFile, al.toString());
    }

    // ========================================================================
    // resources (content-addressed, deduplicated)
    // ========================================================================

    /**
     * Store a resource body. The body is hashed; if an identical body was stored before,
     * the bytes are not written again - only a ledger entry pointing at the same sha is
     * added. Returns canon(url), or null if the body could not be written.
     */
    public synchronized String putResource(String url, byte[] data, String mime) {
        // The ledger key is canonical, so URLs that differ only in host case, fragment or escaping
        // share one entry.
        String key = canon(url);
        String sha = sha256(data);
        String size = String.valueOf(data.length);
        File blob = new File(assetsDir, sha);
        // A blob already named by this hash holds the same bytes, so only the ledger entry is
        // added.
        if (!blob.exists()) {
            FileOutputStream fos = null;
            try {
                // write to a temp file, then rename it into place
                File tmp = new File(assetsDir, sha + ".part");
                fos = new FileOutputStream(tmp);
                fos.write(data);
                fos.close(); fos = null;
                // The .part name keeps a half-written body from ever appearing under its hash
                // name; if the rename fails the temp file is removed and nothing is recorded.
                if (!tmp.renameTo(blob) || !blob.exists()) {
                    tmp.delete();
                    return null;
                }
            } catch (IOException e) {
                return null;
            } finally { closeQuietly(fos); }
        }
        // A repeated URL simply takes the new hash. The entry lives only in memory until the next
        // putLesson, markAudio or deleteLesson flushes it.
        resources.put(key, new String[]{sha, size, (mime == null) ? "" : mime});
        return key;
    }

    /** Free bytes on the offline dir's filesystem (Long.MAX_VALUE if unknown/unsupported). */
    public long freeBytes() {
        // Any exception is reported as unlimited space, so a caller checking for room before a
        // save goes ahead rather than stopping.
        try { return dir.getUsableSpace(); } catch (Exception e) { return Long.MAX_VALUE; }
    }

    /** Content SHA-256 of the stored resource that serves {@code url}, or null if unknown. */
    public synchronized String storedSha(String url) {
        // Goes through resolveKey, so the host-alias fallback applies but lookup's voice fallback
        // does not.
        String cu = resolveKey(url);
        if (cu == null) return null;
        String[] m = resources.get(cu);
        return (m != null) ? m[0] : null;
    }

    /** Record (or update) a lesson entry. */
    public synchronized void putLesson(String url, String title, long bytes, Set<String> resUrls,
                                       boolean audioFull, boolean audioSummary, boolean partial,
                                       String lessonId) throws IOException {
        String key = canon(url);
        Lesson L = lessons.get(key);
        if (L == null) { L = new Lesson(); L.key = key; L.url = url; lessons.put(key, L); }
        // A null or empty title falls back to the url; bytes, savedAt and partial take the new
        // values on every call.
        L.title = (title == null || title.length() == 0) ? url : title;
        L.savedAt = System.currentTimeMillis();
        L.bytes = bytes;
        // Audio flags are sticky: once set by putLesson or markAudio, a later save without audio
        // does not clear them.
        L.audioFull = audioFull || L.audioFull;
        L.audioSummary = audioSummary || L.audioSummary;
        L.partial = partial;
        // A null or empty lessonId leaves the previous value in place.
        if (lessonId != null && lessonId.length() > 0) L.lessonId = lessonId;
        Set<String> rs = lessonRes.get(key);
        if (rs == null) { rs = new LinkedHashSet<String>(); lessonRes.put(key, rs); }
        // Resource keys are merged, never removed, and stored as given without canon. They must be
        // the keys putResource returns, or deleteLesson's collection will not match them. A null
        // set throws NullPointerException.
        rs.addAll(resUrls);
        L.resourceCount = rs.size();
        flush();
    }

    /** Attribute newly-cached audio bytes to an existing lesson and add the audio resources
     *  to that lesson's set. Unlike putLesson, savedAt and the other fields are kept. */
    public synchronized void markAudio(String url, long added, boolean full, boolean summary,
                                       Set<String> resUrls) throws IOException {
        // Does nothing for a lesson that was never saved, so putLesson must run first.
        Lesson L = lessons.get(canon(url));
        if (L == null) return;
        L.audioFull = L.audioFull || full;
        L.audioSummary = L.audioSummary || summary;
        // Added bytes count in both audioBytes and the lesson total, so totalBytes includes audio;
        // 1000 saved bytes plus 250 of audio give bytes 1250 and audioBytes 250.
        L.audioBytes += added;
        L.bytes += added;
        Set<String> rs = lessonRes.get(L.key);
        if (rs == null) { rs = new LinkedHashSet<String>(); lessonRes.put(L.key, rs); }
        rs.addAll(resUrls);
        L.resourceCount = rs.size();
        flush();
    }

    /** Delete a lesson and garbage-collect the resources only it used. */
    public synchronized void deleteLesson(String url) throws IOException {
        String key = canon(url);
        lessons.remove(key);
        Set<String> candidates = lessonRes.remove(key);
        if (candidates != null) {
            // which resource keys are still referenced by any other lesson?
            Set<String> live = new LinkedHashSet<String>();
            // The set is built after this lesson's own set is removed, so a resource counts as
            // live only when another lesson still links it.
            for (Set<String> s : lessonRes.values()) live.addAll(s);
            for (String rk : candidates) {
                if (live.contains(rk)) continue;   // still used elsewhere - keep
                // Only keys in the deleted lesson's set are candidates; ledger entries never
                // linked to any lesson stay.
                resources.remove(rk);
            }
        }
        // physically remove assets no longer referenced by any resource entry
        Set<String> liveShas = new LinkedHashSet<String>();
        // Shas come from every remaining ledger entry, so a blob reached through aliasResource, or
        // by identical content under another URL, stays while any key points at it.
        for (String[] m : resources.values()) liveShas.add(m[0]);
        File[] files = assetsDir.listFiles();
        // Deletes every file in assets whose name is not a live sha, including leftover .part
        // files, and runs even when the url was not a saved lesson, unless the ledgers were
        // unreadable.
        if (files != null && !unreadable)
            for (File f : files) if (!liveShas.contains(f.getName())) f.delete();
        flush();
    }

    /** All lessons, newest first. */
    public synchronized List<Lesson> listLessons() {
        // Returns a new list, but it holds the store's own Lesson objects, so changing one alters
        // the store without flushing.
        List<Lesson> out = new ArrayList<Lesson>(lessons.values());
        Collections.sort(out, new Comparator<Lesson>() {
            public int compare(Lesson a, Lesson b) {
                // A larger savedAt sorts first; Collections.sort is stable, so lessons saved at
                // the same millisecond keep insertion order.
                return (a.savedAt == b.savedAt) ? 0 : (a.savedAt < b.savedAt ? 1 : -1);
            }
        });
        return out;
    }

    public synchronized Lesson lesson(String url) {
        Lesson L = lessons.get(canon(url));
        // Falls back to the aliased host, the same way lookup does for resources.
        if (L == null) L = lessons.get(swapHost(canon(url)));
        return L;
    }

    public synchronized int lessonCount() { return lessons.size(); }

    /** Sum of the bytes attributed to all lessons. */
    public synchronized long totalBytes() {
        long t = 0;
        for (Lesson L : lessons.values()) t += L.bytes;
        return t;
    }

    // ========================================================================
    // lookup (with host alias + voice fallback)
    // ========================================================================

    public synchronized Res lookup(String url) {
        String k = canon(url);
        Res r = lookupExact(k);
        if (r != null) return r;
        r = lookupExact(swapHost(k));
        if (r != null) return r;
        // For an audio request with another voice, fall back to the saved female variant.
        int vi;
        if (k.indexOf("voice=") > 0 && k.indexOf("/audio?") > 0 && (vi = k.indexOf("voice=")) > 0) {
            int amp = k.indexOf('&', vi);
            String fem = k.substring(0, vi) + "voice=female" + (amp > 0 ? k.substring(amp) : "");
            r = lookupExact(fem); if (r != null) return r;
            r = lookupExact(swapHost(fem));
        }
        // Null when every attempt missed; a hit from the last aliased female attempt is also
        // returned here.
        return r;
    }

    /** The ledger key that actually serves {@code url} (exact, then host-alias fallback), or
     *  null. */
    public synchronized String resolveKey(String url) {
        // Repeats the first two steps of lookup, so it too requires the blob file to exist.
        String k = canon(url);
        if (lookupExact(k) != null) return k;
        String swapped = swapHost(k);
        if (lookupExact(swapped) != null) return swapped;
        return null;
    }

    /** Make {@code url} serve the same stored asset as the already-stored {@code from},
     *  replacing any existing mapping for {@code url}. */
    public synchronized void aliasResource(String url, String from) {
        // Both keys then hold the same array and share sha, size and mime. Nothing happens when
        // from is unknown, and the change is not flushed here.
        String[] m = resources.get(canon(from));
        if (m != null) resources.put(canon(url), m);
    }

    private Res lookupExact(String k) {
        String[] m = resources.get(k);
        if (m == null) return null;
        File f = new File(assetsDir, m[0]);
        // A ledger entry whose blob file is missing counts as absent, so lookups fall through to
        // the next fallback.
        if (!f.exists()) return null;
        return new Res(f, m[2]);
    }

    /**
     * Includes the voice fallback, so true can mean that the female variant will be served.
     */
    public synchronized boolean has(String url) { return lookup(url) != null; }

    // ========================================================================
    // host aliases (same asset behind both hosts)
    // ========================================================================

    public synchronized void addAlias(String a, String b) {
        if (a == null || b == null) return;
        // Lowercased to match canon, which lowercases hosts; the alias reaches hosts.tsv only at
        // the next flush.
        a = a.toLowerCase(); b = b.toLowerCase();
        if (a.equals(b)) return;
        link(a, b);
    }

    private void link(String a, String b) {
        Set<String> sa = aliases.get(a); if (sa == null) { sa = new LinkedHashSet<String>(); aliases.put(a, sa); }
        sa.add(b);
        Set<String> sb = aliases.get(b); if (sb == null) { sb = new LinkedHashSet<String>(); aliases.put(b, sb); }
        sb.add(a);
    }

    private String swapHost(String canonUrl) {
        // The host runs from after '://' to the first '/', '?' or '#'. Only the first alias in
        // insertion order is tried, so a host with several aliases falls back to just one of them.
        int s = canonUrl.indexOf("://"); if (s < 0) return canonUrl;
        int hs = s + 3, he = hs;
        while (he < canonUrl.length() && "/?#".indexOf(canonUrl.charAt(he)) < 0) he++;
        String h = canonUrl.substring(hs, he);
        Set<String> al = aliases.get(h);
        if (al == null || al.isEmpty()) return canonUrl;
        String h2 = al.iterator().next();
        return canonUrl.substring(0, hs) + h2 + canonUrl.substring(he);
    }

    /** Host (scheme stripped) of a raw url, lowercased; "" if the url has no scheme. */
    public static String host(String url) {
        int s = url.indexOf("://"); if (s < 0) return "";
        int hs = s + 3, he = hs;
        while (he < url.length() && "/?#".indexOf(url.charAt(he)) < 0) he++;
        return url.substring(hs, he).toLowerCase();
    }

    // ========================================================================
    // canon + encode
    // ========================================================================

    public static String canon(String u) {
        if (u == null) return "";
        String s = u.trim();
        // The fragment is dropped first, so '#' never reaches the host or the path.
        int h = s.indexOf('#'); if (h >= 0) s = s.substring(0, h);
        // Protocol-relative URLs are given https.
        if (s.startsWith("//")) s = "https:" + s;
        String scheme = "";
        int e = s.indexOf("://");
        if (e > 0) { scheme = s.substring(0, e).toLowerCase(); s = s.substring(e + 3); }
        int i = 0; while (i < s.length() && "/?".indexOf(s.charAt(i)) < 0) i++;
        String host = s.substring(0, i).toLowerCase();
        String path = s.substring(i);
        if (path.length() == 0) path = "/";
        StringBuilder sb = new StringBuilder();
        if (scheme.length() > 0) sb.append(scheme).append("://");
        sb.append(host).append(encodePath(path));
        return sb.toString();
    }

    private static String encodePath(String key) {
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // '%' counts as safe, so sequences that are already escaped are not encoded again;
            // other characters become their UTF-8 bytes in percent form, for example 'é' as
            // %C3%A9.
            if (c < 128 && isSafe(c)) { o.append(c); continue; }
            // A surrogate pair is encoded as the one character it stands for.
            int n = Character.charCount(key.codePointAt(i));
            byte[] b;
            try { b = key.substring(i, i + n).getBytes("UTF-8"); } catch (UnsupportedEncodingException e) { b = new byte[]{(byte) c}; }
            for (byte x : b) o.append('%').append(String.format("%02X", x & 0xFF));
            i += n - 1;
        }
        return o.toString();
    }

    private static boolean isSafe(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) return true;
        // Reserved characters such as '?', '&' and '=' stay literal, so query strings keep their
        // structure.
        return "-._~/:@!$&'()*+,;=%[]?".indexOf(c) >= 0;
    }

    /**
     * If SHA-256 is unavailable, the key is the length plus the current nanoTime, so each call
     * gives a new name and identical bodies are stored again.
     */
    static String sha256(byte[] d) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(d);
            StringBuilder o = new StringBuilder();
            // Gives 64 lowercase hex characters, which are also the blob file names in assets.
            for (byte b : h) o.append(String.format("%02x", b & 0xFF));
            return o.toString();
        } catch (Exception e) {
            // fallback key when SHA-256 is unavailable
            return String.valueOf(d.length) + "-" + System.nanoTime();
        }
    }

    // ========================================================================
    // small file helpers
    // ========================================================================

    static String readText(File f) throws IOException {
        // readLines drops empty lines, so the result has no blank lines and ends every line with a
        // newline.
        StringBuilder sb = new StringBuilder();
        for (String l : readLines(f)) sb.append(l).append('\n');
        return sb.toString();
    }

    private static List<String> readLines(File f) throws IOException {
        List<String> out = new ArrayList<String>();
        if (f == null || !f.exists()) return out;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = fis.read(buf)) > 0) baos.write(buf, 0, n);
            String all = new String(baos.toByteArray(), "UTF-8");
            // Lines are collected only after the whole file decodes; a read error is thrown.
            for (String l : all.split("\n")) if (l.length() > 0) out.add(l);
        } finally { closeQuietly(fis); }
        return out;
    }

    private static void writeLines(File f, String content) throws IOException {
        FileOutputStream fos = null;
        try {
            File tmp = new File(f.getAbsolutePath() + ".part");
            fos = new FileOutputStream(tmp);
            fos.write(content.getBytes("UTF-8"));
            fos.close(); fos = null;
            // If the rename fails, the target is deleted and the rename retried. I/O errors are
            // thrown, leaving the previous file or the .part file in place.
            if (!tmp.renameTo(f)) {
                f.delete();
                if (!tmp.renameTo(f)) throw new IOException("cannot replace " + f);
            }
        } finally { closeQuietly(fos); }
    }

    // ---- escaped tab/newline-separated row codec ----

    private static String esc(String s) {
        // Null becomes an empty field; backslash, tab and newline are escaped so split can restore
        // them.
        if (s == null) return "";
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') o.append("\\\\");
            else if (c == '\t') o.append("\\t");
            else if (c == '\n') o.append("\\n");
            else if (c != '\r') o.append(c);   // carriage returns are dropped
        }
        return o.toString();
    }

    private static String[] split(String line, int max) {
        // A null or empty line gives null, which callers skip.
        if (line == null || line.length() == 0) return null;
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash followed by t, n or a backslash is unescaped and both characters are
            // consumed; any other backslash is kept as is and the next character is read normally.
            if (c == '\\' && i + 1 < line.length()) {
                char n = line.charAt(i + 1);
                if (n == 't') { cur.append('\t'); i++; continue; }
                if (n == 'n') { cur.append('\n'); i++; continue; }
                if (n == '\\') { cur.append('\\'); i++; continue; }
                cur.append(c); continue;
            }
            // Escaped tabs never split a field because they skip this check. After max - 1
            // separators, further tabs stay in the last field: split('a\tb\tc', 2) gives 'a' and
            // 'b\tc'.
            if (c == '\t' && out.size() < max - 1) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        out.add(cur.toString());
        return out.toArray(new String[0]);
    }

    private static long parseLong(String s) {
        // Blank or malformed numbers read as 0 instead of failing the load.
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException e) {}
    }
}
