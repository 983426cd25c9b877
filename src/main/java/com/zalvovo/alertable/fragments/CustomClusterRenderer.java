package com.zalvovo.alertable.fragments;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws clusters with their count. Markers made when clusters change follow the map's rule that
 * cluster markers show only below zoom 10.
 */
public class CustomClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

    private final GoogleMap googleMap;

    public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
        this.googleMap = map;
    }

    @Override
    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
        super.onClusterRendered(cluster, marker);
        marker.setVisible(googleMap.getCameraPosition().zoom < 10);
    }
}
