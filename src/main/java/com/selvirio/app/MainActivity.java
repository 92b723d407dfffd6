/*
 * Hosts the platform website in a full-screen WebView and adds native offline saving of lessons
 * around it. On a fresh start a worker thread probes every mirror's platform.json in parallel and
 * loads the host HostProbe picks. Main-frame load errors fall back to a saved copy, then to the
 * next mirror, then to an inline offline page. A floating pill follows the current URL: on lesson
 * pages it drives LessonFetcher saves, audio saves, playback and deletion in OfflineStore, and
 * elsewhere it opens SavedActivity. While the device is offline, or forceOffline is set,
 * shouldInterceptRequest answers GET requests from the store, including byte ranges. Worker
 * threads pass their results back through runOnUiThread.
 */
package com.selvirio.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Single-Activity shell for Cinderella (Android).
 *
 * On launch it probes the mirror hosts in PARALLEL for /platform.json and lets
 * HostProbe pick the one to open.
 *
 * "Save lesson for offline" is done NATIVELY (see LessonFetcher): the lesson
 * page plus the assets it loads are downloaded straight into app-internal
 * storage. Offline navigation serves files from that store via
 * shouldInterceptRequest, with honest byte ranges.
 *
 * A lesson page gets ONE floating action pill, and the site's own save box is
 * hidden on lesson pages. Long-pressing the pill on a saved lesson deletes it.
 */
public class MainActivity extends Activity {

    /**
     * Mirrors. On a main-frame load error the next one is tried in order.
     */
    private static final String[] HOSTS = {
        "https://platform.example/",
        "https://mirror.example/",
    };

    private static final String APP_SCHEME = "cinderella-app";
    private static final String SAVED_HOST = "saved";

    /**
     * onActivityResult uses these codes to route results: REQ_FILE answers the page's file chooser
     * and REQ_SAVED carries the lesson picked in SavedActivity. REQ_PERM tags the camera and
     * microphone request.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_PERM = 1002;
    private static final int REQ_SAVED = 1003;
    /**
     * Passed with the downloaded manifest to UpdateManifest.apkUrlFor. A non-null result from that
     * call is what makes the update dialog appear.
     */
    private static final int VERSION_CODE = 2;

    private static final String VERSION_URL =
            "https://platform.example/assets/app/version.json";

    private WebView web;
    private PullToRefreshLayout pull;
    private ProgressBar bar;
    private TextView pill;
    /**
     * Index into HOSTS. The probe thread sets it once, and onReceivedError moves it forward one
     * mirror per main-frame failure until it reaches the last entry.
     */
    private int hostIndex = 0;
    /**
     * Wall-clock time of the last back press that showed the exit hint; 0 means no such press yet.
     */
    private long lastBackPress = 0;

    /**
     * Created in onCreate over files/offline. Page interception, the pill and every save, delete
     * and audio lookup share this one instance.
     */
    private OfflineStore store;
    /**
     * The store of the MainActivity created last. SavedActivity lists and deletes through it, so
     * a deletion there reaches this activity's store and spares a save still running here.
     */
    static OfflineStore shared;
    /**
     * Set in onReceivedError before the retry and cleared in onPageFinished, so each URL gets one
     * recovery attempt until a page actually finishes loading.
     */
    private String recoveringUrl;   // guards against a fetch-error redirect loop

    /**
     * Set while a saved lesson is opened on purpose (or recovered after a
     * main-frame load error). While it is set, every request the offline store
     * can answer is served from it, even when the device is online.
     */
    private volatile boolean forceOffline;
    /**
     * Holds OfflineStore.canon of the URL opened offline. onPageStarted compares each new URL's
     * canonical form against it, so redirects or reloads of that same page keep the force.
     */
    private String forcedUrl;

    /**
     * MediaPlayer for saved-lesson full-lesson audio, if any. Kept as a single
     * field so only one lesson plays at a time and onPause() can stop it.
     */
    private MediaPlayer player;
    /**
     * Path of the file currently playing, so tapping play again while this
     * exact clip is playing stops it instead of restarting it.
     */
    private String playingPath;

    /**
     * True while a save runs, so the pill keeps its progress label. Cleared
     * once the worker thread calls back.
     */
    private volatile boolean saving;

    /**
     * Cookies WebView holds for the page's host.
     *
     * Read by the worker thread, written by the UI thread right before it
     * starts, so it is published via a volatile and nothing is mutated in
     * place. Only ever sent back to the host it came from.
     */
    private volatile String pageCookies = "";

    /** File-chooser callbacks (fed back into WebView input type=file). */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * Builds the view tree as host FrameLayout > pull-to-refresh wrapper > WebView, with the
     * progress bar and pill stacked above, then configures the WebView. Finally it either restores
     * the previous WebView state or starts the host probe and the update check.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = shared = new OfflineStore(new File(getFilesDir(), "offline"));

        FrameLayout host = new FrameLayout(this);
        // Uses the same colour as the WebView and the inline offline page's #290258 background, so
        // the area behind the page matches while nothing has drawn yet.
        host.setBackgroundColor(0xFF290258);

        // The WebView sits inside a pull-to-refresh wrapper, which itself is the
        // webview's parent — so the webview is constructed first, then wrapped.
        web = new WebView(this);
        web.setBackgroundColor(0xFF290258);
        pull = new PullToRefreshLayout(this, web);
        host.addView(pull, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // The progress bar and pill are added AFTER the webview, so they are
        // drawn on top of it (later children draw last).

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Sets the bar to 3 dp tall, cast down to whole pixels; at a density of 2.75 that is 8.25,
        // which becomes 8 px.
        FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().density * 3.0F));
        barLp.gravity = Gravity.TOP;
        bar.setLayoutParams(barLp);
        // Sets a range of 0..100 so onProgressChanged can pass WebView's percentage straight to
        // setProgress.
        bar.setMax(100);
        bar.setProgress(0);
        bar.setProgressTintList(ColorStateList.valueOf(0xFF6A00FF));
        host.addView(bar);

        pill = buildPill();
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        pillLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Keep it clear of the gesture/navigation bar plus our own breathing room.
        pillLp.bottomMargin = (int) (getResources().getDisplayMetrics().density * 64.0F);
        pill.setLayoutParams(pillLp);
        // Starts hidden; updatePill shows it once a page has finished loading and there is
        // something to offer.
        pill.setVisibility(View.GONE);
        host.addView(pill);

        setContentView(host);

        // Runs before any load is issued, so the clients, settings and interceptor below apply to
        // the first page, whether restored or probed.
        configureWebView();

        pull.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // A pull-to-refresh is an explicit decision to look at the LIVE
                // page: it must never be answered from the offline store. Drop
                // the force-offline flag before reloading.
                forceOffline = false;
                forcedUrl = null;
                web.reload();
            }
        });

        // On re-creation (e.g. rotation) the WebView's back/forward state is restored instead of
        // probing again, and the update check is skipped.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            loadPlatform(web);
            checkForUpdate();
        }
    }

    /**
     * Runs on its own thread because the probes block on the network. Each future gets up to 3500
     * ms, measured from when the previous wait ended, so a slow first host does not cut short the
     * others, which keep running meanwhile.
     */
    private void loadPlatform(final WebView web) {
        // Which host this opens on is decided by what each one ANSWERS, not by
        // which one answers first.
        new Thread(new Runnable() {
            @Override public void run() {
                // ok[i] lines up with HOSTS[i] because the futures are added in the same order as
                // the array.
                final boolean[] ok = new boolean[HOSTS.length];
                // Uses one thread per host so every probe runs at the same time rather than one
                // after another.
                ExecutorService pool = Executors.newFixedThreadPool(HOSTS.length);
                try {
                    List<Future<Boolean>> probes = new ArrayList<Future<Boolean>>();
                    for (final String h : HOSTS) {
                        probes.add(pool.submit(new Callable<Boolean>() {
                            @Override public Boolean call() { return hostSaysPlatform(h); }
                        }));
                    }
                    for (int i = 0; i < probes.size(); i++) {
                        try {
                            // With two hosts, where the first answers something that is not the
                            // manifest and the second answers it correctly, this leaves ok =
                            // {false, true} for HostProbe.chooseHost to read.
                            ok[i] = probes.get(i).get(3500, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            ok[i] = false; // timeout, connect refusal, anything else = not ours
                        }
                    }
                } finally {
                    // Interrupts any probe still running after its wait expired; that probe's
                    // result has already been recorded as false.
                    pool.shutdownNow();
                }
                // Written on this worker thread. The UI thread reads it inside the posted
                // Runnable, which runs after this write.
                hostIndex = HostProbe.chooseHost(ok);
                runOnUiThread(new Runnable() { @Override public void run() {
                    // The web parameter is the view passed in, not the field. No load is issued if
                    // the activity is already being closed.
                    if (!isFinishing()) web.loadUrl(HOSTS[hostIndex]);
                }});
            }
        }).start();
    }

    /**
     * Reads /platform.json and says whether it is the Cinderella manifest — by
     * RECOGNISING it, not by the fact that something answered (see HostProbe).
     */
    private boolean hostSaysPlatform(String host) {
        HttpURLConnection c = null;
        try {
            String base = host.endsWith("/") ? host : host + "/";
            c = (HttpURLConnection) new URL(base + "platform.json").openConnection();
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            // Asks for an uncompressed body, since the text is read line by line and passed to
            // HostProbe as a string.
            c.setRequestProperty("Accept-Encoding", "identity");
            // Any status other than 200 counts as "not the platform" without reading the body.
            if (c.getResponseCode() != 200) return false;
            String contentType = c.getContentType();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                body.append(line).append('\n');
                // The length check runs after a line is appended, so the text handed to HostProbe
                // can exceed 512 chars by up to one line.
                if (body.length() > 512) break; // only the first bytes are checked
            }
            r.close();
            return HostProbe.isPlatform(contentType, body.toString());
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ─── Floating action pill ─────────────────────────────────────────────

    private TextView buildPill() {
        // All sizes scale by screen density; at density 3 the corner radius is 60 px, the padding
        // is 42 px horizontal and 24 px vertical, and the elevation is 18.
        float d = getResources().getDisplayMetrics().density;
        TextView v = new TextView(this);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF2FFFFFF);
        bg.setCornerRadius(20 * d);
        // Stroke width is at least 1 px, so low-density screens still draw the border.
        bg.setStroke((int) Math.max(1, d), 0xFF6A00FF);
        v.setBackground(bg);
        v.setTextColor(0xFF4B0082);
        v.setTextSize(13);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        int pad = (int) (14 * d);
        int padV = (int) (8 * d);
        v.setPadding(pad, padV, pad, padV);
        v.setElevation(6 * d);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { onPillClick(); }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                // Long-press only deletes when the current page is a lesson page that the store
                // holds. Returning true there marks the long press as consumed.
                String cur = web == null ? null : web.getUrl();
                if (isLessonPage(cur) && store.lesson(cur) != null) {
                    confirmDelete(cur);
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    /**
     * Routes a tap: on non-lesson pages it opens the saved list, on an unsaved lesson page it
     * starts a save, and on a saved one it shows the lesson menu.
     */
    private void onPillClick() {
        String url = web == null ? null : web.getUrl();
        if (!isLessonPage(url)) {
            openSavedList();
            return;
        }
        // Returns the stored metadata for this URL, or null when this lesson has not been saved.
        final OfflineStore.Lesson meta = store.lesson(url);
        if (meta == null) {
            startSave(url);
            return;
        }
        // A saved lesson on a lesson page: opening it again, removing it, the
        // audio (save it / play it), and the saved list all live in one menu.
        ArrayList<String> items = new ArrayList<String>();
        // The menu holds open, audio status, play (only when full audio is saved), saved list and
        // delete, so it has four or five entries.
        items.add(getString(R.string.open_saved));
        items.add(getString(meta.audioFull
                ? R.string.audio_saved : R.string.download_audio));
        if (meta.audioFull) items.add(getString(R.string.play_audio));
        items.add(getString(R.string.saved_list));
        items.add(getString(R.string.delete_from_device));
        final CharSequence[] choices = items.toArray(new CharSequence[0]);
        new AlertDialog.Builder(this)
            .setTitle(meta.title)
            .setItems(choices, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    // Matches the tapped label text rather than its index, because the optional
                    // play entry shifts the positions of the entries after it. Anything unmatched
                    // is treated as delete.
                    String c = choices[which].toString();
                    if (c.equals(getString(R.string.open_saved))) {
                        openSaved(url);
                    } else if (c.equals(getString(R.string.download_audio))) {
                        confirmAudioSave(meta);
                    } else if (c.equals(getString(R.string.audio_saved))) {
                        // Already saved — say so instead of letting the tap
                        // look like it did nothing at all.
                        Toast.makeText(MainActivity.this,
                                R.string.audio_saved, Toast.LENGTH_SHORT).show();
                    } else if (c.equals(getString(R.string.play_audio))) {
                        playSavedAudio(meta);
                    } else if (c.equals(getString(R.string.saved_list))) {
                        openSavedList();
                    } else {
                        confirmDelete(url);
                    }
                }
            }).show();
    }

    /**
     * Plays the lesson's saved FULL audio through MediaPlayer, entirely offline
     * from our own store. Tapping play again on the clip that is already
     * playing stops it — that toggle, plus calling stopAudio() from onPause(),
     * keeps audio from overlapping and leaking a player while the app is away.
     */
    private void playSavedAudio(OfflineStore.Lesson meta) {
        String audioUrl = LessonFetcher.originOf(meta.url)
                + "/lessons/" + meta.lessonId + "/audio?kind=full&voice=female";
        OfflineStore.Res res = store.lookup(audioUrl);
        if (res == null) {
            Toast.makeText(this, R.string.audio_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // Toggle case: a player exists and its file is this same clip, so the tap stops playback
        // instead of restarting it.
        if (player != null && res.file.getAbsolutePath().equals(playingPath)) {
            stopAudio();
            Toast.makeText(this, R.string.audio_stopped, Toast.LENGTH_SHORT).show();
            return;
        }
        stopAudio(); // a different clip is on — MediaPlayer cannot overlap on one instance
        try {
            player = new MediaPlayer();
            // Plays straight from the stored file's path, so no network or interception is
            // involved.
            player.setDataSource(res.file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { stopAudio(); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopAudio();
                    Toast.makeText(MainActivity.this,
                            R.string.audio_missing, Toast.LENGTH_SHORT).show();
                    return true; // handled - suppress the system's own dialog
                }
            });
            // prepare() blocks until the player is ready; the source here is a local file rather
            // than a stream.
            player.prepare();
            player.start();
            // Recorded only after start() succeeded, so a failed start never leaves a path that
            // the toggle check would match.
            playingPath = res.file.getAbsolutePath();
            Toast.makeText(this, R.string.audio_playing, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Releases the half-built player and clears playingPath, so the next tap starts fresh.
            stopAudio();
            Toast.makeText(this, R.string.audio_missing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing but clear playingPath when no player exists, so completion, errors, onPause and
     * the toggle can all call it unconditionally.
     */
    private void stopAudio() {
        if (player != null) {
            // stop() and release() are wrapped separately so that an exception from stop(), for
            // example in a state where stopping is not allowed, still lets release() run.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        playingPath = null;
    }

    /**
     * Step 1 of the two-step audio save: say roughly how big it is and ask.
     * The estimate comes from the page's actual text (pageTextChars reads the
     * lesson the store already holds), so a lesson with a lot of text asks
     * about a larger download than one with barely any.
     */
    private void confirmAudioSave(final OfflineStore.Lesson meta) {
        // Uses the same guards as the save itself. hasRoomToSave shows its own dialog when it
        // returns false, so a silent return here only happens while another save runs.
        if (saving || !hasRoomToSave()) return;
        // A non-positive estimate is shown as the "unknown size" text rather than as a zero size.
        long bytes = LessonFetcher.estimateAudioBytes(LessonFetcher.pageTextChars(store, meta.url));
        String size = bytes > 0 ? sizeText(bytes) : getString(R.string.audio_size_unknown);
        new AlertDialog.Builder(this)
            .setTitle(R.string.audio_size_title)
            .setMessage(getString(R.string.audio_size_body, size))
            .setPositiveButton(R.string.audio_go, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    startAudioSave(meta);
                }
            })
            .setNegativeButton(R.string.audio_cancel, null)
            .show();
    }

    /**
     * Below 1 MiB the size is shown in whole KiB, otherwise in MiB with one decimal, each followed
     * by its unit word. For example, 500,000 bytes gives 488 and 3,670,016 bytes gives 3.5.
     */
    static String sizeText(long bytes) {
        Locale ar = new Locale("ar", "EG");
        if (bytes >= 1024 * 1024) {
            return String.format(ar, "%.1f \u0645\u064a\u062c\u0627", bytes / (1024.0 * 1024.0));
        }
        return String.format(ar, "%.0f \u0643\u064a\u0644\u0648", bytes / 1024.0);
    }

    /**
     * Step 2: fetch the lesson's full audio into the store, reporting progress
     * on the pill.
     */
    private void startAudioSave(final OfflineStore.Lesson meta) {
        // Checked again because the confirmation dialog is asynchronous and a lesson save may have
        // started while it was open.
        if (saving || !hasRoomToSave()) return;
        // Set on the UI thread before the worker exists and cleared only in the UI callback, so
        // updatePill cannot replace the progress text mid-save.
        saving = true;
        setPillText(getString(R.string.audio_preparing));
        // Cookies are read from CookieManager here on the UI thread, and the worker only reads the
        // volatile snapshot.
        pageCookies = cookieFor(meta.url);
        new Thread(new Runnable() {
            @Override public void run() {
                LessonFetcher.AudioOutcome out = null;
                try {
                    out = LessonFetcher.saveAudio(meta.url, meta.lessonId,
                            new LessonFetcher.CookieSource() {
                                @Override public String cookiesFor(String u) {
                                    // Sends cookies only to URLs on the lesson's own host, as
                                    // OfflineStore.host sees it; any other host gets null.
                                    return sameHost(u, meta.url) ? pageCookies : null;
                                }
                            },
                            store,
                            new LessonFetcher.Progress() {
                                @Override public void onStep(String label, int done, int total) {
                                    // Shows done + 1, so step 0 of 3 is labelled 1/3, while the
                                    // lesson save shows done unchanged.
                                    final String s = getString(R.string.audio_preparing)
                                            + " " + (done + 1) + "/" + total;
                                    runOnUiThread(new Runnable() { @Override public void run() {
                                        setPillText(s);
                                    }});
                                }
                            });
                } catch (Exception ignored) {
                    // Reported below as a failed audio save.
                }
                // Copied into a final local so the UI Runnable can capture it; it is null when
                // saveAudio threw.
                final LessonFetcher.AudioOutcome outcome = out;
                runOnUiThread(new Runnable() { @Override public void run() {
                    // Must be cleared before updatePill, which returns early while saving is true
                    // and would leave the progress text on the pill.
                    saving = false;
                    updatePill(web == null ? null : web.getUrl());
                    // Outcomes are checked in order: out of space first, then a full success, and
                    // everything else, including a thrown exception, counts as a failed audio
                    // save.
                    if (outcome != null && outcome.ranOutOfSpace) {
                        Toast.makeText(MainActivity.this, R.string.space_out,
                                Toast.LENGTH_LONG).show();
                    } else if (outcome != null && outcome.full) {
                        Toast.makeText(MainActivity.this, R.string.audio_done,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.audio_failed,
                                Toast.LENGTH_LONG).show();
                    }
                }});
            }
        }).start();
    }

    /**
     * onActivityResult receives the chosen lesson as a "lesson_url" extra under REQ_SAVED.
     */
    private void openSavedList() {
        startActivityForResult(new Intent(this, SavedActivity.class), REQ_SAVED);
    }

    private void openSaved(String url) {
        // Saved work must open offline: the saved top frame and everything it
        // loads are answered from the offline store while this flag is set.
        forceOffline = true;
        // Both flags are set before loadUrl, so the very first intercepted request for the saved
        // page already finds forceOffline true.
        forcedUrl = OfflineStore.canon(url);
        web.loadUrl(url);
        // Ask the live site whether it has a newer copy; this never blocks
        // opening the saved one, which is why it runs on its own thread.
        checkIfSiteCopyIsNewer(url);
    }

    /**
     * Quietly asks the live page whether it has something newer than the saved
     * copy, and says so if it has — one tap from replacing the copy, one tap
     * it is fine to ignore. Silence on any failure: an offline device or an
     * unreadable fingerprint are all "don't know", and guessing either way
     * here would be worse than saying nothing.
     */
    private void checkIfSiteCopyIsNewer(final String url) {
        // Skips the worker thread entirely when no network is up.
        if (isOffline()) return; // there is no newer copy to find with no network
        // The stored fingerprint is read on the UI thread before the worker starts; the worker
        // compares it with LessonFetcher.liveFingerprint.
        final String saved = store.storedSha(url);
        if (saved == null) return; // nothing saved to compare against
        pageCookies = cookieFor(url);
        new Thread(new Runnable() {
            @Override public void run() {
                final String live;
                try {
                    // Any exception ends the check without a word, matching the "silence on
                    // failure" rule above.
                    live = LessonFetcher.liveFingerprint(url,
                            new LessonFetcher.CookieSource() {
                                @Override public String cookiesFor(String u) {
                                    return sameHost(u, url) ? pageCookies : null;
                                }
                            },
                            store);
                } catch (Exception e) {
                    return;
                }
                if (live == null || live.equals(saved)) return; // unreadable, or already current
                // The saved date is formatted as day plus short month in the ar-EG locale from
                // savedAt; if the lesson vanished meanwhile, an empty string is used.
                OfflineStore.Lesson meta = store.lesson(url);
                final String when = meta == null ? "" : new SimpleDateFormat("d MMM",
                        new Locale("ar", "EG")).format(new Date(meta.savedAt));
                runOnUiThread(new Runnable() { @Override public void run() {
                    // The worker can finish after the user has left, and a dialog cannot be shown
                    // for an activity that is finishing.
                    if (isFinishing()) return;
                    new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.newer_title)
                        .setMessage(getString(R.string.newer_body, when))
                        .setPositiveButton(R.string.newer_yes, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Re-saving goes through startSave, which applies the same busy
                                // and free-space guards as a first save.
                                startSave(url);
                            }
                        })
                        .setNegativeButton(R.string.newer_later, null)
                        .show();
                }});
            }
        }).start();
    }

    /**
     * Asks for confirmation; on yes it deletes the lesson and refreshes the pill, since the page
     * on screen may be the lesson just removed.
     */
    private void confirmDelete(final String url) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.delete_lesson_title)
            .setMessage(R.string.delete_lesson_body)
            .setPositiveButton(R.string.delete_word,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        int said = R.string.deleted_done;
                        try { store.deleteLesson(url); }
                        catch (IOException e) { said = R.string.delete_failed; }
                        updatePill(web == null ? null : web.getUrl());
                        Toast.makeText(MainActivity.this, said, Toast.LENGTH_SHORT).show();
                    }
                })
            .setNegativeButton(R.string.cancel_word, null).show();
    }

    /** Hard floor a save must leave free, so a device is never pushed off the cliff. */
    private static final long SAVE_MIN_FREE = 25L * 1024L * 1024L;

    /**
     * Checks BEFORE a save starts that the device has room for it, and says so
     * up front if it does not — rather than fetching the whole lesson and only
     * discovering at the last file that there is no space.
     */
    private boolean hasRoomToSave() {
        // SAVE_MIN_FREE is 25 MiB (26,214,400 bytes), so a device with 20 MiB free gets the dialog
        // and the save does not start.
        if (store.freeBytes() < SAVE_MIN_FREE) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.space_title)
                .setMessage(R.string.space_body)
                .setPositiveButton(R.string.ok_word, null)
                .show();
            return false;
        }
        return true;
    }

    private void startSave(final String url) {
        // A second tap while any save or audio save runs is ignored without feedback; the pill
        // already shows progress.
        if (saving) return;
        if (!hasRoomToSave()) return;
        saving = true;
        // Shows the pill right away with the saving label, before the worker has reported any
        // step.
        setPillText(getString(R.string.saving) + "\u2026");
        // Snapshot cookies for this host on the UI thread; the worker only reads
        // the volatile field.
        pageCookies = cookieFor(url);
        // The fetch runs off the UI thread. Every UI change it causes is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() {
                LessonFetcher.Outcome out = null;
                try {
                    out = LessonFetcher.saveLesson(url,
                            new LessonFetcher.CookieSource() {
                                @Override public String cookiesFor(String u) {
                                    return sameHost(u, url) ? pageCookies : null;
                                }
                            },
                            store,
                            new LessonFetcher.Progress() {
                                @Override public void onStep(String label, final int done, final int total) {
                                    // Skips steps with no known total, so the pill never reads
                                    // "x/0".
                                    if (total <= 0) return;
                                    final String s = getString(R.string.saving) + " " + done + "/" + total;
                                    runOnUiThread(new Runnable() { @Override public void run() { setPillText(s); } });
                                }
                            });
                } catch (Exception e) {
                    out = null;
                }
                // A null outcome means saveLesson threw.
                final LessonFetcher.Outcome outcome = out;
                runOnUiThread(new Runnable() { @Override public void run() {
                    saving = false;
                    updatePill(web == null ? null : web.getUrl());
                    // Outcome order: exception means failed, then out of space, then any failed
                    // file means a partial save, otherwise done.
                    if (outcome == null) {
                        Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_LONG).show();
                    } else if (outcome.ranOutOfSpace) {
                        Toast.makeText(MainActivity.this, R.string.space_out, Toast.LENGTH_LONG).show();
                    } else if (outcome.failed > 0) {
                        Toast.makeText(MainActivity.this, R.string.save_partial, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.save_done, Toast.LENGTH_SHORT).show();
                    }
                }});
            }
        }).start();
    }

    /**
     * Every text update also makes the pill visible; updatePill is the only place that hides it
     * again.
     */
    private void setPillText(String text) {
        if (pill == null) return;
        pill.setText(text);
        pill.setVisibility(View.VISIBLE);
    }

    /**
     * Lesson pages get a "saved" or "save" label depending on the store. Other pages show the
     * saved-list label with a count, e.g. three lessons give "(3)", or hide the pill when the
     * count is 0.
     */
    private void updatePill(String url) {
        if (pill == null) return;
        // Don't overwrite the in-progress "saving…" label.
        if (saving) return;
        if (isLessonPage(url)) {
            if (store.lesson(url) != null) setPillText(getString(R.string.saved_on_device));
            else setPillText(getString(R.string.save_lesson));
            return;
        }
        int n = store.lessonCount();
        if (n > 0) setPillText(getString(R.string.saved_list) + " (" + n + ")");
        else pill.setVisibility(View.GONE);
    }

    /**
     * True for a lesson page: a path containing "/lesson-", or "/lessons/"
     * followed by something. The path is isolated by scanning for "://" rather
     * than indexOf("//"), because the latter lands on the protocol slash and
     * turns the whole URL into "path".
     */
    static boolean isLessonPage(String url) {
        if (url == null) return false;
        // Lowercased first, so "/Lesson-3" and "/LESSONS/x" also match.
        String s = url.toLowerCase();
        int scheme = s.indexOf("://");
        if (scheme < 0) return false;
        int slash = s.indexOf('/', scheme + 3);
        String path = slash < 0 ? "/" : s.substring(slash);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        if (path.contains("/lesson-")) return true;
        // "/lessons/" alone has nothing after the prefix and is rejected, because the length must
        // exceed the prefix's 9 characters.
        if (path.startsWith("/lessons/") && path.length() > "/lessons/".length()) return true;
        return false;
    }

    /** Same host as OfflineStore sees it — cookies are only sent back to their own host. */
    private static boolean sameHost(String a, String b) {
        // Compares the hosts after OfflineStore.host has reduced each URL to its host.
        return OfflineStore.host(a).equals(OfflineStore.host(b));
    }

    /**
     * Returns "" instead of null when WebView has no cookies for the URL or CookieManager throws,
     * so pageCookies never holds null.
     */
    private String cookieFor(String url) {
        try {
            String c = CookieManager.getInstance().getCookie(url);
            return c == null ? "" : c;
        } catch (Exception e) {
            return "";
        }
    }

    /** True when the device has no working network. */
    private boolean isOffline() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false; // unknown -> assume online, don't fake offline
            Network active = cm.getActiveNetwork();
            // No active network at all counts as offline.
            if (active == null) return true;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            // Checks the INTERNET capability only, not whether the network was validated, so a
            // network that claims internet access counts as online.
            return caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false; // on any doubt, let the network attempt proceed
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // JavaScript and DOM storage are on because the site runs as a web app inside this view.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Default cache mode: the fresh page wins when there is a network. A
        // lesson's offline copy comes from LessonFetcher's store, not this cache.
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets pages start media without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Adds an app token to WebView's default user agent. The download listener forwards
        // whatever agent WebView reports to DownloadManager.
        s.setUserAgentString(s.getUserAgentString() + " CinderellaApp/1.0");

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView as well as first-party ones.
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A true result from handleUri cancels WebView's own navigation; false lets it
                // load in place.
                return handleUri(request.getUrl());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                bar.setVisibility(View.VISIBLE);
                // A navigation to any other page ends the "open it offline" force.
                if (forcedUrl != null && url != null
                        && !OfflineStore.canon(url).equals(forcedUrl)) {
                    // Clears the force only when the canonical URL differs from the one opened
                    // offline, so a reload of the saved page itself stays offline.
                    forceOffline = false;
                    forcedUrl = null;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                bar.setVisibility(View.GONE);
                // Ends the pull-to-refresh animation, whether or not this load was started by a
                // pull.
                pull.endRefresh();
                // A page that actually finished loading has proven it works —
                // clear the recovery guard so a FUTURE failure on another saved
                // lesson can still be recovered from.
                recoveringUrl = null;
                // The app's pill replaces the site's own "save for offline" box.
                hideSiteSaveBox(view);
                // A lesson page (incl. lesson-<id>) gets the floating save pill.
                updatePill(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Errors on images, scripts and other subresources are ignored; only a failed
                // top-level page triggers recovery.
                if (request == null || !request.isForMainFrame()) return;
                String failed = request.getUrl() == null ? null : request.getUrl().toString();
                // A main-frame error on a URL we HAVE saved → open our own saved
                // copy instead of an error page. Guarded by recoveringUrl so a
                // page that itself errors can't loop forever.
                if (failed != null && store.has(failed) && !failed.equals(recoveringUrl)) {
                    // Recovery runs only for URLs the store has and that were not just retried: it
                    // forces offline mode and reloads the same URL, so the interceptor answers it.
                    recoveringUrl = failed;
                    forceOffline = true;
                    forcedUrl = OfflineStore.canon(failed);
                    view.loadUrl(failed);
                    return;
                }
                // With two hosts, a failure at index 0 loads HOSTS[1]; a failure at index 1 shows
                // the inline offline page.
                if (hostIndex < HOSTS.length - 1) {
                    hostIndex += 1;
                    view.loadUrl(HOSTS[hostIndex]);
                } else {
                    showOffline();
                }
            }

            /**
             * Serves requests from the NATIVE offline store when there is no
             * working network, or while a saved lesson is forced open. Files
             * LessonFetcher downloaded are answered with their MIME types and
             * real byte ranges. Returns null (→ normal loading) otherwise.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // WebView calls this on a background thread, not the UI thread, which is why
                // forceOffline is read through a volatile field.
                if (request == null) return null;
                try {
                    String method = request.getMethod();
                    // Only GET (or a request with no method) is served from the store; POSTs and
                    // the rest always go to the network.
                    if (method != null && !"GET".equalsIgnoreCase(method)) return null;
                    Uri u = request.getUrl();
                    if (u == null) return null;
                    String full = u.toString();
                    // Anything that is not http or https, such as data: or about:, is left to
                    // WebView.
                    if (!full.startsWith("http")) return null;

                    // Only intercept while offline OR while an open-saved forced
                    // navigation is running — never while genuinely online.
                    if (!isOffline() && !forceOffline) return null;

                    // A URL the store does not hold falls through to a normal network load.
                    OfflineStore.Res res = store.lookup(full);
                    if (res == null) return null;

                    final String mime = LessonFetcher.mimeOnly(res.mime);
                    final String charset = LessonFetcher.charsetOf(res.mime);
                    boolean text = mime.startsWith("text/") || mime.contains("javascript")
                            || mime.contains("json") || mime.contains("svg") || mime.contains("xml");

                    // end defaults to the last byte, so a plain request gets the whole file; an
                    // empty file gives end = -1.
                    final long total = res.file.length();
                    long start = 0, end = total - 1;
                    boolean partial = false;
                    Map<String, String> hdrs = request.getRequestHeaders();
                    String rangeHdr = hdrs == null ? null : hdrs.get("Range");
                    // For a 1000-byte file: "bytes=100-199" serves bytes 100..199 with a length of
                    // 100, and "bytes=500-" serves 500..999. "bytes=0-5000" is clamped to 0..999.
                    if (rangeHdr != null && rangeHdr.startsWith("bytes=")) {
                        String spec = rangeHdr.substring(6).trim();
                        int dash = spec.indexOf('-');
                        if (dash >= 0) {
                            try {
                                String s = spec.substring(0, dash).trim();
                                String e = spec.substring(dash + 1).trim();
                                if (s.length() > 0) start = Long.parseLong(s);
                                if (e.length() > 0) end = Long.parseLong(e);
                                if (end >= total) end = total - 1;
                                if (start < 0) start = 0;
                                // If start ends up past end, partial stays false and the full file
                                // is sent with WebResourceResponse's default status.
                                partial = start <= end;
                            } catch (NumberFormatException ignored) {
                                // malformed Range — fall back to a full response
                            }
                        }
                    }

                    final InputStream raw = new FileInputStream(res.file);
                    InputStream body;
                    if (partial) {
                        // skip() may skip fewer bytes than asked, so it loops until the offset is
                        // reached or a call skips nothing.
                        long toSkip = start;
                        while (toSkip > 0) {
                            long n = raw.skip(toSkip);
                            if (n <= 0) break;
                            toSkip -= n;
                        }
                        // BoundedStream stops after exactly end - start + 1 bytes, even though the
                        // file continues.
                        body = new BoundedStream(raw, end - start + 1);
                    } else {
                        body = raw;
                    }

                    // Binary types never take a charset (it is only meaningful
                    // on text bytes).
                    WebResourceResponse resp = new WebResourceResponse(
                            mime, text ? charset : null, body);
                    Map<String, String> rh = new HashMap<String, String>();
                    // no-store tells WebView's HTTP cache not to keep these store-served copies.
                    rh.put("Cache-Control", "no-store");
                    rh.put("Accept-Ranges", "bytes");
                    if (partial) {
                        rh.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                        rh.put("Content-Length", String.valueOf(end - start + 1));
                        // The 206 status is set only for ranges; full responses keep the default
                        // status from the three-argument constructor.
                        resp.setStatusCodeAndReasonPhrase(206, "Partial Content");
                    } else {
                        rh.put("Content-Length", String.valueOf(total));
                    }
                    resp.setResponseHeaders(rh);
                    return resp;
                } catch (Exception ignored) {
                    return null; // never let the interceptor crash a page load
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                bar.setProgress(progress);
                // Hides the bar once progress reaches 100, ahead of onPageFinished.
                bar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Uri origin = request.getOrigin();
                // Only pages served over http or https from one of isOwnHost's hosts count as own;
                // every other origin is denied.
                final boolean own = origin != null
                        && ("https".equalsIgnoreCase(origin.getScheme())
                            || "http".equalsIgnoreCase(origin.getScheme()))
                        && isOwnHost(origin.getHost());
                // grant and deny are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Grants every resource the page asked for, not a filtered subset.
                        if (own) request.grant(request.getResources());
                        else request.deny();
                    }
                });
                // Requests the OS camera and mic permissions the granted page may need; the
                // WebView grant above is posted before this request is issued.
                if (own) ensureRuntimePermissions();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // Any earlier chooser callback still pending is answered with null first, so it is
                // not left open when the new one replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    // The intent built from params reflects the page's input type=file attributes.
                    Intent intent = params.createIntent();
                    startActivityForResult(Intent.createChooser(intent, "اختر ملف"), REQ_FILE);
                    return true;
                } catch (Exception e) {
                    // If no chooser could be started, the callback is dropped and false tells
                    // WebView the chooser was not shown.
                    fileCallback = null;
                    return false;
                }
            }
        });

        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                try {
                    // The file name comes from the URL, Content-Disposition and MIME type. The
                    // download goes to the public Downloads folder with a completion notification.
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                    // The request carries the same user agent as the page.
                    req.addRequestHeader("User-Agent", userAgent);
                    req.setMimeType(mimeType);
                    req.setTitle(filename);
                    req.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    req.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager)
                            getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(req);
                    Toast.makeText(MainActivity.this, "جاري التحميل",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "مش قادر أحمّل الملف",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * On a lesson page, injects one tiny style (once) that hides the site's
     * own ".offline-save" box — the app's pill does that job.
     */
    private void hideSiteSaveBox(WebView view) {
        // Runs on every finished page, but only lesson pages get the style. The element id makes a
        // second injection on the same document do nothing.
        if (view == null) return;
        String u = view.getUrl();
        if (!isLessonPage(u)) return;
        String js = "(function(){"
            + "if(document.getElementById('cind-app-css'))return;"
            + "var s=document.createElement('style');s.id='cind-app-css';"
            + "s.textContent='.offline-save{display:none !important}';"
            + "(document.head||document.documentElement).appendChild(s);"
            + "})();";
        view.evaluateJavascript(js, null);
    }

    /**
     * A true return tells WebView not to load the URI itself.
     */
    private boolean handleUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // Every app-scheme URL is swallowed, but only the "saved" host does anything, which is
        // opening the list.
        if (scheme.equals(APP_SCHEME)) {
            if (SAVED_HOST.equals(uri.getHost())) openSavedList();
            return true;
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            // Links to other sites open outside the app through an ACTION_VIEW intent. If no app
            // can handle it, the tap does nothing.
            boolean our = isOwnHost(uri.getHost());
            if (!our) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {}
                return true;
            }
            return false; // our own site → load in place
        }
        // Phone, mail, messaging and intent links always go to other apps and are never loaded in
        // the WebView.
        if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("whatsapp")
                || scheme.equals("sms") || scheme.equals("intent")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {}
            return true;
        }
        // Any other scheme is left for WebView to handle.
        return false;
    }

    /** True for the platform's own hosts (the site, its mirror and its media host). */
    private static boolean isOwnHost(String h) {
        String host = h == null ? "" : h.toLowerCase();
        return host.equals("platform.example")
                || host.endsWith(".platform.example")
                || host.equals("mirror.example")
                || host.equals("media.example");
    }

    /** Inline offline page, RTL Arabic, brand colours — never a raw error. */
    private void showOffline() {
        // The saved-lessons link is added only when the count is above 0; with none, only the
        // retry link shows.
        int n = store.lessonCount();
        // A link to the saved lessons when there are any, since this screen is
        // exactly when one is needed most.
        String savedLink = n > 0
            ? "<a class=\"saved\" href=\"" + APP_SCHEME + "://" + SAVED_HOST + "\">"
                + getString(R.string.saved_list) + " (" + n + ")</a>"
            : "";
        String html =
            "<!DOCTYPE html><html lang=\"ar\" dir=\"rtl\"><head>"
            + "<meta charset=\"utf-8\"><meta name=\"viewport\" "
            + "content=\"width=device-width,initial-scale=1\"><style>"
            + "html,body{height:100%;margin:0;background:#290258;color:#fff;"
            + "font-family:sans-serif;display:flex;align-items:center;justify-content:center}"
            + ".box{text-align:center;padding:24px;max-width:420px}"
            + "h1{font-size:22px;margin:0 0 12px}p{font-size:16px;line-height:1.7;opacity:.92}"
            + "a{display:inline-block;margin-top:18px;padding:12px 26px;border-radius:999px;"
            + "background:#fff;color:#6A00FF;text-decoration:none;font-weight:bold}"
            + "a.saved{background:transparent;color:#fff;border:1px solid rgba(255,255,255,.55);"
            + "margin-inline-start:8px}"
            + "</style></head><body><div class=\"box\">"
            + "<h1>مفيش نت دلوقتي</h1>"
            + "<p>اتأكد من الاتصال بالإنترنت وجرب تاني. سندريلا مستنياك.</p>"
            + "<a href=\"" + HOSTS[0] + "\">حاول تاني</a>"
            + savedLink
            + "</div></body></html>";
        // The base URL gives the page HOSTS[0]'s origin. Its retry link always goes to HOSTS[0],
        // and its app-scheme link is caught by handleUri.
        web.loadDataWithBaseURL(HOSTS[0], html, "text/html", "utf-8", null);
    }

    // ─── Inline update check ──────────────────────────────────────────────

    private void checkForUpdate() {
        // Runs only on a fresh start, on its own thread. Any failure, from a timeout to a non-200
        // reply or an exception, ends it with no message.
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(VERSION_URL).openConnection();
                    c.setConnectTimeout(4000);
                    c.setReadTimeout(4000);
                    if (c.getResponseCode() != 200) return;
                    // What the manifest says is read by UpdateManifest, using
                    // its Content-Type and body.
                    String contentType = c.getContentType();
                    BufferedReader r = new BufferedReader(
                            new InputStreamReader(c.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        body.append(line).append('\n');
                        // Reading stops once the body passes 8192 chars, plus at most the last
                        // line read.
                        if (body.length() > 8192) break;
                    }
                    r.close();
                    final String apk = UpdateManifest.apkUrlFor(contentType, body.toString(),
                            VERSION_CODE, HOSTS);
                    // A null result from UpdateManifest means there is nothing to offer, and no
                    // dialog is shown.
                    if (apk == null) return;
                    runOnUiThread(new Runnable() { @Override public void run() {
                        showUpdateDialog(apk);
                    }});
                } catch (Exception ignored) {
                    // Offline / blocked / no manifest yet — the app must start anyway.
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        }).start();
    }

    private void showUpdateDialog(final String apkUrl) {
        // Posted from a worker thread, so the activity may already be finishing when this runs.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(R.string.update_body)
            .setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    try {
                        // The APK URL is handed to whatever app handles ACTION_VIEW for it; a
                        // failure to start that app is ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    } catch (Exception ignored) {}
                }
            })
            .setNegativeButton(R.string.update_later, null)
            .show();
    }

    // ─── Runtime permissions (camera + mic) ───────────────────────────────

    private void ensureRuntimePermissions() {
        // Collects only the permissions not yet granted, so nothing is requested when both are
        // already granted.
        List<String> missing = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.CAMERA);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        if (!missing.isEmpty())
            requestPermissions(missing.toArray(new String[0]), REQ_PERM);
    }

    // ─── Activity callbacks ───────────────────────────────────────────────

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A lesson picked in SavedActivity opens offline. A cancel or any other result just
        // refreshes the pill, since lessons may have been deleted in the list.
        if (requestCode == REQ_SAVED) {
            if (resultCode == RESULT_OK && data != null) {
                String url = data.getStringExtra("lesson_url");
                if (url != null && url.length() > 0) openSaved(url);
            } else {
                updatePill(web == null ? null : web.getUrl());
            }
            return;
        }
        // Codes other than the file chooser's go to the superclass.
        if (requestCode != REQ_FILE) { super.onActivityResult(requestCode, resultCode, data); return; }
        if (fileCallback == null) return;
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            // A multi-select result comes as ClipData and a single pick as getData(). A cancel
            // leaves results null, which WebView takes as no file chosen.
            if (data.getClipData() != null) {
                int count = data.getClipData().getItemCount();
                results = new Uri[count];
                for (int i = 0; i < count; ++i) results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) {
                results = new Uri[]{ data.getData() };
            }
        }
        // Each callback is answered exactly once and then cleared, so the next chooser starts
        // clean.
        fileCallback.onReceiveValue(results);
        fileCallback = null;
    }

    @Override
    public void onBackPressed() {
        // The WebView's history is walked back first; only with no history left does the exit
        // logic run.
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // Presses less than 2000 ms apart exit. For example, a press at 0 ms shows the hint, one
        // at 1500 ms exits, and one at 2500 ms shows the hint again.
        if (now - lastBackPress < 2000) {
            super.onBackPressed();
        } else {
            lastBackPress = now;
            Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // Also runs when returning from SavedActivity or the file chooser, so the pill always
        // reflects the current store.
        super.onResume();
        // Re-sync the pill when coming back (e.g. from a saved lesson that was
        // deleted in the list).
        updatePill(web == null ? null : web.getUrl());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the back/forward list that onCreate later passes to restoreState.
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onPause() {
        // Stops and releases any playing clip whenever the activity leaves the foreground.
        super.onPause();
        // Don't leave a saved-lesson clip playing into a backgrounded screen.
        stopAudio();
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // Loads a blank page before destroy() so the site's scripts and media stop first.
            web.loadUrl("about:blank");
            web.destroy();
            // Once this is null, the web == null checks in the pill and dialog callbacks return
            // early instead of touching a destroyed view.
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Caps a stream at a fixed byte count so a 206 response delivers exactly
     * the range its Content-Length advertises.
     */
    private static final class BoundedStream extends InputStream {
        /**
         * Wraps the file stream that has already been skipped to the range start; left counts the
         * bytes still allowed.
         */
        private final InputStream in;
        private long left;

        BoundedStream(InputStream in, long length) {
            this.in = in;
            this.left = length;
        }

        @Override public int read() throws IOException {
            // Returns end-of-stream once the range is used up, even though the file has more
            // bytes.
            if (left <= 0) return -1;
            int b = in.read();
            if (b >= 0) left--;
            return b;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // The cast is exact because the value is at most len, an int. With left 100 and len
            // 8192, at most 100 bytes are read.
            int want = (int) Math.min(len, left);
            int n = in.read(b, off, want);
            if (n > 0) left -= n;
            return n;
        }

        @Override public int available() throws IOException {
            // Never reports more bytes available than are left in the range.
            return (int) Math.min(in.available(), left);
        }

        @Override public void close() throws IOException {
            // Closes the underlying file stream as well, so closing the response body releases the
            // file.
            in.close();
        }
    }
}
