/*
 * Gives typed access to the four views of the main screen layout: a web view, an error panel with
 * its retry button, and a host switch button. inflate builds the layout, optionally attaches it to
 * a parent, then passes the root to bind, which looks the views up by id in a fixed order and
 * throws on the first one not found. The root must be a FrameLayout, since bind casts it and
 * getRoot returns it as one.
 */
package kr.quatedor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.quatedor.app.R;

/**
 * View binding for {@code res/layout/activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {
  private final FrameLayout rootView;

  public final Button errorRetry;

  public final LinearLayout errorView;

  public final Button hostSwitch;

  public final WebView webView;

  private ActivityMainBinding(FrameLayout rootView, Button errorRetry,
      LinearLayout errorView, Button hostSwitch, WebView webView) {
    this.rootView = rootView;
    this.errorRetry = errorRetry;
    this.errorView = errorView;
    this.hostSwitch = hostSwitch;
    this.webView = webView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false lets the parent supply layout params while the add below decides
    // attachment.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true flag needs a non-null parent; the one-argument inflate passes null and false, so it
    // never reaches addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // Any missing view leaves the block with its id set, for the error below.
    int id;
    missingId:
    {
      id = R.id.errorRetry;
      Button errorRetry = ViewBindings.findChildViewById(rootView, id);
      if (errorRetry == null) {
        break missingId;
      }

      id = R.id.errorView;
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.hostSwitch;
      Button hostSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hostSwitch == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, errorRetry, errorView, hostSwitch,
          webView);
    }
    // The name reads like kr.quatedor.app:id/hostSwitch when the first two lookups succeeded.
    String resourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }
}
