/*
 * Connects an AlertsMapFragment to its inflated layout by finding the radar toggle, storing it in
 * radarToggle and forwarding each checked change to onRadarToggled with the new state. unbind
 * reverses this by clearing the field and removing the listener.
 */
package com.zalvovo.alertable.fragments;

import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

public class AlertsMapFragment_ViewBinding implements Unbinder {
  private AlertsMapFragment target;

  private View radarToggleView;

  @UiThread
  public AlertsMapFragment_ViewBinding(final AlertsMapFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no radar_toggle view; the description string is used in that error
    // message.
    view = Utils.findRequiredView(source, R.id.radar_toggle, "field 'radarToggle' and method 'onRadarToggled'");
    target.radarToggle = Utils.castView(view, R.id.radar_toggle, "field 'radarToggle'", CompoundButton.class);
    radarToggleView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onRadarToggled(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AlertsMapFragment target = this.target;
    // A second unbind call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.radarToggle = null;

    ((CompoundButton) radarToggleView).setOnCheckedChangeListener(null);
    radarToggleView = null;
  }
}
