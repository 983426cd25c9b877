/*
 * Builds a key-to-label map once from two parallel string arrays and serves both lookups and the
 * ordered list from it.
 */
package com.zalvovo.alertable.utils;

import android.content.res.Resources;

import com.zalvovo.alertable.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Template labels from the string arrays location_label_keys (stored keys) and
 * location_label_texts (texts in the resources' language), matched by position.
 */
public class ResourceLabelProvider implements LabelProvider {

    private final Map<String, Label> labels = new LinkedHashMap<>();

    public ResourceLabelProvider(Resources resources) {
        String[] keys = resources.getStringArray(R.array.location_label_keys);
        String[] texts = resources.getStringArray(R.array.location_label_texts);
        // texts must be at least as long as keys; with a repeated key the later text wins, but the
        // key keeps its first position.
        for (int i = 0; i < keys.length; i++) {
            labels.put(keys[i], new Label(keys[i], texts[i]));
        }
    }

    @Override
    public Label getLabelByKey(String key) {
        return labels.get(key);
    }

    @Override
    public List<Label> getLabels() {
        // A fresh copy each call, so changing it leaves the map untouched.
        return new ArrayList<>(labels.values());
    }
}
