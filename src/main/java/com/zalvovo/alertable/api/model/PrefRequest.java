package com.zalvovo.alertable.api.model;

import java.util.List;
import java.util.Map;

/**
 * JSON body of POST pref/. Field names are the wire keys.
 */
public class PrefRequest {
    public String language;
    public int badge;
    public String regid;
    public List<Integer> geocodes;
    public int advisories;
    public Map<String, Integer> filter;
    public String priority_id;
    public int advisory_sound;
    public int background;
    public int notifications;
}
