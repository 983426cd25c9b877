/*
 * Edits the label of one user location and hands it back to the caller as an activity result.
 * newIntent packs the location's position, title, subtitle, label and template key into extras.
 * onCreate shows them and fills a radio group with a NONE button followed by one button per
 * LabelProvider template. save returns the position with the trimmed typed label and the checked
 * template key. The caller then passes that result Intent to applyResult, which copies both values
 * onto the entry at that position in its own list.
 */
package com.zalvovo.alertable.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvovo.alertable.R;
import com.zalvovo.alertable.api.model.UserLocation;
import com.zalvovo.alertable.utils.LabelProvider;
import com.zalvovo.alertable.utils.ResourceLabelProvider;

import java.util.List;

/**
 * Sets the label of one user location: typed, or a template of the LabelProvider ("NONE" for
 * none). The result goes back to the calling fragment, which stores it in its list.
 */
public class UserLocationActivity extends BaseActivity {
    /**
     * Public request code that callers can use when starting this activity for a result.
     */
    public static final int REQUEST_LABEL = 301;
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_SUBTITLE = "subTitle";
    private static final String EXTRA_LABEL = "label";
    private static final String EXTRA_TEMPLATE_LABEL = "templateLabel";
    /**
     * Tag and stored key meaning no template; it is always the first radio button added.
     */
    private static final String NONE = "NONE";

    private EditText labelInput;
    private RadioGroup templateGroup;

    /**
     * Static, so code without an instance of this activity can build the same template set from
     * resources.
     */
    public static LabelProvider newLabelProvider(Resources res) {
        return new ResourceLabelProvider(res);
    }

    public static Intent newIntent(Context context, int position, UserLocation userLocation) {
        return new Intent(context, UserLocationActivity.class)
                .putExtra(EXTRA_POSITION, position)
                .putExtra(EXTRA_TITLE, userLocation.title)
                .putExtra(EXTRA_SUBTITLE, userLocation.subTitle)
                .putExtra(EXTRA_LABEL, userLocation.label)
                .putExtra(EXTRA_TEMPLATE_LABEL, userLocation.templateLabel);
    }

    /** Copies the chosen label onto the location at the returned position. */
    public static void applyResult(Intent data, List<UserLocation> userLocations) {
        // The position travels unchanged from newIntent through save, so the list must still hold
        // the same entries at the same indexes as when the screen was opened.
        UserLocation userLocation = userLocations.get(data.getIntExtra(EXTRA_POSITION, -1));
        // A null label here means the field was left blank, because save sends null for empty or
        // all-space input.
        userLocation.label = data.getStringExtra(EXTRA_LABEL);
        userLocation.templateLabel = data.getStringExtra(EXTRA_TEMPLATE_LABEL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_location);
        setTitle(R.string.label_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.user_location_name)).setText(intent.getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.user_location_subtitle)).setText(intent.getStringExtra(EXTRA_SUBTITLE));
        labelInput = findViewById(R.id.label_input);
        labelInput.setText(intent.getStringExtra(EXTRA_LABEL));
        templateGroup = findViewById(R.id.template_group);

        String templateLabel = intent.getStringExtra(EXTRA_TEMPLATE_LABEL);
        // NONE is added first and checked by addTemplateButton, so it is the default when no
        // stored key matches a template.
        addTemplateButton(NONE, getString(R.string.label_none), templateLabel);
        for (LabelProvider.Label label : newLabelProvider(getResources()).getLabels()) {
            addTemplateButton(label.key, label.text, templateLabel);
        }
        // A template replaces the typed label, which the list would otherwise show instead.
        templateGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // The tag holds the template key set in addTemplateButton, and choosing NONE leaves
            // the typed text as it is.
            if (!NONE.equals(group.findViewById(checkedId).getTag())) {
                labelInput.setText("");
            }
        });
        findViewById(R.id.save_button).setOnClickListener(v -> save());
    }

    private void addTemplateButton(String key, String text, String selectedKey) {
        RadioButton button = new RadioButton(this);
        // A generated id is needed because RadioGroup.check and getCheckedRadioButtonId work only
        // by view id.
        button.setId(View.generateViewId());
        button.setTag(key);
        button.setText(text);
        templateGroup.addView(button);
        // Example: with stored key k, NONE is checked first, then the button for k is checked and
        // the group unchecks NONE, since it keeps only one checked.
        if (key.equals(NONE) || key.equals(selectedKey)) {
            templateGroup.check(button.getId());
        }
    }

    private void save() {
        // Trimmed, so input of only spaces goes back as null, the same as an empty field.
        String label = labelInput.getText().toString().trim();
        // NONE is checked at creation and the user can only move the check, not clear it, so a
        // checked button exists and its tag is the key.
        Object templateKey = templateGroup.findViewById(templateGroup.getCheckedRadioButtonId()).getTag();
        // The position is copied from the launching Intent so applyResult can find the same entry
        // again.
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, -1))
                .putExtra(EXTRA_LABEL, TextUtils.isEmpty(label) ? null : label)
                .putExtra(EXTRA_TEMPLATE_LABEL, (String) templateKey));
        finish();
    }
}
