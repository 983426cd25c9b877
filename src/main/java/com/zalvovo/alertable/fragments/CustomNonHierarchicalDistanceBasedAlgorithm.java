package com.zalvovo.alertable.fragments;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

/**
 * Distance-based clustering that merges only items at the same point, so every alert centre keeps
 * its own marker and alerts sharing a centre show as one marker with their count.
 */
public class CustomNonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T> {

    public CustomNonHierarchicalDistanceBasedAlgorithm() {
        setMaxDistanceBetweenClusteredItems(0);
    }
}
