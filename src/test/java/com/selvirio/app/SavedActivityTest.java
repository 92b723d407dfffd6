/*
 * Walks the saved-lessons flow end to end under Robolectric. Two lessons are saved from a local
 * LessonSite, and MainActivity's pill opens SavedActivity for a result. A long press there deletes
 * one lesson, a tap returns the other, and MainActivity then shows that lesson with the site
 * stopped. The test's own store sees what the activities wrote only after store.load.
 */
package com.selvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvirio.site.EngineWebView;
import com.selvirio.site.LessonSite;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SavedActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsSavedLessonsDeletesOneAndOpensOneOffline() throws Exception {
        LessonSite site = LessonSite.start(MainActivityTest.copySite(tmp.newFolder()));
        EngineWebView.online();
        OfflineStore store = MainActivityTest.store(MainActivityTest.context());
        // Sleeping between the saves makes COLORS the later save, which the newest-first list puts
        // in row 0.
        LessonFetcher.saveLesson(MainActivityTest.LESSON, null, store, null);
        Thread.sleep(5);
        LessonFetcher.saveLesson(MainActivityTest.COLORS, null, store, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup host = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content))
                .getChildAt(0);
        // These child indexes follow MainActivity's layout: the WebView sits inside host's first
        // child and the pill is host's third child. A layout change breaks them.
        WebView web = (WebView) ((ViewGroup) host.getChildAt(0)).getChildAt(0);
        TextView pill = (TextView) host.getChildAt(2);
        // Runs the main looper until the pill has text, for at most 15 seconds.
        EngineWebView.await(() -> pill.length() > 0, 15000);
        assertEquals(main.getString(R.string.saved_list) + " (2)", pill.getText().toString());
        pill.performClick();
        // The pill started SavedActivity for a result, and that intent is reused both to build
        // SavedActivity and to deliver results back.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();

        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class, asked.intent)
                .setup().get();
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) saved.findViewById(
                android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(2, list.getCount());
        // Newest first: the title, then what the store knows of it.
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        // Row 0 is COLORS, the later save, with its title before the newline.
        assertTrue(row.getText().toString(), row.getText().toString().startsWith("الألوان\n"));

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ShadowAlertDialog ask = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(saved.getString(R.string.delete_lesson_title), ask.getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Running the main looper lets the confirmed delete finish before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        // This store is a separate instance, so it rereads the disk to see SavedActivity's delete.
        store.load();
        assertEquals(1, store.lessonCount());
        // Back with no pick: MainActivity's own store already lacks the deleted lesson.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.saved_list) + " (1)", pill.getText().toString());

        // Tapping the one remaining row, LESSON, finishes SavedActivity with RESULT_OK and the URL
        // under lesson_url.
        list.performItemClick(null, 0, 0);
        assertTrue(saved.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(saved).getResultCode());
        Intent result = shadowOf(saved).getResultIntent();
        assertEquals(MainActivityTest.LESSON, result.getStringExtra("lesson_url"));

        // With the site gone, only the store can answer the lesson MainActivity opens.
        site.stop();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivityTest.LESSON, web.getUrl());
        assertEquals(main.getString(R.string.saved_on_device), pill.getText().toString());

        // Deleting the last lesson from the lesson menu leaves nothing, on disk or in the list.
        pill.performClick();
        // Item 3 of the pill's lesson menu is the delete, which the positive button then confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        store.load();
        assertEquals(0, store.lessonCount());
        // Built without an intent, SavedActivity shows an empty list with its empty view visible.
        SavedActivity again = Robolectric.buildActivity(SavedActivity.class).setup().get();
        ListView none = (ListView) ((ViewGroup) ((ViewGroup) again.findViewById(
                android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(0, none.getCount());
        assertEquals(View.VISIBLE, none.getEmptyView().getVisibility());
    }
}
