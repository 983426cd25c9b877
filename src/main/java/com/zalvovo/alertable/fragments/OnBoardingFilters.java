/*
 * Onboarding screen where the user chooses whether to get advisory alerts and whether they make a
 * sound. The radio buttons and switch start from the saved values in PrefsManager. The user's
 * changes are passed only to the onboarding activity's temporary preference setters, not saved
 * here. The sound switch is usable only while advisories are on, and tapping the sound row while
 * it is disabled explains why in a dialog.
 */
package com.zalvovo.alertable.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.activities.OnBoardingActivity;
import com.zalvovo.alertable.managers.PrefsManager;

public class OnBoardingFilters extends Fragment {

    /**
     * Host cast in onAttach; the listeners call its temporary preference setters.
     */
    private OnBoardingActivity activity;

    @BindView(R.id.advisory_radio_group) RadioGroup advisoryGroup;
    @BindView(R.id.advisory_on) RadioButton advisoryOn;
    @BindView(R.id.advisory_off) RadioButton advisoryOff;
    @BindView(R.id.advisorySoundToggleSwitch) Switch advisorySoundSwitch;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_on_boarding_weather, container, false);
        ButterKnife.bind(this, root);

        // Both buttons read the same saved value, so exactly one starts checked.
        advisoryOn.setChecked(PrefsManager.getInstance().getAdvisoriesPreference());
        advisoryOff.setChecked(!PrefsManager.getInstance().getAdvisoriesPreference());

        advisorySoundSwitch.setChecked(PrefsManager.getInstance().getAdvisorySoundPreference());
        // The switch still shows the saved sound choice but is locked whenever advisories are
        // saved as off.
        advisorySoundSwitch.setEnabled(PrefsManager.getInstance().getAdvisoriesPreference());
        advisorySoundSwitch.setClickable(PrefsManager.getInstance().getAdvisoriesPreference());

        // Listeners are attached after the initial setChecked calls, so loading the saved state
        // does not push temporary preferences to the activity.
        advisoryGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the newly checked button id, so true only for advisory_on. Choosing off
                // disables the switch and dims its text to black_50.
                activity.setAdvisoriesTempPrefernce(i == R.id.advisory_on);
                advisorySoundSwitch.setEnabled(i == R.id.advisory_on);
                advisorySoundSwitch.setClickable(i == R.id.advisory_on);
                advisorySoundSwitch.setTextColor(i == R.id.advisory_on ? getResources().getColor(R.color.black) : getResources().getColor(R.color.black_50));
            }
        });

        advisorySoundSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        activity.setAdvisorySoundTempPreference(b);
                    }
                }
        );
        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (OnBoardingActivity) context;
    }

    @OnClick(R.id.advisory_sound_group)
    void onAdvisorySoundGroupClick(View v) {
        // Only a disabled switch (advisories off) gets the dialog; while enabled, a tap on the row
        // does nothing here.
        if (!advisorySoundSwitch.isEnabled()) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.advisory_sound_disabled_dialog_title)
                    .setMessage(R.string.advisory_sound_disabled_dialog_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
        }
    }
}
