/*
 * Wraps MainActivity's WebView and adds pull-to-refresh. A downward drag that starts while the
 * WebView is scrolled to its top pulls a spinner down; releasing it past THRESHOLD_DP keeps the
 * spinner showing and calls the listener once, a shorter pull springs back. Every other touch
 * reaches the WebView unchanged.
 */
package com.selvirio.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** FrameLayout holding one WebView, with a pull-down refresh spinner above it. */
@SuppressLint("ViewConstructor")
public class PullToRefreshLayout extends FrameLayout {

    /** Told once per pull that is released past the threshold. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /** How far, in dp, the spinner must travel before a release refreshes. */
    private static final float THRESHOLD_DP = 64;

    private final WebView web;
    private final ProgressBar spinner;
    private final float threshold;
    private final int touchSlop;
    private OnRefreshListener listener;
    private boolean refreshing;
    /** Where the current gesture went down, and whether it started with the page at its top. */
    private float downY;
    private boolean fromTop;
    private boolean pulling;

    public PullToRefreshLayout(Context context, WebView web) {
        super(context);
        this.web = web;
        float d = getResources().getDisplayMetrics().density;
        threshold = THRESHOLD_DP * d;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Drawn after the WebView, so it shows on top of the page.
        spinner = new ProgressBar(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFFFFFFFF);
        spinner.setBackground(bg);
        int pad = (int) (6 * d);
        spinner.setPadding(pad, pad, pad, pad);
        spinner.setElevation(6 * d);
        LayoutParams lp = new LayoutParams((int) (40 * d), (int) (40 * d));
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        spinner.setVisibility(GONE);
        addView(spinner, lp);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        listener = l;
    }

    /** Hides the spinner; MainActivity calls it whenever a page finishes. */
    public void endRefresh() {
        refreshing = false;
        pulling = false;
        spinner.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                fromTop = web.getScrollY() <= 0 && !refreshing;
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward drag from the top becomes a pull; the WebView keeps the rest.
                if (fromTop && ev.getY() - downY > touchSlop) pulling = true;
                break;
            default:
                break;
        }
        return pulling;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached once onInterceptTouchEvent has claimed a pull, or when the WebView did not take
        // the gesture at all; then the gesture is tracked here.
        if (!pulling) onInterceptTouchEvent(ev);
        if (!pulling) {
            return ev.getActionMasked() == MotionEvent.ACTION_DOWN && fromTop
                    || super.onTouchEvent(ev);
        }
        // The spinner follows half the finger's travel, so it moves slower than the finger.
        float travel = Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                spinner.setVisibility(VISIBLE);
                spinner.setTranslationY(Math.min(travel, threshold * 1.5f));
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                if (travel >= threshold) {
                    refreshing = true;
                    spinner.setTranslationY(threshold);
                    if (listener != null) listener.onRefresh();
                } else {
                    spinner.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                spinner.setVisibility(GONE);
                return true;
            default:
                return true;
        }
    }
}
