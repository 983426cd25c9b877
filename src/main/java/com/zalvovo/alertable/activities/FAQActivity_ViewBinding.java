/*
 * Binds FAQActivity's web view and spinner fields and wires the feedback button to
 * onFeedBackClick; unbind clears both fields and detaches the click listener, and it throws if
 * called twice.
 */
package com.zalvovo.alertable.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

public class FAQActivity_ViewBinding implements Unbinder {
  private FAQActivity target;

  /**
   * The feedback button has no field on the activity, so this is the only reference that lets
   * unbind remove its listener.
   */
  private View view7f090107;

  public FAQActivity_ViewBinding(FAQActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FAQActivity_ViewBinding(final FAQActivity target, View source) {
    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'spinner'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.feedback_button, "method 'onFeedBackClick'");
    view7f090107 = view;
    // DebouncingOnClickListener drops clicks that follow too soon after one it has already
    // handled, so a quick double tap calls onFeedBackClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFeedBackClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    FAQActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.spinner = null;

    view7f090107.setOnClickListener(null);
    view7f090107 = null;
  }
}
