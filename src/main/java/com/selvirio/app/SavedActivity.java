/*
 * Lists the lessons saved in MainActivity's OfflineStore, newest first. Tapping a row hands its URL
 * back to MainActivity as the lesson_url extra with RESULT_OK, a long press asks before deleting
 * the lesson from the device, and Back leaves with no result.
 */
package com.selvirio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The saved-lessons list that MainActivity opens for REQ_SAVED. */
public class SavedActivity extends Activity {

    /**
     * Set once in onCreate, before refresh or the delete dialog can read it.
     */
    private OfflineStore store;
    /**
     * refresh replaces all of its items from the store, so a row position always indexes the
     * latest listing.
     */
    private ArrayAdapter<OfflineStore.Lesson> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity's own store, so both see one library; a list restored without it opens the
        // same folder.
        store = MainActivity.shared != null
                ? MainActivity.shared : new OfflineStore(new File(getFilesDir(), "offline"));
        // Captured by the row adapter to turn 16 dp of padding into pixels.
        final float d = getResources().getDisplayMetrics().density;

        FrameLayout host = new FrameLayout(this);
        host.setBackgroundColor(0xFF290258);
        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText(R.string.saved_empty);
        empty.setTextColor(0xFFFFFFFF);
        empty.setTextSize(16);
        empty.setGravity(Gravity.CENTER);
        host.addView(list);
        host.addView(empty);
        // The list shows the centred message whenever the adapter is empty, so refresh never
        // toggles visibility itself.
        list.setEmptyView(empty);

        // The layout resource is 0 because getView builds every row itself and never inflates a
        // layout.
        adapter = new ArrayAdapter<OfflineStore.Lesson>(this, 0) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused only when it is a TextView, which every row built here
                // is. Otherwise a new one is made.
                TextView row = convertView instanceof TextView
                        ? (TextView) convertView : new TextView(SavedActivity.this);
                int pad = (int) (16 * d);
                row.setPadding(pad, pad, pad, pad);
                row.setTextColor(0xFFFFFFFF);
                row.setTextSize(15);
                OfflineStore.Lesson L = getItem(position);
                // Each row has two lines: the title, then the details line, for example a date and
                // a size plus any audio or partial marks.
                row.setText(L.title + "\n" + details(L));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // The URL goes back under lesson_url, and finishing at once ends the list so
                // MainActivity receives the result.
                setResult(RESULT_OK, new Intent().putExtra("lesson_url", adapter.getItem(pos).url));
                finish();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                // Returning true consumes the long press, so it does not also count as a tap that
                // would return the lesson.
                confirmDelete(adapter.getItem(pos).url);
                return true;
            }
        });
        setContentView(host);
        refresh();
    }

    /** Saved date, size, and whether the audio is saved or the copy is partial. */
    private String details(OfflineStore.Lesson L) {
        // The date is formatted as day and short month name in the ar-EG locale, with no year.
        StringBuilder s = new StringBuilder(new SimpleDateFormat("d MMM",
                new Locale("ar", "EG")).format(new Date(L.savedAt)));
        s.append(" · ").append(MainActivity.sizeText(L.bytes));
        // The audio and partial marks are added only when their flags are set, each after its own
        // separator.
        if (L.audioFull) s.append(" · ").append(getString(R.string.audio_saved));
        if (L.partial) s.append(" · ").append(getString(R.string.saved_partial));
        return s.toString();
    }

    private void confirmDelete(final String url) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.delete_lesson_title)
            .setMessage(R.string.delete_lesson_body)
            .setPositiveButton(R.string.delete_word, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) {
                    try {
                        store.deleteLesson(url);
                    } catch (IOException e) {
                        // A failed delete only shows this toast. The list is still refreshed
                        // below, so it shows whatever the store lists afterwards.
                        Toast.makeText(SavedActivity.this, R.string.delete_failed,
                                Toast.LENGTH_LONG).show();
                    }
                    refresh();
                }
            })
            .setNegativeButton(R.string.cancel_word, null).show();
    }

    private void refresh() {
        // clear and addAll each notify the list, so the rows and the empty view update with no
        // further call.
        adapter.clear();
        adapter.addAll(store.listLessons());
    }
}
