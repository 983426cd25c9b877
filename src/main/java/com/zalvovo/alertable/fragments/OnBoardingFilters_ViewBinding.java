/*
 * Connects an OnBoardingFilters to its inflated layout by filling its four view fields by id and
 * sending clicks on the advisory sound row to onAdvisorySoundGroupClick. Each lookup throws if the
 * id is missing or the view has the wrong type. unbind clears those fields and the row's click
 * listener. It may run only once per binding.
 */
package com.zalvovo.alertable.fragments;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

public class OnBoardingFilters_ViewBinding implements Unbinder {
  private OnBoardingFilters target;

  /**
   * Kept so unbind can remove the click listener from the row, which has no field on the fragment.
   */
  private View advisorySoundGroupView;

  @UiThread
  public OnBoardingFilters_ViewBinding(final OnBoardingFilters target, View source) {
    this.target = target;

    View view;
    target.advisoryGroup = Utils.findRequiredViewAsType(source, R.id.advisory_radio_group, "field 'advisoryGroup'", RadioGroup.class);
    target.advisoryOn = Utils.findRequiredViewAsType(source, R.id.advisory_on, "field 'advisoryOn'", RadioButton.class);
    target.advisoryOff = Utils.findRequiredViewAsType(source, R.id.advisory_off, "field 'advisoryOff'", RadioButton.class);
    target.advisorySoundSwitch = Utils.findRequiredViewAsType(source, R.id.advisorySoundToggleSwitch, "field 'advisorySoundSwitch'", Switch.class);
    view = Utils.findRequiredView(source, R.id.advisory_sound_group, "method 'onAdvisorySoundGroupClick'");
    advisorySoundGroupView = view;
    // DebouncingOnClickListener collapses rapid repeat taps, so the dialog is not opened several
    // times from one burst of clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdvisorySoundGroupClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    OnBoardingFilters target = this.target;
    // Throws on a second call, after target has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.advisoryGroup = null;
    target.advisoryOn = null;
    target.advisoryOff = null;
    target.advisorySoundSwitch = null;

    advisorySoundGroupView.setOnClickListener(null);
    advisorySoundGroupView = null;
  }
}
