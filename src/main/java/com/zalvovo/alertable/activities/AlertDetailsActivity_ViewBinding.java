/*
 * Connects an AlertDetailsActivity to the views of its layout. The constructor looks up each view
 * by resource id, casts it to the field's declared type and stores it on the activity, then
 * attaches a checked-change listener to the radar toggle that calls back into the activity. unbind
 * undoes this by clearing every field it set and detaching that listener, and it may run only once
 * per binding. Between the two steps the binding keeps the activity and the toggle view as its own
 * state, so the activity must not use the view fields after unbind.
 */
package com.zalvovo.alertable.activities;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cdflynn.android.library.checkview.CheckView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.views.EllipsizingTextView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;

/**
 * Instances are single-use: one constructor call fills the fields, one unbind call clears them,
 * and a second unbind throws.
 */
public class AlertDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and reset to null by unbind; its null state is how unbind detects a
   * repeated call.
   */
  private AlertDetailsActivity target;

  /**
   * Holds the radar toggle view apart from the activity's radarToggle field, so unbind can still
   * reach it to remove the listener after the activity's fields are cleared.
   */
  private View view7f0901cc;

  /**
   * Uses the window's decor view as the search root, so any view in the activity's whole content
   * hierarchy can be found; the content view has to be set already, or the lookups below fail.
   */
  public AlertDetailsActivity_ViewBinding(AlertDetailsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws IllegalStateException, with the quoted description naming the field, when
   * the id is absent from source or the view has another type. Lookups run in order, so a failure
   * partway leaves the fields before it assigned and those after it untouched, and no listener is
   * attached if the failure comes before the radar toggle.
   */
  public AlertDetailsActivity_ViewBinding(final AlertDetailsActivity target, View source) {
    this.target = target;

    // Scratch reference used only for the radar toggle, which needs both a field and a listener.
    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.areasView = Utils.findRequiredViewAsType(source, R.id.areas, "field 'areasView'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateView'", TextView.class);
    target.issuerView = Utils.findRequiredViewAsType(source, R.id.issuer, "field 'issuerView'", TextView.class);
    target.iconView = Utils.findRequiredViewAsType(source, R.id.icon, "field 'iconView'", ImageView.class);
    target.iconGroup = Utils.findRequiredViewAsType(source, R.id.icon_group, "field 'iconGroup'", ViewGroup.class);
    target.levelView = Utils.findRequiredViewAsType(source, R.id.level, "field 'levelView'", TextView.class);
    target.appliesToLocationsView = Utils.findRequiredViewAsType(source, R.id.applies_to_locations, "field 'appliesToLocationsView'", TextView.class);
    target.imageCarouselLayout = Utils.findRequiredViewAsType(source, R.id.image_carousel_layout, "field 'imageCarouselLayout'", RelativeLayout.class);
    target.imageCarouselPager = Utils.findRequiredViewAsType(source, R.id.image_carousel_pager, "field 'imageCarouselPager'", ViewPager.class);
    target.imageCarouselIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.image_carousel_indicator_layout, "field 'imageCarouselIndicatorLayout'", LinearLayout.class);
    target.imageCarouselIndicator = Utils.findRequiredViewAsType(source, R.id.image_carousel_indicator, "field 'imageCarouselIndicator'", TabLayout.class);
    target.imageCarouselCaption = Utils.findRequiredViewAsType(source, R.id.image_carousel_caption, "field 'imageCarouselCaption'", TextView.class);
    target.imageCarouselOverlay = Utils.findRequiredViewAsType(source, R.id.image_carousel_overlay, "field 'imageCarouselOverlay'", LinearLayout.class);
    target.imageCarouselLeftIndicator = Utils.findRequiredViewAsType(source, R.id.indicator_left_icon, "field 'imageCarouselLeftIndicator'", ImageView.class);
    target.imageCarouselRightIndicator = Utils.findRequiredViewAsType(source, R.id.indicator_right_icon, "field 'imageCarouselRightIndicator'", ImageView.class);
    // Assigned as EllipsizingTextView rather than TextView, so the layout has to hold that class
    // or a subclass at this id for the cast to pass.
    target.descriptionView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionView'", EllipsizingTextView.class);
    // The rich description and rich instructions are WebViews, separate from the plain TextViews
    // for the same sections, and both kinds have to exist in the layout.
    target.richDescriptionView = Utils.findRequiredViewAsType(source, R.id.rich_description, "field 'richDescriptionView'", WebView.class);
    target.affectedAreasView = Utils.findRequiredViewAsType(source, R.id.affected_areas, "field 'affectedAreasView'", EllipsizingTextView.class);
    target.safetyInstructionsView = Utils.findRequiredViewAsType(source, R.id.safety_instructions, "field 'safetyInstructionsView'", TextView.class);
    target.richInstructionsView = Utils.findRequiredViewAsType(source, R.id.rich_instructions, "field 'richInstructionsView'", WebView.class);
    target.expandView = Utils.findRequiredViewAsType(source, R.id.expand, "field 'expandView'", ImageView.class);
    target.descriptionExpandLabel = Utils.findRequiredViewAsType(source, R.id.description_expand_label, "field 'descriptionExpandLabel'", TextView.class);
    target.descriptionCollapseLabel = Utils.findRequiredViewAsType(source, R.id.description_collapse_label, "field 'descriptionCollapseLabel'", TextView.class);
    target.affectedAreasExpandView = Utils.findRequiredViewAsType(source, R.id.affected_areas_expand, "field 'affectedAreasExpandView'", ImageView.class);
    target.affectedAreasExpandLabel = Utils.findRequiredViewAsType(source, R.id.affected_areas_expand_label, "field 'affectedAreasExpandLabel'", TextView.class);
    target.affectedAreasCollapseLabel = Utils.findRequiredViewAsType(source, R.id.affected_areas_collapse_label, "field 'affectedAreasCollapseLabel'", TextView.class);
    target.collapseSpace = Utils.findRequiredViewAsType(source, R.id.collapse_space, "field 'collapseSpace'", Space.class);
    target.affectedAreasCollapseSpace = Utils.findRequiredViewAsType(source, R.id.affected_areas_collapse_space, "field 'affectedAreasCollapseSpace'", Space.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'scrollView'", ScrollView.class);
    target.transparentImage = Utils.findRequiredViewAsType(source, R.id.transparent_image, "field 'transparentImage'", ImageView.class);
    target.languageOnlyView = Utils.findRequiredViewAsType(source, R.id.language_only, "field 'languageOnlyView'", TextView.class);
    target.descriptionHeaderView = Utils.findRequiredViewAsType(source, R.id.description_header, "field 'descriptionHeaderView'", TextView.class);
    target.affectedAreasHeaderView = Utils.findRequiredViewAsType(source, R.id.affected_areas_header, "field 'affectedAreasHeaderView'", TextView.class);
    target.safetyInstructionsHeaderView = Utils.findRequiredViewAsType(source, R.id.safety_instructions_header, "field 'safetyInstructionsHeaderView'", TextView.class);
    target.aboutWireless = Utils.findRequiredViewAsType(source, R.id.about_wireless, "field 'aboutWireless'", LinearLayout.class);
    target.aboutWirelessContent = Utils.findRequiredViewAsType(source, R.id.about_wireless_content, "field 'aboutWirelessContent'", TextView.class);
    target.aboutWirelessHeader = Utils.findRequiredViewAsType(source, R.id.about_wireless_header, "field 'aboutWirelessHeader'", TextView.class);
    target.wireless = Utils.findRequiredViewAsType(source, R.id.wireless, "field 'wireless'", TextView.class);
    target.alertCriteria = Utils.findRequiredViewAsType(source, R.id.alert_criteria, "field 'alertCriteria'", LinearLayout.class);
    target.alertCriteriaTitle = Utils.findRequiredViewAsType(source, R.id.alert_criteria_title, "field 'alertCriteriaTitle'", TextView.class);
    target.alertCriteriaSource = Utils.findRequiredViewAsType(source, R.id.alert_criteria_source, "field 'alertCriteriaSource'", TextView.class);
    target.alertCriteriaContent = Utils.findRequiredViewAsType(source, R.id.alert_criteria_content, "field 'alertCriteriaContent'", TextView.class);
    target.roamingView = Utils.findRequiredViewAsType(source, R.id.roaming, "field 'roamingView'", TextView.class);
    target.aboutRoamingView = Utils.findRequiredViewAsType(source, R.id.about_roaming, "field 'aboutRoamingView'", ViewGroup.class);
    target.aboutRoamingTitleView = Utils.findRequiredViewAsType(source, R.id.about_roaming_title, "field 'aboutRoamingTitleView'", TextView.class);
    target.aboutRoamingBodyView = Utils.findRequiredViewAsType(source, R.id.about_roaming_body, "field 'aboutRoamingBodyView'", TextView.class);
    target.resourcesLayout = Utils.findRequiredViewAsType(source, R.id.resources_layout, "field 'resourcesLayout'", LinearLayout.class);
    // The video view is a WebView too; only the audio view below is a PlayerView.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", WebView.class);
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.video_layout, "field 'videoLayout'", LinearLayout.class);
    target.imagesLayout = Utils.findRequiredViewAsType(source, R.id.images_layout, "field 'imagesLayout'", LinearLayout.class);
    target.attachmentsLayout = Utils.findRequiredViewAsType(source, R.id.attachments_layout, "field 'attachmentsLayout'", LinearLayout.class);
    target.logoLayout = Utils.findRequiredViewAsType(source, R.id.logo_layout, "field 'logoLayout'", LinearLayout.class);
    target.audioPlayerView = Utils.findRequiredViewAsType(source, R.id.audio_player_view, "field 'audioPlayerView'", PlayerView.class);
    // Found untyped first because the same view is needed three ways: cast into the field, stored
    // for unbind, and given a listener. The description names both the field and the method, so an
    // error lists everything that depends on this id.
    view = Utils.findRequiredView(source, R.id.radar_toggle, "field 'radarToggle' and method 'onRadarToggled'");
    // castView checks that the view really is a CompoundButton and throws IllegalStateException if
    // not, which is what makes the plain cast on the listener line below hold.
    target.radarToggle = Utils.castView(view, R.id.radar_toggle, "field 'radarToggle'", CompoundButton.class);
    view7f0901cc = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Passes only the new checked state, not the button. The listener fires on every change of
        // checked state, including one made by setChecked in code, so onRadarToggled sees changes
        // made in code as well as taps.
        target.onRadarToggled(isChecked);
      }
    });
    // These lookups run after the listener is attached, so if one of them throws, the toggle
    // already calls onRadarToggled even though construction failed.
    target.affectedAreasGroup = Utils.findRequiredViewAsType(source, R.id.affected_areas_group, "field 'affectedAreasGroup'", ViewGroup.class);
    target.alertDetailsViewGroup = Utils.findRequiredViewAsType(source, R.id.alert_details_group, "field 'alertDetailsViewGroup'", LinearLayout.class);
    target.mapHolder = Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'mapHolder'", ViewGroup.class);
    target.feedbackIcon = Utils.findRequiredViewAsType(source, R.id.feedback_icon, "field 'feedbackIcon'", ImageView.class);
    target.feedbackBottomSheet = Utils.findRequiredViewAsType(source, R.id.feedback_bottom_sheet_layout, "field 'feedbackBottomSheet'", LinearLayout.class);
    target.bottomSheetSpacer = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_spacer, "field 'bottomSheetSpacer'", Space.class);
    target.confirmButton = Utils.findRequiredViewAsType(source, R.id.confirm_button, "field 'confirmButton'", Button.class);
    target.feedbackHeader = Utils.findRequiredViewAsType(source, R.id.feedback_header, "field 'feedbackHeader'", TextView.class);
    target.feedbackReplyView = Utils.findRequiredViewAsType(source, R.id.feedback_reply, "field 'feedbackReplyView'", TextView.class);
    target.feedbackLayout = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedbackLayout'", LinearLayout.class);
    target.pollRequestLayout = Utils.findRequiredViewAsType(source, R.id.poll_request, "field 'pollRequestLayout'", LinearLayout.class);
    target.pollTitle = Utils.findRequiredViewAsType(source, R.id.poll_title, "field 'pollTitle'", TextView.class);
    // The five poll buttons are separate fields, pollButton0 to pollButton4, each with its own id;
    // there is no array, so a sixth would need a new field, a lookup here and a clearing line in
    // unbind.
    target.pollButton0 = Utils.findRequiredViewAsType(source, R.id.poll_button_0, "field 'pollButton0'", Button.class);
    target.pollButton1 = Utils.findRequiredViewAsType(source, R.id.poll_button_1, "field 'pollButton1'", Button.class);
    target.pollButton2 = Utils.findRequiredViewAsType(source, R.id.poll_button_2, "field 'pollButton2'", Button.class);
    target.pollButton3 = Utils.findRequiredViewAsType(source, R.id.poll_button_3, "field 'pollButton3'", Button.class);
    target.pollButton4 = Utils.findRequiredViewAsType(source, R.id.poll_button_4, "field 'pollButton4'", Button.class);
    target.feedbackCheckmark = Utils.findRequiredViewAsType(source, R.id.feedback_checkmark, "field 'feedbackCheckmark'", CheckView.class);
    target.advisorySettingBottomSheet = Utils.findRequiredViewAsType(source, R.id.advisory_setting_bottom_sheet_layout, "field 'advisorySettingBottomSheet'", LinearLayout.class);
    target.advisorySettingPrompt = Utils.findRequiredViewAsType(source, R.id.advisory_setting_prompt, "field 'advisorySettingPrompt'", TextView.class);
    target.advisorySettingNoButton = Utils.findRequiredViewAsType(source, R.id.advisory_setting_no, "field 'advisorySettingNoButton'", Button.class);
    target.advisorySettingYesButton = Utils.findRequiredViewAsType(source, R.id.advisory_setting_yes, "field 'advisorySettingYesButton'", Button.class);
    target.turnBackOnInSettings = Utils.findRequiredViewAsType(source, R.id.turn_back_on_in_settings, "field 'turnBackOnInSettings'", TextView.class);
    target.advisorySettingButtonLayout = Utils.findRequiredViewAsType(source, R.id.advisory_setting_button_layout, "field 'advisorySettingButtonLayout'", LinearLayout.class);
  }

  /**
   * Clears the references the binding placed on the activity, so the activity no longer holds the
   * views and the toggle no longer holds a listener that refers to the activity.
   */
  @Override
  public void unbind() {
    AlertDetailsActivity target = this.target;
    // A second call finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared, so even if a later line throws, the binding counts as
    // already unbound.
    this.target = null;

    // Every field set in the constructor is reset here; a field added to the constructor needs a
    // matching line here, or the activity keeps the old view after unbind.
    target.titleView = null;
    target.areasView = null;
    target.dateView = null;
    target.issuerView = null;
    target.iconView = null;
    target.iconGroup = null;
    target.levelView = null;
    target.appliesToLocationsView = null;
    target.imageCarouselLayout = null;
    target.imageCarouselPager = null;
    target.imageCarouselIndicatorLayout = null;
    target.imageCarouselIndicator = null;
    target.imageCarouselCaption = null;
    target.imageCarouselOverlay = null;
    target.imageCarouselLeftIndicator = null;
    target.imageCarouselRightIndicator = null;
    target.descriptionView = null;
    target.richDescriptionView = null;
    target.affectedAreasView = null;
    target.safetyInstructionsView = null;
    target.richInstructionsView = null;
    target.expandView = null;
    target.descriptionExpandLabel = null;
    target.descriptionCollapseLabel = null;
    target.affectedAreasExpandView = null;
    target.affectedAreasExpandLabel = null;
    target.affectedAreasCollapseLabel = null;
    target.collapseSpace = null;
    target.affectedAreasCollapseSpace = null;
    target.scrollView = null;
    target.transparentImage = null;
    target.languageOnlyView = null;
    target.descriptionHeaderView = null;
    target.affectedAreasHeaderView = null;
    target.safetyInstructionsHeaderView = null;
    target.aboutWireless = null;
    target.aboutWirelessContent = null;
    target.aboutWirelessHeader = null;
    target.wireless = null;
    target.alertCriteria = null;
    target.alertCriteriaTitle = null;
    target.alertCriteriaSource = null;
    target.alertCriteriaContent = null;
    target.roamingView = null;
    target.aboutRoamingView = null;
    target.aboutRoamingTitleView = null;
    target.aboutRoamingBodyView = null;
    target.resourcesLayout = null;
    target.videoView = null;
    target.videoLayout = null;
    target.imagesLayout = null;
    target.attachmentsLayout = null;
    target.logoLayout = null;
    target.audioPlayerView = null;
    // Only the activity's field is cleared here; the toggle stays reachable through view7f0901cc
    // for the listener removal below.
    target.radarToggle = null;
    target.affectedAreasGroup = null;
    target.alertDetailsViewGroup = null;
    target.mapHolder = null;
    target.feedbackIcon = null;
    target.feedbackBottomSheet = null;
    target.bottomSheetSpacer = null;
    target.confirmButton = null;
    target.feedbackHeader = null;
    target.feedbackReplyView = null;
    target.feedbackLayout = null;
    target.pollRequestLayout = null;
    target.pollTitle = null;
    target.pollButton0 = null;
    target.pollButton1 = null;
    target.pollButton2 = null;
    target.pollButton3 = null;
    target.pollButton4 = null;
    target.feedbackCheckmark = null;
    target.advisorySettingBottomSheet = null;
    target.advisorySettingPrompt = null;
    target.advisorySettingNoButton = null;
    target.advisorySettingYesButton = null;
    target.turnBackOnInSettings = null;
    target.advisorySettingButtonLayout = null;

    ((CompoundButton) view7f0901cc).setOnCheckedChangeListener(null);
    // Dropped last, after the line above has set its listener to null, so the toggle keeps no
    // listener that refers to the activity.
    view7f0901cc = null;
  }
}
