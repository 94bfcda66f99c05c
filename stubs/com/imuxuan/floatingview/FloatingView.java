/*
 * Stand-in for the com.imuxuan floating-view library (not served here): one floating view kept
 * over the content of whichever activity is attached.
 */
package com.imuxuan.floatingview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FloatingView {
    private static final FloatingView INSTANCE = new FloatingView();
    private View view;
    private FrameLayout container;

    public static FloatingView get() {
        return INSTANCE;
    }

    /** Shows the view over the attached activity, replacing any view shown before. */
    public FloatingView customView(View view) {
        remove();
        this.view = view;
        addToContainer();
        return this;
    }

    public FloatingView remove() {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
        return this;
    }

    public View getView() {
        return view;
    }

    public FloatingView attach(Activity activity) {
        container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        addToContainer();
        return this;
    }

    public FloatingView detach(Activity activity) {
        if (view != null && view.getParent() == container && container != null) {
            container.removeView(view);
        }
        if (container == activity.getWindow().getDecorView().findViewById(android.R.id.content)) {
            container = null;
        }
        return this;
    }

    private void addToContainer() {
        if (view == null || container == null || view.getParent() != null) {
            return;
        }
        // The view is added at full width over the top of the content with no drag handling; the
        // library's floating view is wrap-sized and can be dragged to a screen edge.
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
