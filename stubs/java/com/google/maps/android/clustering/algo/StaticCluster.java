// Stand-in for android-maps-utils (com.google.maps.android) StaticCluster, whose library needs the Maps SDK.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A cluster with a fixed centre; equal to another with the same centre and items. */
public class StaticCluster<T extends ClusterItem> implements Cluster<T> {
    private final LatLng center;
    private final Set<T> items = new LinkedHashSet<>();

    public StaticCluster(LatLng center) {
        this.center = center;
    }

    public boolean add(T item) {
        return items.add(item);
    }

    @Override
    public LatLng getPosition() {
        return center;
    }

    @Override
    public Collection<T> getItems() {
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StaticCluster && ((StaticCluster<?>) other).center.equals(center)
                && ((StaticCluster<?>) other).items.equals(items);
    }

    @Override
    public int hashCode() {
        return center.hashCode() + items.hashCode();
    }
}
