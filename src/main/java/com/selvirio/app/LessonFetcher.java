/*
 * Mirrors a lesson page for offline reading. saveLesson downloads the page through fetch, gathers
 * resource references with refsFromHtml and refsFromCss, then works through a growing queue,
 * handing each body to the OfflineStore, and finally registers the lesson with every key it
 * stored. Any CSS met along the way, whether newly downloaded or already stored, is scanned for
 * further url(...) and @import targets that join the same queue. saveAudio builds two audio URLs
 * from the page origin and the lesson id and records them with markAudio. Every network read goes
 * through fetch, which follows redirects itself and reports host pairs to the store.
 */
package com.selvirio.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Baixa tudo o que uma página de aula precisa: o HTML, os stylesheets, os
 * scripts, as imagens, as fontes e as mídias que ele referencia, além das
 * referências encontradas dentro dos CSS, e entrega tudo ao OfflineStore.
 * Também baixa as faixas de áudio da aula.
 *
 * <p>Tudo é síncrono.
 */
public final class LessonFetcher {

    /**
     * 24 MiB, that is 25,165,824 bytes; readAll throws once a buffered body grows past it, so a
     * larger resource ends up as a failure in saveLesson or saveAudio.
     */
    private static final int MAX_FILE = 24 * 1024 * 1024;
    private static final double SUMMARY_SHARE = 0.10;
    /** Abaixo deste espaço livre a gente para de salvar. */
    private static final long SPACE_FLOOR = 8L * 1024 * 1024;

    /**
     * Sent as the User-Agent header on every request fetch makes, including each redirect hop.
     */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 CinderellaApp/1.0";

    /**
     * Reluctant match with DOTALL, so the first title element is taken even when its text spans
     * several lines; cleanTitle then strips inner tags and entities.
     */
    private static final Pattern TITLE =
            Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Accepts 20 to 40 hex digits and hyphens inside a double-quoted data-lesson attribute; only
     * the first match in the page is used, and saveAudio refuses to run without an id.
     */
    private static final Pattern LESSON_ID =
            Pattern.compile("data-lesson=\"([0-9a-fA-F-]{20,40})\"");
    /** referência CSS no formato «url(...)», com ou sem aspas */
    private static final Pattern CSS_URL =
            Pattern.compile("url\\(\\s*(['\"]?)([^)'\"]+)\\1\\s*\\)");
    private static final Pattern CSS_IMPORT =
            Pattern.compile("@import\\s+(['\"])([^'\"]+)\\1");

    /** Fornece o cabeçalho Cookie a usar para uma URL. */
    public interface CookieSource {
        /**
         * Called with each hop's URL inside fetch, so a redirect to another host asks for that
         * host's cookies; a null or empty result sends no Cookie header.
         */
        String cookiesFor(String url);
    }

    /** Informa o andamento de um download: passo atual e total. */
    public interface Progress {
        /**
         * done and total are counts, not percentages: saveLesson reports the page as step 1 and
         * resources from step 2 on, while saveAudio passes the zero-based track index out of 2.
         */
        void onStep(String what, int done, int total);
    }

    /**
     * fetched counts resources newly downloaded and saved, failed counts resources that were not
     * saved, and bytes sums the page plus every saved or reused resource.
     */
    public static final class Outcome {
        /**
         * Empty string, not null, when the page has no data-lesson attribute; stays null, like
         * title, if the page itself could not be stored.
         */
        public String lessonId;
        public String title;
        public String lessonUrl;
        public int    fetched;
        public int    failed;
        public long   bytes;
        /**
         * Set when free space is below SPACE_FLOOR before a download; after a failed put it is
         * overwritten with the space check made at that moment.
         */
        public boolean ranOutOfSpace;
    }

    /**
     * full and summary mark tracks present in the store after the call, whether just downloaded or
     * already there; bytes counts only tracks downloaded in this call.
     */
    public static final class AudioOutcome {
        public long    bytes;
        public boolean full;
        public boolean summary;
        public int     failed;
        public boolean ranOutOfSpace;
    }

    private LessonFetcher() {}

    /**
     * Baixa uma aula inteira para o armazenamento offline.
     * @param lessonUrl URL da página da aula
     * @param cookies provedor das cookies
     * @param store  o OfflineStore onde tudo é gravado
     * @param progress nullable
     * @return contagem do que foi salvo e do que falhou
     * @throws IOException se a própria página não pôde ser baixada
     */
    public static Outcome saveLesson(String lessonUrl, CookieSource cookies,
                                     OfflineStore store, Progress progress) throws IOException {
        // The canonical form is used for the download, the store key and out.lessonUrl, so the
        // lesson is registered and looked up under one key.
        lessonUrl = OfflineStore.canon(lessonUrl);
        Outcome out = new Outcome();
        out.lessonUrl = lessonUrl;

        // A failure here propagates as IOException with no retry, unlike the resources below,
        // since nothing can be saved without the page.
        Fetched html = fetch(lessonUrl, cookies, store);
        if (html == null || html.body == null) {
            throw new IOException("page not reachable");
        }
        // keys collects every store key the lesson owns, in insertion order, with the page key
        // first, and is handed to putLesson at the end.
        Set<String> keys = new LinkedHashSet<String>();
        // A null key is taken as no room for the page: the method returns with ranOutOfSpace set
        // and registers no lesson.
        String htmlKey = store.putResource(lessonUrl, html.body, html.mime);
        if (htmlKey == null) {
            out.ranOutOfSpace = true;
            return out;
        }
        keys.add(htmlKey);
        // The charset comes from the Content-Type parameter, defaulting to UTF-8; a name Java does
        // not know makes the String constructor throw UnsupportedEncodingException, an
        // IOException, out of saveLesson after the page is stored.
        String charset = charsetOf(html.mime);
        String htmlText = new String(html.body, charset);

        out.title    = cleanTitle(htmlText);
        Matcher idm  = LESSON_ID.matcher(htmlText);
        if (idm.find()) out.lessonId = idm.group(1); else out.lessonId = "";

        /** enumera tudo o que preciso salvar */
        Set<String> wanted = new LinkedHashSet<String>();
        // refsFromHtml already adds url(...) matches from the whole page, so the second call
        // contributes only @import targets; the LinkedHashSet drops duplicates and keeps
        // first-seen order.
        wanted.addAll(refsFromHtml(htmlText, lessonUrl));
        wanted.addAll(refsFromCss(htmlText, lessonUrl));
        out.bytes += html.body.length;

        // Example: 30 references give a total of 31, and the first onStep reports 1 of 31 for the
        // page itself.
        int total = wanted.size() + 1; // +1 pela própria página
        if (progress != null) progress.onStep("", 1, total);

        /** Se a aula ainda não está salva, recursos já armazenados são
         *  reaproveitados sem novo download; CSS armazenado ainda é lido em
         *  busca de novas referências. No máximo 400 recursos por aula.
         */
        boolean replacingKnownLesson = store.lesson(lessonUrl) != null;
        // queue holds URLs in processing order and grows during the loop; queued is the membership
        // set that keeps a CSS child from being enqueued twice, initial URLs included.
        List<String> queue = new ArrayList<String>(wanted);
        Set<String> queued = new LinkedHashSet<String>(queue);
        int index = 0;
        // The bound is on queue positions, so at most 400 URLs are visited, CSS children included;
        // anything enqueued beyond position 400 is neither downloaded nor counted as failed.
        for (int queueIndex = 0; queueIndex < queue.size() && queueIndex < 400; queueIndex++) {
            String url = queue.get(queueIndex);
            index++;
            // Checked before every resource; running low counts the current URL as one failure and
            // abandons the rest of the queue, yet the lesson is still registered with what was
            // saved.
            if (store.freeBytes() < SPACE_FLOOR) {
                out.ranOutOfSpace = true;
                out.failed++;
                break;
            }
            // Example: with a total of 31 and the queue grown to 35, the tenth resource reports 11
            // of 36.
            if (progress != null) {
                // a fila pode crescer com referências achadas nos CSS
                progress.onStep("", index + 1, Math.max(total, queue.size() + 1));
            }
            // Reuse applies only while the lesson is not yet in the store; saving an already known
            // lesson downloads every resource again.
            if (!replacingKnownLesson && store.has(url)) {
                // aponta a URL para a chave real já armazenada
                String realKey = store.resolveKey(url);
                if (realKey != null) store.aliasResource(url, realKey);
                // sem novo download, mas o arquivo pertence a esta aula e o
                // tamanho dele conta
                keys.add(OfflineStore.canon(url));
                // For reused resources the size comes from the stored file, so bytes reflects what
                // is on disk.
                OfflineStore.Res cached = store.lookup(url);
                if (cached != null) out.bytes += cached.file.length();
                // um CSS armazenado pode ter referências; lê do próprio armazenamento
                if (cached != null && isCss(url, cached.mime)) {
                    // A read failure returns null and only skips the scan; the resource stays
                    // keyed and counted.
                    byte[] cachedBody = readFile(cached.file);
                    if (cachedBody != null) {
                        // Children resolve against the stylesheet URL, not the page, because
                        // url(...) in a stylesheet is relative to the stylesheet.
                        for (String child : refsFromCss(new String(cachedBody,
                                charsetOf(cached.mime)), url)) {
                            if (queued.add(child)) queue.add(child);
                        }
                    }
                }
                // Reused resources never increment fetched.
                continue;
            }
            // Any IOException from the first attempt, including an HTTP error status, too many
            // redirects or a body over MAX_FILE, earns exactly one retry; a second failure of any
            // kind, an interrupted sleep included, counts as failed and moves on; an interrupt
            // is kept set for the caller.
            Fetched f = null;
            try {
                f = fetch(url, cookies, store);
            } catch (IOException first) {
                // uma segunda tentativa após 400 ms
                try {
                    Thread.sleep(400);
                    f = fetch(url, cookies, store);
                } catch (Exception again) {
                    if (again instanceof InterruptedException) Thread.currentThread().interrupt();
                    out.failed++;
                    continue;
                }
            }
            if (f == null || f.body == null) { out.failed++; continue; }
            // The lesson records the key returned by putResource, not the URL.
            String savedKey = store.putResource(url, f.body, f.mime);
            if (savedKey == null) {
                // A failed put counts as a failure whether or not space is the reason.
                out.ranOutOfSpace = store.freeBytes() < SPACE_FLOOR;
                out.failed++;
            } else {
                keys.add(savedKey);
                // When fetch followed redirects, the same bytes are also stored under the last
                // hop's URL and that key joins the lesson; a null from this second put is not
                // counted as a failure.
                if (f.finalUrl != null && !f.finalUrl.equals(url)) {
                    // salva também sob a URL final do redirect
                    String finalKey = store.putResource(f.finalUrl, f.body, f.mime);
                    if (finalKey != null) keys.add(finalKey);
                }
                // The body is counted once even when it was stored under two keys.
                out.bytes += f.body.length;
                out.fetched++;
                // CSS is detected by Content-Type or by a .css path, so a stylesheet served as
                // text/plain with a .css name is still scanned.
                if (isCss(url, f.mime)) {
                    String cssBody = new String(f.body, charsetOf(f.mime));
                    for (String child : refsFromCss(cssBody, url)) {
                        if (queued.add(child)) queue.add(child);
                    }
                }
            }
        }
        // registra a aula com todas as chaves salvas
        store.putLesson(lessonUrl, out.title, out.bytes, keys, false, false,
                out.failed > 0, out.lessonId);
        // The lesson is registered before this return even when the loop stopped for space or at
        // the 400 cap; callers tell a partial save apart by failed and ranOutOfSpace.
        return out;
    }

    /* ============— Áudio offline — ============= */

    /** Estimativa do tamanho do áudio em bytes: duração em segundos limitada
     *  entre 60 e 900, a 6000 bytes por segundo, com 10% de folga. */
    public static long estimateAudioBytes(int wordCount) {
        // A zero or negative word count estimates nothing.
        if (wordCount <= 0) return 0;
        // Example: 3,000 words give 3,000 × 0.0605 − 81.7 = 99.8 s, so 99.8 × 6000 × 1.1 = 658,680
        // bytes; anything up to 2,342 words clamps to 60 s, 396,000 bytes, and 20,000 words clamp
        // to 900 s, 5,940,000 bytes.
        double secs = wordCount * 0.0605 - 81.7;
        if (secs < 60) secs = 60;
        if (secs > 900) secs = 900;
        return (long) (secs * 6000 * 1.1);
    }

    /**
     * Conta os caracteres de texto visível da página salva, sem scripts,
     * estilos e tags.
     */
    public static int pageTextChars(OfflineStore store, String lessonUrl) {
        // Reads the stored copy, never the network; a missing entry, an unreadable file or an
        // unknown charset yields 0 instead of an exception.
        OfflineStore.Res res = store.lookup(lessonUrl);
        if (res == null) return 0;
        byte[] body = readFile(res.file);
        if (body == null) return 0;
        String html;
        try {
            html = new String(body, charsetOf(res.mime));
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
        // Scripts and styles are dropped with their contents before the generic tag strip, or
        // their code would count as text; entities stay encoded. Example: '<p>Hi <b>there</b></p>'
        // collapses to 'Hi there', 8 characters.
        String stripped = html.replaceAll("(?is)<script.*?</script>", " ")
                .replaceAll("(?is)<style.*?</style>", " ")
                .replaceAll("<[^>]+>", " ")
                .replaceAll("\\s+", " ")
                .trim();
        return stripped.length();
    }


    /**
     * SHA-256 da página baixada agora, nunca do armazenamento.
     */
    public static String liveFingerprint(String lessonUrl, CookieSource cookies,
                                         OfflineStore store) throws IOException {
        // Uses the same fetch as saving, with cookies and redirects, so the hash covers the final
        // response body and any redirect is also reported to the store as a host pair; network and
        // HTTP errors propagate.
        Fetched html = fetch(lessonUrl, cookies, store);
        if (html == null || html.body == null) return null;
        return OfflineStore.sha256(html.body);
    }

    /**
     * Baixa as faixas de áudio «full» e «summary» da aula.
     *
     * @param lessonUrl URL da página da aula (dá a origem)
     * @param lessonId  data-lesson da aula
     * @param cookies provedor das cookies
     * @param store  o OfflineStore onde tudo é gravado
     * @param progress opcional
     * @return nunca nulo; full/summary ficam false se a faixa não foi salva
     * @throws IOException se não houver lessonId; cada falha de download só
     *                     conta em «failed»
     */
    public static AudioOutcome saveAudio(String lessonUrl, String lessonId,
                                         CookieSource cookies, OfflineStore store,
                                         Progress progress) throws IOException {
        // Checked first because the id forms the audio path; an empty id from saveLesson, when no
        // data-lesson was found, lands here.
        if (lessonId == null || lessonId.length() == 0) {
            throw new IOException("no lesson id");
        }
        // Scheme, host and any port of the lesson URL; a URL without :// is used whole.
        String base = originOf(lessonUrl);
        String[] kinds = {"full", "summary"};
        AudioOutcome out = new AudioOutcome();
        Set<String> keys = new LinkedHashSet<String>();

        for (int k = 0; k < kinds.length; k++) {
            // The id is percent-encoded; a hex-and-hyphen id such as ab-12 passes unchanged,
            // giving origin + /lessons/ab-12/audio?kind=full&voice=female.
            String audioUrl = base + "/lessons/" + encode(lessonId)
                    + "/audio?kind=" + kinds[k] + "&voice=female";
            // Reports 0 of 2 before the full track and 1 of 2 before the summary; no final 2 of 2
            // call is made.
            if (progress != null) progress.onStep("", k, kinds.length);
            // faixa já armazenada: só registra
            if (store.has(audioUrl)) {
                if (kinds[k].equals("full")) out.full = true; else out.summary = true;
                keys.add(OfflineStore.canon(audioUrl));
                continue;
            }
            // This check follows the stored-track check, so a track already present is still
            // recorded when space is low; the break counts the current track as failed and leaves
            // the remaining one uncounted.
            if (store.freeBytes() < SPACE_FLOOR) {
                out.ranOutOfSpace = true;
                out.failed++;
                break;
            }
            try {
                // Audio gets a 90 s read timeout instead of the default 25 s and no retry, yet
                // stays under the MAX_FILE cap; an empty body counts as a failure here, unlike in
                // saveLesson.
                Fetched f = fetch(audioUrl, cookies, store, 90_000);
                if (f == null || f.body == null || f.body.length == 0) {
                    out.failed++;
                    continue;
                }
                String savedKey = store.putResource(audioUrl, f.body, f.mime);
                if (savedKey == null) {
                    out.ranOutOfSpace = store.freeBytes() < SPACE_FLOOR;
                    out.failed++;
                    continue;
                }
                keys.add(savedKey);
                out.bytes += f.body.length;
                if (kinds[k].equals("full")) out.full = true; else out.summary = true;
            } catch (IOException e) {
                // uma faixa que falha só conta como falha
                out.failed++;
            }
        }
        // Runs even when both tracks failed, then with bytes 0 and both flags false; keys holds
        // canonical URLs for reused tracks and returned keys for new ones.
        store.markAudio(lessonUrl, out.bytes, out.full, out.summary, keys);
        return out;
    }

    /**
     * Keeps only letters, digits and - _ . ~ and writes every other character as its UTF-8 bytes
     * in %XX form; example: a space becomes %20 and é becomes %C3%A9.
     */
    private static String encode(String s) {
        StringBuilder enc = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                enc.append(c);
            } else {
                try {
                    for (byte b : String.valueOf(c).getBytes("UTF-8")) {
                        // b & 0xff turns the signed byte into 0–255 so %02X prints two hex digits;
                        // byte -61 becomes C3.
                        enc.append('%').append(String.format("%02X", b & 0xff));
                    }
                } catch (UnsupportedEncodingException ignored) {
                    enc.append(c);
                }
            }
        }
        return enc.toString();
    }

    /* ============——— client——— ============= */

    static final class Fetched {
        /**
         * The URL of the last hop, the one that answered 200; saveLesson compares it with the
         * requested URL to spot a redirect.
         */
        String finalUrl;
        String mime;
        byte[] body;
    }

    /**
     * Default 25 s read timeout for pages and resources; saveAudio calls the longer overload.
     */
    static Fetched fetch(String url, CookieSource cookies, OfflineStore store) throws IOException {
        return fetch(url, cookies, store, 25000);
    }

    /** Versão com timeout de leitura parametrizado. Redirects são seguidos
     *  manualmente, no máximo 6. */
    static Fetched fetch(String url, CookieSource cookies, OfflineStore store,
                         int readTimeoutMs) throws IOException {
        String u = url;
        // Six requests in all: up to five redirects can be followed, and a sixth redirect response
        // ends in too many redirects.
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(u).openConnection();
                // The loop handles redirects itself so each hop gets its own cookies and its host
                // pair is reported to the store.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(12000);
                c.setReadTimeout(readTimeoutMs);
                c.setRequestProperty("User-Agent", USER_AGENT);
                // Requests an uncompressed body, since readAll stores the raw stream without
                // undoing any content encoding.
                c.setRequestProperty("Accept-Encoding", "identity");
                c.setRequestProperty("Accept", "*/*");
                String cookie = cookies == null ? null : cookies.cookiesFor(u);
                if (cookie != null && cookie.length() > 0) {
                    c.setRequestProperty("Cookie", cookie);
                }
                int code = c.getResponseCode();
                // Any 3xx status, 304 included, is treated as a redirect and must carry a Location
                // header.
                if (code >= 300 && code < 400) {
                    String loc = c.getHeaderField("Location");
                    if (loc == null) throw new IOException("redirect without location");
                    // Location is resolved against the current hop, not the original URL.
                    String next = resolve(u, loc);
                    // registra o host de destino como alias do host de origem
                    if (store != null) {
                        // Reported on every hop, same-host redirects such as http to https
                        // included.
                        store.addAlias(OfflineStore.host(u), OfflineStore.host(next));
                    }
                    u = next;
                    continue;
                }
                // Only 200 counts as success; 204, 206 and other 2xx statuses raise an error here.
                if (code != 200) throw new IOException("HTTP " + code + " for " + u);
                String mime = c.getContentType();
                Fetched out = new Fetched();
                // A missing Content-Type falls back to a guess from the URL's extension.
                out.mime     = mime == null ? guessMime(u) : mime;
                out.finalUrl = u;
                out.body     = readAll(c.getInputStream());
                return out;
            } finally {
                // Runs after every hop and on failure; the body has been read fully into memory
                // before the return leaves the try.
                if (c != null) c.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Returns null instead of throwing for a missing file or a read error, a file over MAX_FILE
     * included, so callers just skip the content.
     */
    private static byte[] readFile(File f) {
        if (f == null || !f.exists()) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Reads in 16 KiB chunks and always closes the stream, even on error. The size check runs
     * after each write, so up to one chunk past MAX_FILE is buffered before the exception.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        try {
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                if (bos.size() > MAX_FILE) throw new IOException("file too large");
            }
        } finally {
            try { in.close(); } catch (IOException ignored) {}
        }
        return bos.toByteArray();
    }

    /* ============— HTML/CSS parsing — ============== */

    /** Extrai as referências de recurso de um HTML: scripts, stylesheets,
     *  ícones, imagens e mídias, além de url(...) em qualquer parte. */
    static List<String> refsFromHtml(String html, String baseUrl) {
        // For each '<', the tag name is the run of letters and digits after it, the attribute text
        // runs to the next '>', and scanning resumes past it; closing tags, comments and doctypes
        // give an empty name and are skipped. The result keeps first-seen order without
        // duplicates.
        Set<String> out = new LinkedHashSet<String>();
        int i = 0;
        while (i < html.length()) {
            int lt = html.indexOf('<', i);
            if (lt < 0) break;
            int end = lt + 1;
            while (end < html.length() && Character.isLetterOrDigit(html.charAt(end))) end++;
            String tag = html.substring(lt + 1, end).toLowerCase();
            int close = html.indexOf('>', end);
            if (close < 0) break;
            String attrs = html.substring(end, close);
            i = close + 1;
            if (tag.length() == 0) continue;
            if (tag.equals("script")) {
                add(out, baseUrl, attr(attrs, "src"));
            } else if (tag.equals("link")) {
                String rel = attr(attrs, "rel"),
                       href = attr(attrs, "href");
                if (rel != null && href != null) {
                    String r = rel.toLowerCase();
                    // rel is matched by substring, so values such as apple-touch-icon,
                    // modulepreload or 'preload stylesheet' all qualify.
                    if (r.contains("stylesheet") || r.contains("icon")
                            || r.contains("manifest") || r.contains("preload")
                            || r.contains("mask-icon"))
                        add(out, baseUrl, href);
                }
            } else if (tag.equals("img") || tag.equals("source")
                    || tag.equals("video") || tag.equals("audio")
                    || tag.equals("embed") || tag.equals("track")) {
                add(out, baseUrl, attr(attrs, "src"));
                add(out, baseUrl, attr(attrs, "poster"));
                String srcset = attr(attrs, "srcset");
                if (srcset != null) {
                    // Example: 'a.jpg 1x, b.jpg 2x' yields a.jpg and b.jpg, each resolved against
                    // the page URL; a candidate without a descriptor is taken whole.
                    String[] parts = srcset.split(",");
                    for (String p : parts) {
                        p = p.trim();
                        int sp = p.indexOf(' ');
                        if (sp > 0) p = p.substring(0, sp);
                        add(out, baseUrl, p);
                    }
                }
                add(out, baseUrl, attr(attrs, "data-src"));
            }
        }
        // referências CSS em qualquer parte (style="background:url(…)")
        out.addAll(refsFromCss(html, baseUrl));
        return new ArrayList<String>(out);
    }

    /** Pega todos os url(...) e @import de um CSS. */
    static List<String> refsFromCss(String css, String baseUrl) {
        // url(...) matches come before @import targets in the result, each resolved against
        // baseUrl and filtered by add.
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        Matcher m = CSS_URL.matcher(css);
        while (m.find()) {
            // Group 2 is the address without quotes; example: url( "img/a.png" ) yields img/a.png.
            add(out, baseUrl, m.group(2));
        }
        Matcher im = CSS_IMPORT.matcher(css);
        while (im.find()) add(out, baseUrl, im.group(2));
        return new ArrayList<String>(out);
    }

    /**
     * Drops blank references, fragments and listed non-fetchable schemes, canonicalises absolute
     * and protocol-relative URLs as they are, and resolves anything else against base first.
     */
    private static void add(Set<String> set, String base, String ref) {
        if (ref == null) return;
        ref = ref.trim();
        if (ref.length() == 0) return;
        String lc = ref.toLowerCase();
        if (lc.startsWith("#") || lc.startsWith("data:") || lc.startsWith("javascript:")
                || lc.startsWith("mailto:") || lc.startsWith("tel:") || lc.startsWith("blob:")
                || lc.startsWith("about:")
                || lc.startsWith("whatsapp:"))
            return;
        if (lc.startsWith("http://") || lc.startsWith("https://") || lc.startsWith("//")) {
            set.add(OfflineStore.canon(ref));
        } else if (ref.indexOf(':') > 0 && ref.indexOf(':') < ref.indexOf('/')) {
            // outro esquema «schema:»; ignora
            return;
        } else {
            set.add(OfflineStore.canon(resolve(base, ref)));
        }
    }

    /**
     * Resolve uma referência relativa contra a base. Não é um resolve completo,
     * mas cobre «//host/x.js», «/x.js», «x.js», «./x.js» e «../x.js».
     */
    static String resolve(String base, String ref) {
        // remove o fragmento da base
        int hash = base.indexOf('#');
        // Only the fragment leaves the base here; the query is cut later and only for the
        // directory-relative case.
        if (hash >= 0) base = base.substring(0, hash);
        if (ref.indexOf("://") > 0) return ref;          // URL absoluta
        if (ref.startsWith("//")) {
            int schEnd = base.indexOf("://");
            String scheme = schEnd > 0 ? base.substring(0, schEnd + 1) : "https:";
            return scheme + ref;
        }
        if (ref.startsWith("/")) {
            // origem + caminho
            int schEnd = base.indexOf("://");
            if (schEnd < 0) return ref;
            int pathStart = base.indexOf('/', schEnd + 3);
            String root = pathStart >= 0 ? base.substring(0, pathStart) : base;
            return root + ref;
        }
        // relativo ao diretório da base: a base até a última /
        String cut = base;
        // The query is cut first so a slash inside it cannot be taken as the directory end.
        int q = cut.indexOf('?');
        if (q >= 0) cut = cut.substring(0, q);
        int lastSlash = cut.lastIndexOf('/');
        String baseDir;
        if (lastSlash > cut.indexOf("://") + 3) {
            baseDir = cut.substring(0, lastSlash + 1);
        } else {
            baseDir = cut + "/";
        }
        String joined = baseDir + ref;
        // resolve os «./» e «../»
        return normalizePath(joined);
    }

    /**
     * Splits at the first slash after the host, drops empty and '.' segments and pops one segment
     * per '..', never above the root; the query is set aside and appended unchanged. A trailing
     * slash survives only when segments remain.
     */
    private static String normalizePath(String url) {
        int schEnd = url.indexOf("://");
        if (schEnd < 0) return url;
        int pathStart = url.indexOf('/', schEnd + 3);
        if (pathStart < 0) return url;
        String origin = url.substring(0, pathStart);
        String path   = url.substring(pathStart);
        int q = path.indexOf('?');
        String tail = "";
        if (q >= 0) { tail = path.substring(q); path = path.substring(0, q); }
        List<String> parts = new ArrayList<String>();
        for (String seg : path.split("/")) {
            if (seg.length() == 0 || seg.equals(".")) continue;
            if (seg.equals("..")) { if (!parts.isEmpty()) parts.remove(parts.size() - 1); }
            else parts.add(seg);
        }
        StringBuilder sb = new StringBuilder(origin).append('/');
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(parts.get(i));
        }
        if (path.endsWith("/") && parts.size() > 0) sb.append('/');
        sb.append(tail);
        return sb.toString();
    }

    /** Lê attr="…", attr='…' ou attr=… de uma cauda de abertura de tag. */
    private static String attr(String tagBody, String name) {
        // Searches a lower-cased copy, so names match in any case and callers must pass them lower
        // case, but takes the value from the original text to keep its case. A hit counts only
        // when no letter, digit or hyphen touches it, so src is not found inside data-src or
        // srcset.
        String lc = tagBody.toLowerCase();
        int i = 0;
        while (true) {
            int a = lc.indexOf(name, i);
            if (a < 0) return null;
            boolean boundaryBefore = a == 0 || !Character.isLetterOrDigit(lc.charAt(a - 1))
                    && lc.charAt(a - 1) != '-';
            int after = a + name.length();
            boolean boundaryAfter = after >= lc.length()
                    || !Character.isLetterOrDigit(lc.charAt(after))
                    && lc.charAt(after) != '-';
            if (boundaryBefore && boundaryAfter) {
                int j = after;
                while (j < lc.length() && Character.isWhitespace(lc.charAt(j))) j++;
                // A name not followed by '=' is a bare attribute and the search moves past it; a
                // quoted value runs to the same quote, an unquoted one stops at whitespace or '>'.
                // Example: rel=stylesheet href='/a.css' gives /a.css for href.
                if (j < lc.length() && lc.charAt(j) == '=') {
                    j++;
                    while (j < lc.length() && Character.isWhitespace(lc.charAt(j))) j++;
                    if (j >= lc.length()) return null;
                    char quote = lc.charAt(j);
                    if (quote == '"' || quote == '\'') {
                        int k = j + 1;
                        int end = lc.indexOf(quote, k);
                        if (end < 0) return null;
                        return tagBody.substring(k, end);
                    } else {
                        int k = j;
                        while (k < lc.length() && !Character.isWhitespace(lc.charAt(k)) && lc.charAt(k) != '>') k++;
                        return tagBody.substring(j, k);
                    }
                }
            }
            i = after;
        }
    }

    /**
     * Example: /s.css?v=3 counts as CSS by its path even with a missing or generic type.
     */
    private static boolean isCss(String url, String mime) {
        String lc = url.toLowerCase();
        if (mime != null && mime.toLowerCase().contains("text/css")) return true;
        int q = lc.indexOf('?');
        String bare = q >= 0 ? lc.substring(0, q) : lc;
        return bare.endsWith(".css");
    }

    /**
     * Example: text/html; charset="ISO-8859-1"; x=y yields ISO-8859-1; a null type, no charset
     * parameter or an empty value all give UTF-8. The name is returned as written, unchecked.
     */
    static String charsetOf(String mime) {
        if (mime == null) return "UTF-8";
        String lc = mime.toLowerCase();
        int i = lc.indexOf("charset=");
        if (i < 0) return "UTF-8";
        String tail = mime.substring(i + 8).trim();
        int semi = tail.indexOf(';');
        if (semi >= 0) tail = tail.substring(0, semi);
        tail = tail.trim().replace("\"", "");
        return tail.length() > 0 ? tail : "UTF-8";
    }

    /** Só o tipo, sem parâmetros: "text/html; charset=utf-8" → "text/html".
     */
    static String mimeOnly(String mime) {
        // The result is lower-cased and trimmed, so 'Text/CSS ' becomes text/css.
        if (mime == null || mime.length() == 0) return "application/octet-stream";
        int semi = mime.indexOf(';');
        return (semi >= 0 ? mime.substring(0, semi) : mime).trim().toLowerCase();
    }

    /**
     * Consulted only when the server sends no Content-Type; the query is dropped before matching,
     * and text types carry an explicit UTF-8 charset for charsetOf.
     */
    private static String guessMime(String url) {
        String lc = url.toLowerCase();
        int q = lc.indexOf('?');
        if (q >= 0) lc = lc.substring(0, q);
        if (lc.endsWith(".css")) return "text/css; charset=utf-8";
        if (lc.endsWith(".js"))   return "application/javascript; charset=utf-8";
        if (lc.endsWith(".html")) return "text/html; charset=utf-8";
        if (lc.endsWith(".png"))  return "image/png";
        if (lc.endsWith(".jpg") || lc.endsWith(".jpeg")) return "image/jpeg";
        if (lc.endsWith(".svg"))  return "image/svg+xml";
        if (lc.endsWith(".woff2")) return "font/woff2";
        if (lc.endsWith(".woff"))  return "font/woff";
        if (lc.endsWith(".json"))  return "application/json";
        return "application/octet-stream";
    }

    /**
     * Strips inner tags, decodes a few common entities, collapses whitespace and keeps the part
     * before the first ' · ' separator; example: 'Verbs &amp; Tenses · Course' becomes 'Verbs &
     * Tenses'. A page without a title gives an empty string.
     */
    private static String cleanTitle(String html) {
        Matcher m = TITLE.matcher(html);
        if (!m.find()) return "";
        String t = m.group(1).replaceAll("<[^>]*>", " ")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
                .replaceAll("\\s+", " ").trim();
        int cut = t.indexOf(" · ");
        if (cut > 0) t = t.substring(0, cut).trim();
        return t;
    }

    /* —————————— utilitários —————————— */

    /** Decodifica bytes UTF-8 em String, engolindo a checked-exception de sempre. */
    static String decodeUtf8(byte[] body) {
        // The fallback decodes with the platform default charset.
        try { return new String(body, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return new String(body); }
    }

    /** esquema+host de uma URL */
    static String originOf(String url) {
        int p = url.indexOf("://");
        if (p < 0) return url;
        int s = url.indexOf('/', p + 3);
        return s < 0 ? url : url.substring(0, s);
    }
}
