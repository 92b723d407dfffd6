/*
 * Stand-in for the lessons site's start: runs the real MainActivity under Robolectric, the app's
 * host here, with the stand-in site up (unless -Dsite=off), and prints what the screen shows.
 * Started by the README's start command; not part of the test run.
 */
package com.selvirio.site;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvirio.app.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        LessonSite site = "off".equals(System.getProperty("site"))
                ? null : LessonSite.start(new File("stubs/site"));
        EngineWebView.online();
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewGroup host = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content))
                    .getChildAt(0);
            final WebView web = (WebView) ((ViewGroup) host.getChildAt(0)).getChildAt(0);
            // The probe, the first page and the update check all finish within ten seconds.
            EngineWebView.await(() -> false, 10000);
            TextView pill = (TextView) host.getChildAt(2);
            System.out.println("loaded: " + (shadowOf(web).getLastLoadDataWithBaseURL() != null
                    ? "offline page" : web.getUrl() != null ? web.getUrl() : "-"));
            if (shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                System.out.println("offline page: "
                        + shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ")
                                .replaceAll("[^\\s]*\\{[^}]*\\}", "").replaceAll("\\s+", " ").trim());
            }
            System.out.println("pill: " + (pill.getVisibility() == View.VISIBLE
                    ? pill.getText() : "(hidden)"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                ShadowAlertDialog d = shadowOf(dialog);
                System.out.println("dialog: " + d.getTitle() + " / " + d.getMessage());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            if (site != null) site.stop();
        }
    }
}
