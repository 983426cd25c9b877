// Stand-in for android-maps-utils (com.google.maps.android) DefaultClusterRenderer, whose library needs the Maps SDK.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws a cluster of at least the minimum size as one marker titled with its item count in the
 * manager's cluster marker collection, and smaller clusters as one marker per item.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<>();
    private int minClusterSize = 4;
    private ClusterManager.OnClusterClickListener<T> clickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(
                marker -> clickListener != null && markerToCluster.containsKey(marker)
                        && clickListener.onClusterClick(markerToCluster.get(marker)));
    }

    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clickListener = listener;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= minClusterSize;
    }

    /**
     * Titles the marker with the exact item count; the library's renderer sets no title and
     * instead draws an icon showing a bucketed count.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.title(String.valueOf(cluster.getSize()));
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    /**
     * Sets only a title, falling back to the snippet when there is no title; the library also sets
     * the snippet when both are present.
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle() != null ? item.getTitle() : item.getSnippet());
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        clusterManager.getClusterMarkerCollection().clear();
        clusterManager.getMarkerCollection().clear();
        markerToCluster.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = clusterManager.getClusterMarkerCollection().addMarker(options);
                markerToCluster.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    clusterManager.getMarkerCollection().addMarker(options);
                }
            }
        }
    }
}
