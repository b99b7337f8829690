/*
 * Holds typed references to the main layout's frame root, loading cover, swipe-refresh container
 * and web view. Both inflate overloads end in bind, which can also wrap an existing view tree.
 * bind looks up each child by ID and throws at the first one it cannot find, so every instance
 * holds all three views.
 */
package com.dalvavex.ta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvavex.ta.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout loadingCover;

    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    @NonNull
    public final WebView webView;

    private ActivityMainBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout loadingCover, @NonNull SwipeRefreshLayout swipeRefresh,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.loadingCover = loadingCover;
        this.swipeRefresh = swipeRefresh;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates unattached so bind gets the layout root and not the parent. Attaching
        // happens afterwards by hand, which needs a non-null parent when attachToParent is true.
        View root = layoutInflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so after a failure it still holds the ID of the
        // missing view. The lookups run in the order loading cover, swipe refresh, web view.
        int id = R.id.loadingCover;
        LinearLayout loadingCover = ViewBindings.findChildViewById(rootView, id);
        if (loadingCover != null) {
            id = R.id.swipeRefresh;
            SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh != null) {
                id = R.id.webView;
                WebView webView = ViewBindings.findChildViewById(rootView, id);
                if (webView != null) {
                    // Throws ClassCastException unless rootView is a FrameLayout.
                    return new ActivityMainBinding((FrameLayout) rootView, loadingCover, swipeRefresh, webView);
                }
            }
        }

        // Reached only after a null lookup; the last tried ID is turned into its resource name for
        // the message.
        String missingName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
