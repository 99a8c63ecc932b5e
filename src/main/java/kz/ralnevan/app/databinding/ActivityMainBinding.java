/*
 * Wraps the activity_main layout so callers get typed references to its error panel, four
 * navigation buttons, progress bar, retry button, swipe-refresh container and web view. The
 * inflate methods build the view tree and hand it to bind, which looks up each child by resource
 * ID and creates the binding only when every one is found. Callers reach the top-level
 * LinearLayout through getRoot.
 */
package kz.ralnevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kz.ralnevan.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Top-level view of the layout, cast to LinearLayout in bind and exposed only through getRoot.
     */
    private final LinearLayout rootView;

    public final LinearLayout error;

    public final ImageButton navAccount;

    public final ImageButton navCart;

    public final ImageButton navCatalog;

    public final ImageButton navHome;

    public final ProgressBar progress;

    public final MaterialButton retry;

    public final SwipeRefreshLayout swipe;

    public final WebView web;

    private ActivityMainBinding(LinearLayout rootView, LinearLayout error, ImageButton navAccount,
            ImageButton navCart, ImageButton navCatalog, ImageButton navHome, ProgressBar progress,
            MaterialButton retry, SwipeRefreshLayout swipe, WebView web) {
        this.rootView = rootView;
        this.error = error;
        this.navAccount = navAccount;
        this.navCart = navCart;
        this.navCatalog = navCatalog;
        this.navHome = navHome;
        this.progress = progress;
        this.retry = retry;
        this.swipe = swipe;
        this.web = web;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the view is inflated without being attached and the root gets no
        // layout parameters from a parent at this point.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, so it returns the inflated root itself rather
        // than the parent; attaching is done by hand below, and in that case parent must be
        // non-null or addView fails.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Holds the ID of the view being looked up, so after a break it names the one that was
        // missing.
        int id;
        // Each failed lookup breaks out of this labeled block to the exception below, and passing
        // all nine checks returns the binding. The order decides which ID is reported: if both
        // nav_cart and web are absent, the message names nav_cart.
        missingId: {
            id = R.id.error;
            LinearLayout error = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (error == null) {
                break missingId;
            }

            id = R.id.nav_account;
            ImageButton navAccount = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (navAccount == null) {
                break missingId;
            }

            id = R.id.nav_cart;
            ImageButton navCart = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (navCart == null) {
                break missingId;
            }

            id = R.id.nav_catalog;
            ImageButton navCatalog = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (navCatalog == null) {
                break missingId;
            }

            id = R.id.nav_home;
            ImageButton navHome = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (navHome == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.retry;
            MaterialButton retry = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (retry == null) {
                break missingId;
            }

            id = R.id.swipe;
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (swipe == null) {
                break missingId;
            }

            id = R.id.web;
            WebView web = (WebView) ViewBindings.findChildViewById(rootView, id);
            if (web == null) {
                break missingId;
            }

            // The root is cast without a check, so binding a view whose root is not a LinearLayout
            // throws ClassCastException.
            return new ActivityMainBinding((LinearLayout) rootView, error, navAccount, navCart, navCatalog, navHome, progress, retry, swipe, web);
        }
        // Turns the numeric ID into its package:type/name resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
