package com.zalvovo.alertable.utils;

import java.util.List;

/**
 * Template labels a user location can carry (Home, Work...), looked up by their stored key.
 */
public interface LabelProvider {

    /** The label stored under key, or null for an unknown key. */
    Label getLabelByKey(String key);

    /** Every template label, in display order. */
    List<Label> getLabels();

    class Label {
        public final String key;
        public final String text;

        public Label(String key, String text) {
            this.key = key;
            this.text = text;
        }
    }
}
