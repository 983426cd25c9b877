/*
 * Binds the alerts list and its loading spinner from the fragment's inflated view into the
 * fragment's fields, and unbind clears them again, so it must follow the constructor.
 */
package com.zalvovo.alertable.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

/**
 * Looks up the alerts list and its loading spinner by id into the fragment's fields.
 */
public class AlertsListFragment_ViewBinding implements Unbinder {
  private AlertsListFragment target;

  @UiThread
  public AlertsListFragment_ViewBinding(AlertsListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // field name is used in that error message.
    target.activeRecyclerView = Utils.findRequiredViewAsType(source, R.id.active_recycler_view, "field 'activeRecyclerView'", RecyclerView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'spinner'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AlertsListFragment target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.activeRecyclerView = null;
    target.spinner = null;
  }
}
