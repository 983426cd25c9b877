package com.zalvovo.alertable.adapters;

/**
 * One filter category or filter type code and whether the user keeps it on.
 */
public class FilterPreference {

    public String code;

    public boolean enabled;

    public FilterPreference(String code, boolean enabled) {
        this.code = code;
        this.enabled = enabled;
    }
}
