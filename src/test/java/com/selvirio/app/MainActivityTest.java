/*
 * Robolectric tests that build MainActivity through its normal lifecycle against a local
 * LessonSite serving a per-test copy of the site folder. They drive it the way a user or the
 * WebView would: host probing and the offline page, fallbacks on load errors, saving through the
 * pill and the lesson menu, the update dialog, link routing, permissions, files and downloads,
 * Back, and pull-to-refresh. startSite and stopSite give each test its own running site. launch
 * must run before anything reads app, web, bar or pill. Background work is waited for with
 * EngineWebView.await and a timeout.
 */
package com.selvirio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selvirio.site.EngineWebView;
import com.selvirio.site.LessonSite;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Each job of MainActivity, launched as Android launches it, against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * LessonFetcherTest uses these same URLs, so both classes refer to the same served pages.
     */
    static final String HOME = "https://platform.example/";
    static final String LESSON = "https://platform.example/lessons/verbs";
    static final String COLORS = "https://platform.example/lesson-colors";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is a per-test copy, so edits made through write and file deletions never reach the
     * stubs folder.
     */
    private File siteDir;
    private LessonSite site;
    /**
     * These are set by launch, and each launch replaces the activity and every view reference
     * below.
     */
    private MainActivity app;
    private PullToRefreshLayout pull;
    private WebView web;
    private View bar;
    private TextView pill;

    @Before
    public void startSite() throws Exception {
        siteDir = copySite(tmp.newFolder("site"));
        // Not newer than the app, so no update dialog gets in the way of the other jobs.
        write("assets/app/version.json", "{\"versionCode\": 2, \"apk\": \"" + HOME + "a.apk\"}");
        // The site is started only after version.json is written, so the first manifest it serves
        // is the one above.
        site = LessonSite.start(siteDir);
        EngineWebView.online();
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * Copies stubs/site recursively. Files.walk yields a directory before its contents, so each
     * parent exists before a file is copied into it, and Files.copy fails on an existing target,
     * which is why callers pass fresh folders.
     */
    static File copySite(File to) throws IOException {
        Path from = new File("stubs/site").toPath();
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
        return to;
    }

    /**
     * Used while the site runs to change what later requests receive, as with the edited lesson
     * page in the menu test.
     */
    private void write(String path, String text) throws IOException {
        Files.write(new File(siteDir, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A separate OfflineStore over the same offline folder the app uses, so tests can seed it
     * before launch and inspect it afterwards.
     */
    static OfflineStore store(Context c) {
        return new OfflineStore(new File(c.getFilesDir(), "offline"));
    }

    static Context context() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity and waits until the probe has opened a page or the offline page. */
    private void launch() throws Exception {
        // setup() drives the activity through create, start and resume, so the host probe begins
        // here.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The views are found by position: under the content root's first child, the pull layout
        // is at 0, bar at 1 and the pill at 2, so reordering MainActivity's views breaks these
        // casts.
        ViewGroup host = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content))
                .getChildAt(0);
        pull = (PullToRefreshLayout) host.getChildAt(0);
        web = (WebView) pull.getChildAt(0);
        bar = host.getChildAt(1);
        pill = (TextView) host.getChildAt(2);
        // Waits up to 15 seconds until bar is hidden or something has been loaded as data, which
        // is how the offline page appears in the first test.
        EngineWebView.await(() -> bar.getVisibility() == View.GONE
                || shadowOf(web).getLastLoadDataWithBaseURL() != null, 15000);
    }

    private void open(String url) {
        // idle runs the tasks the load posted to the main looper before the caller asserts.
        web.loadUrl(url);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String s(int id) {
        return app.getString(id);
    }

    /**
     * After polling for up to 20 seconds the helper still asserts, so a timeout fails with both
     * the expected and the actual toast text.
     */
    private static void awaitToast(String text) throws InterruptedException {
        EngineWebView.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * The title must match as well, so an older dialog still recorded as the latest is not taken
     * by mistake.
     */
    private static ShadowAlertDialog awaitDialog(CharSequence title) throws InterruptedException {
        EngineWebView.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()),
                20000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals(title, shadowOf(d).getTitle());
        return shadowOf(d);
    }

    /**
     * Clicks a button on whichever dialog is latest, then drains the main looper.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Tapping the pill opens the lesson menu, and the latest dialog is taken to be that menu.
     */
    private ShadowAlertDialog menu() {
        pill.performClick();
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Asks the WebView client as the WebView would for a navigation: true means the app handled
     * the URL itself, false means the WebView loads it.
     */
    private boolean override(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                new EngineWebView.Request(url, Collections.emptyMap()));
    }

    @Test
    public void probeOpensTheAnsweringHostOrTheOfflinePageWithItsSavedLink() throws Exception {
        // The lesson is saved before launch, so the offline page has one lesson to link to later.
        LessonFetcher.saveLesson(LESSON, null, store(context()), null);
        launch();
        assertEquals(HOME, web.getUrl());

        // With the main host down, the probe opens the mirror host instead.
        site.setDown("platform.example", true);
        launch();
        assertEquals("https://mirror.example/", web.getUrl());

        // With the site stopped no host answers, so the offline page is loaded as data.
        site.stop();
        launch();
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Extracts the saved-list link and its label. The scheme is matched loosely, and only the
        // host name saved is fixed.
        Matcher saved = Pattern.compile("href=\"([a-z-]+://saved)\">([^<]*)<").matcher(page);
        assertTrue(page, saved.find());
        // The label is the saved-list string followed by the number of stored lessons, here (1).
        assertEquals(s(R.string.saved_list) + " (1)", saved.group(2));
        assertTrue(override(saved.group(1)));
        assertEquals(SavedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The same scheme with another host is still consumed, returning true, but starts nothing.
        assertTrue(override(saved.group(1).replace("saved", "other")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainFrameErrorFallsBackToSavedCopyThenMirrorThenOfflinePage() throws Exception {
        LessonFetcher.saveLesson(LESSON, null, store(context()), null);
        launch();
        // The host goes down only after launch, so the app is already on it when loads start
        // failing.
        site.setDown("platform.example", true);

        // LESSON has a saved copy, so the failed load shows that copy at the same URL and the pill
        // says so.
        open(LESSON);
        assertEquals(LESSON, web.getUrl());
        assertEquals(s(R.string.saved_on_device), pill.getText().toString());

        // COLORS was never saved, so the failure falls back to the mirror's home page rather than
        // to the offline page.
        open(COLORS);
        assertEquals("https://mirror.example/", web.getUrl());
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // With the mirror down too, the last fallback is the offline page loaded as data.
        site.setDown("mirror.example", true);
        open("https://mirror.example/lesson-colors");
        assertNotNull(shadowOf(web).getLastLoadDataWithBaseURL());
    }

    @Test
    public void pillSavesLessonWithProgressAndSaysHowItWent() throws Exception {
        launch();
        List<String> labels = new ArrayList<>();
        // Every label is recorded because the n/m progress text is transient and would be gone by
        // the time the toast appears.
        pill.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void afterTextChanged(Editable e) { labels.add(e.toString()); }
        });
        open(LESSON);
        assertEquals(s(R.string.save_lesson), pill.getText().toString());
        pill.performClick();
        // The ellipsis label is set synchronously by the click, before any fetch finishes.
        assertEquals(s(R.string.saving) + "\u2026", pill.getText().toString());
        awaitToast(s(R.string.save_done));
        assertEquals(s(R.string.saved_on_device), pill.getText().toString());
        assertTrue(labels.toString(), labels.stream().anyMatch(
                l -> l.matches(s(R.string.saving) + " \\d+/\\d+")));
        OfflineStore.Lesson saved = store(app).lesson(LESSON);
        assertEquals("7d3f0a12-4b8e-4c6a-9e21-0f5b6c7d8e90", saved.lessonId);
        assertFalse(saved.partial);

        // Removing an image the COLORS page uses makes its save partial rather than failed.
        Files.delete(new File(siteDir, "img/colors.svg").toPath());
        open(COLORS);
        pill.performClick();
        awaitToast(s(R.string.save_partial));
        assertTrue(store(app).lesson(COLORS).partial);

        // A page that does not exist still offers Save. Saving it fails, and the label returns to
        // Save.
        open("https://platform.example/lessons/gone");
        assertEquals(s(R.string.save_lesson), pill.getText().toString());
        pill.performClick();
        awaitToast(s(R.string.save_failed));
        assertEquals(s(R.string.save_lesson), pill.getText().toString());

        // A store folder that is gone has no room at all.
        deleteTree(new File(app.getFilesDir(), "offline"));
        pill.performClick();
        idle();
        // The space dialog appears instead of a save, and the label is left unchanged.
        awaitDialog(s(R.string.space_title));
        assertEquals(s(R.string.save_lesson), pill.getText().toString());
    }

    /**
     * Children are deleted before their directory, since File.delete cannot remove a non-empty
     * directory. Failed deletes are ignored.
     */
    static void deleteTree(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) deleteTree(c);
        f.delete();
    }

    @Test
    public void lessonMenuOpensSavedCopyWithRangesAndOffersTheNewerOne() throws Exception {
        OfflineStore store = store(context());
        LessonFetcher.saveLesson(LESSON, null, store, null);
        // The hash of the saved page, compared at the end to show that a fresh save replaced it.
        String oldSha = store.storedSha(LESSON);
        launch();
        open(LESSON);
        ShadowAlertDialog menu = menu();
        // These are the menu items for a saved lesson without saved audio, in this order. The next
        // test clicks them by index.
        assertEquals(Arrays.asList(s(R.string.open_saved), s(R.string.download_audio),
                s(R.string.saved_list), s(R.string.delete_from_device)),
                Arrays.asList(Stream.of(menu.getItems()).map(String::valueOf).toArray()));

        // Online and not opened on purpose: the live site answers, not the store.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // null means the request goes to the network.
        assertNull(client.shouldInterceptRequest(web,
                new EngineWebView.Request(LESSON, Collections.emptyMap())));
        String page = new String(Files.readAllBytes(new File(siteDir, "lessons/verbs").toPath()),
                StandardCharsets.UTF_8);
        // The live page is changed after saving, so it no longer matches the stored copy.
        write("lessons/verbs", page.replace("</main>", "<p>جديد</p></main>"));
        menu.clickOnItem(0);
        idle();
        assertEquals(LESSON, web.getUrl());
        assertEquals(s(R.string.saved_on_device), pill.getText().toString());

        // While the saved copy is open, its bytes are served from the store, ranges with 206.
        byte[] body = Files.readAllBytes(store.lookup(LESSON).file.toPath());
        WebResourceResponse part = client.shouldInterceptRequest(web,
                new EngineWebView.Request(LESSON, Collections.singletonMap("Range", "bytes=10-19")));
        assertEquals(206, part.getStatusCode());
        // The range 10-19 is inclusive, so it covers ten bytes, the same bytes as copyOfRange from
        // 10 to 20.
        assertEquals("bytes 10-19/" + body.length, part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(body, 10, 20), part.getData().readAllBytes());
        WebResourceResponse whole = client.shouldInterceptRequest(web,
                new EngineWebView.Request(LESSON, Collections.emptyMap()));
        // Without a Range header the whole file is returned, with its Content-Length and a bare
        // text/html MIME type.
        assertEquals(String.valueOf(body.length), whole.getResponseHeaders().get("Content-Length"));
        assertEquals("text/html", whole.getMimeType());
        assertArrayEquals(body, whole.getData().readAllBytes());

        // The live page has changed since it was saved: the app offers to save it again.
        ShadowAlertDialog newer = awaitDialog(s(R.string.newer_title));
        assertTrue(String.valueOf(newer.getMessage()).startsWith(
                s(R.string.newer_body).substring(0, 10)));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast(s(R.string.save_done));
        // This store is a separate instance from the app's, so it is reloaded before reading the
        // hash written by the app's save.
        store.load();
        assertNotEquals(oldSha, store.storedSha(LESSON));
    }

    @Test
    public void lessonMenuSavesPlaysStopsListsAndDeletes() throws Exception {
        LessonFetcher.saveLesson(LESSON, null, store(context()), null);
        launch();
        open(LESSON);
        menu().clickOnItem(1);
        idle();
        ShadowAlertDialog size = awaitDialog(s(R.string.audio_size_title));
        // The confirmation shows the 396000-byte estimate as formatted by sizeText.
        assertEquals(app.getString(R.string.audio_size_body, MainActivity.sizeText(396000)),
                String.valueOf(size.getMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast(s(R.string.audio_done));
        assertTrue(store(app).lesson(LESSON).audioFull);

        // Gives every data source a 4000 ms duration and no preparation delay, so the MediaPlayer
        // shadow can play the saved audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowAlertDialog menu = menu();
        // With audio saved, item 1 becomes audio_saved and a play entry is inserted at 2, shifting
        // the saved list and delete entries to 3 and 4.
        assertEquals(s(R.string.audio_saved), String.valueOf(menu.getItems()[1]));
        assertEquals(s(R.string.play_audio), String.valueOf(menu.getItems()[2]));
        menu.clickOnItem(2);
        assertEquals(s(R.string.audio_playing), ShadowToast.getTextOfLatestToast());
        // A second tap on the same entry stops playback.
        menu().clickOnItem(2);
        assertEquals(s(R.string.audio_stopped), ShadowToast.getTextOfLatestToast());

        menu().clickOnItem(3);
        ShadowActivity.IntentForResult list = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(SavedActivity.class.getName(), list.intent.getComponent().getClassName());

        menu().clickOnItem(4);
        awaitDialog(s(R.string.delete_lesson_title));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s(R.string.deleted_done), ShadowToast.getTextOfLatestToast());
        assertEquals(s(R.string.save_lesson), pill.getText().toString());
        // After deleting, the pill offers Save again and the store has no entry for the lesson.
        assertNull(store(app).lesson(LESSON));
    }

    @Test
    public void updateDialogOffersOnlyANewerVersionAndViewsItsApk() throws Exception {
        launch();
        // The condition is never true, so this simply gives a late update dialog 1.5 seconds to
        // appear.
        EngineWebView.await(() -> false, 1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Restoring the stub manifest replaces the versionCode 2 written in startSite with one the
        // app treats as newer, pointing at app-3.apk.
        Files.copy(new File("stubs/site/assets/app/version.json").toPath(),
                new File(siteDir, "assets/app/version.json").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        launch();
        awaitDialog(s(R.string.update_title));
        press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://platform.example/assets/app/app-3.apk", view.getDataString());
    }

    @Test
    public void linksStayInsideOnlyForOwnHosts() throws Exception {
        launch();
        // Own hosts, media.example and about:blank load inside the WebView and start nothing.
        assertFalse(override(COLORS));
        assertFalse(override("https://media.example/img/verbs.svg"));
        assertFalse(override("about:blank"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Any other host or non-web scheme is handed to the system as ACTION_VIEW with the URL
        // unchanged.
        for (String out : new String[] {"https://elsewhere.example/", "tel:+200000000",
                "mailto:a@b.example", "whatsapp://send?text=hi", "sms:+200000000",
                "intent://x#Intent;end"}) {
            assertTrue(out, override(out));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(out, view.getDataString());
        }
    }

    @Test
    public void ownPagesGetCameraAndMicFilesAndDownloads() throws Exception {
        launch();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A request from the home origin is granted and also triggers the runtime CAMERA and
        // RECORD_AUDIO request, while other origins are denied.
        Ask own = new Ask(HOME);
        chrome.onPermissionRequest(own);
        idle();
        assertEquals(Boolean.TRUE, own.granted);
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(asked.requestedPermissions));
        Ask other = new Ask("https://elsewhere.example");
        chrome.onPermissionRequest(other);
        idle();
        assertEquals(Boolean.FALSE, other.granted);

        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> picked[0] = v;
        // true means the app took the chooser. The picked file comes back through receiveResult
        // and reaches the callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(web, cb, new Params()));
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/1");
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);

        // A download from an own page queues exactly one DownloadManager request for the same URL.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/sheet.pdf", "agent",
                "attachment; filename=sheet.pdf", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(HOME + "files/sheet.pdf",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    /**
     * A minimal request for video capture from a given origin. It records whether grant or deny
     * was called, and granted stays null if neither was.
     */
    static final class Ask extends PermissionRequest {
        private final Uri origin;
        Boolean granted;

        Ask(String origin) { this.origin = Uri.parse(origin); }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] r) { granted = true; }
        @Override public void deny() { granted = false; }
    }

    static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    @Test
    public void backWalksHistoryThenNeedsASecondPressToExit() throws Exception {
        launch();
        open(LESSON);
        // The first Back walks history to HOME, the second only shows the hint, and the third
        // finishes the activity.
        app.onBackPressed();
        assertEquals(HOME, web.getUrl());
        app.onBackPressed();
        assertEquals(s(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void pullFromTheTopReloadsTheLivePage() throws Exception {
        launch();
        // The spinner is the pull layout's second child.
        View spinner = pull.getChildAt(1);
        // UP lands 40 px below DOWN, so travel is 40 / 2 = 20, short of the 64 dp threshold, and
        // nothing reloads.
        drag(40);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        // Scrolled away from the top, DOWN marks the gesture as not from the top, so even a long
        // drag stays with the WebView.
        web.scrollTo(0, 300);
        drag(400);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        web.scrollTo(0, 0);
        drag(400);
        // From the top, 400 px gives a travel of 200, past the threshold, so the listener reloads
        // and the spinner stays shown.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Draining the looper lets the reload finish, and the finished page ends the refresh,
        // hiding the spinner.
        idle();
        assertEquals(View.GONE, spinner.getVisibility());
    }

    /**
     * Sends DOWN at y 20, a MOVE every 20 px up to 20 + dy, then UP at 20 + dy, all at x 100. The
     * first MOVE sits on the DOWN point, so it cannot pass the touch slop.
     */
    private void drag(int dy) {
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 20; y <= 20 + dy; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + dy + 40, MotionEvent.ACTION_UP, 100,
                20 + dy, 0));
    }
}
