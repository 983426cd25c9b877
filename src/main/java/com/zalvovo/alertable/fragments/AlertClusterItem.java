/*
 * Map cluster item whose position is set once and never changes; title and snippet are always
 * null, so the item carries nothing but its place on the map.
 */
package com.zalvovo.alertable.fragments;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Cluster item placed at an alert's centre.
 */
public class AlertClusterItem implements ClusterItem {

    private final LatLng position;

    public AlertClusterItem(LatLng position) {
        this.position = position;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
