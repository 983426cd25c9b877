/*
 * Connects SettingsActivity's bound fields to the views in its layout and routes taps on five rows
 * to the activity's click handlers. The constructor looks up each view by id and stores it in the
 * matching field of the target. Where a handler is bound, it also attaches a
 * DebouncingOnClickListener. Both the target and the clicked views are kept in fields so that
 * unbind can detach the listeners and drop the references, and unbind may run only once.
 */
package com.zalvovo.alertable.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvovo.alertable.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  /**
   * Each view7f field holds one view that received a click listener, so unbind can remove it; the
   * FAQ and privacy rows are also stored on the target, the other three only here.
   */
  private View view7f090103;

  private View view7f0901c7;

  private View view7f090076;

  private View view7f090072;

  private View view7f090061;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception if the id is missing or the view has another
    // type; the quoted text names the field in that message.
    target.followMeSwitch = Utils.findRequiredViewAsType(source, R.id.follow_me_switch, "field 'followMeSwitch'", Switch.class);
    target.prioritySwitch = Utils.findRequiredViewAsType(source, R.id.priority_switch, "field 'prioritySwitch'", Switch.class);
    target.priorityInstructionsView = Utils.findRequiredViewAsType(source, R.id.priority_instructions, "field 'priorityInstructionsView'", TextView.class);
    target.followMeInstructionsView = Utils.findRequiredViewAsType(source, R.id.follow_me_instructions, "field 'followMeInstructionsView'", TextView.class);
    target.locationsLabel = Utils.findRequiredViewAsType(source, R.id.locations_label, "field 'locationsLabel'", TextView.class);
    target.advisoryGroup = Utils.findRequiredViewAsType(source, R.id.advisory_radio_group, "field 'advisoryGroup'", RadioGroup.class);
    target.advisoryOn = Utils.findRequiredViewAsType(source, R.id.advisory_on, "field 'advisoryOn'", RadioButton.class);
    target.advisoryOff = Utils.findRequiredViewAsType(source, R.id.advisory_off, "field 'advisoryOff'", RadioButton.class);
    target.advisorySoundSwitch = Utils.findRequiredViewAsType(source, R.id.advisory_sound_switch, "field 'advisorySoundSwitch'", Switch.class);
    target.advisorySoundTitle = Utils.findRequiredViewAsType(source, R.id.advisory_sound_title, "field 'advisorySoundTitle'", TextView.class);
    // The FAQ row is both a field and a click target, so it is looked up once, cast for the field
    // and kept for unbind.
    view = Utils.findRequiredView(source, R.id.faq_group, "field 'faqGroup' and method 'onFAQGroupClick'");
    target.faqGroup = Utils.castView(view, R.id.faq_group, "field 'faqGroup'", ViewGroup.class);
    view7f090103 = view;
    // DebouncingOnClickListener drops a click that follows another one too closely, so a quick
    // double tap doesn't run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFAQGroupClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy_policy_group, "field 'privacyPolicyGroup' and method 'onPrivacyPolicyGroupClick'");
    target.privacyPolicyGroup = Utils.castView(view, R.id.privacy_policy_group, "field 'privacyPolicyGroup'", ViewGroup.class);
    view7f0901c7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrivacyPolicyGroupClick(p0);
      }
    });
    // The remaining three rows have only click handlers, so no target field is set for them.
    view = Utils.findRequiredView(source, R.id.alert_locations_group, "method 'onAlertLocationsGroupClick'");
    view7f090076 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlertLocationsGroupClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.alert_filters_group, "method 'onAlertFiltersGroupClick'");
    view7f090072 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlertFiltersGroupClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.advisory_sound_group, "method 'onAdvisorySoundGroupClick'");
    view7f090061 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAdvisorySoundGroupClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind throws here, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be released even if the activity object is still
    // referenced.
    target.followMeSwitch = null;
    target.prioritySwitch = null;
    target.priorityInstructionsView = null;
    target.followMeInstructionsView = null;
    target.locationsLabel = null;
    target.advisoryGroup = null;
    target.advisoryOn = null;
    target.advisoryOff = null;
    target.advisorySoundSwitch = null;
    target.advisorySoundTitle = null;
    target.faqGroup = null;
    target.privacyPolicyGroup = null;

    // Removes each listener so the view no longer calls into the activity.
    view7f090103.setOnClickListener(null);
    view7f090103 = null;
    view7f0901c7.setOnClickListener(null);
    view7f0901c7 = null;
    view7f090076.setOnClickListener(null);
    view7f090076 = null;
    view7f090072.setOnClickListener(null);
    view7f090072 = null;
    view7f090061.setOnClickListener(null);
    view7f090061 = null;
  }
}
