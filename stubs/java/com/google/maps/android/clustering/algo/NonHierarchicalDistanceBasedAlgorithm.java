// Stand-in for android-maps-utils (com.google.maps.android) NonHierarchicalDistanceBasedAlgorithm, whose library needs the Maps SDK.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each not yet clustered item, in insertion order, gathers the items inside a square of
 * maxDistance dp around it (Web Mercator, 256 dp world at zoom 0, whole zoom levels); an item
 * already taken stays with the nearer centre.
 */
public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final int DEFAULT_MAX_DISTANCE_AT_ZOOM = 100;

    private final Set<T> items = new LinkedHashSet<>();
    private int maxDistance = DEFAULT_MAX_DISTANCE_AT_ZOOM;

    @Override
    public boolean addItem(T item) {
        return items.add(item);
    }

    @Override
    public boolean addItems(Collection<T> newItems) {
        return items.addAll(newItems);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    /**
     * Scans every item against every candidate without any lock; the library finds neighbours
     * through a quadtree search and holds a lock on the tree while clustering.
     */
    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        double halfSpan = maxDistance / Math.pow(2, (int) zoom) / 256 / 2;
        List<T> list = new ArrayList<>(items);
        Map<T, double[]> points = new HashMap<>();
        for (T item : list) {
            points.put(item, project(item.getPosition()));
        }
        Map<T, Set<T>> clusters = new LinkedHashMap<>();
        Map<T, T> itemToCandidate = new HashMap<>();
        Map<T, Double> distanceToCluster = new HashMap<>();
        Set<T> visited = new HashSet<>();
        for (T candidate : list) {
            if (visited.contains(candidate)) continue;
            double[] c = points.get(candidate);
            Set<T> members = new LinkedHashSet<>();
            clusters.put(candidate, members);
            for (T item : list) {
                double[] p = points.get(item);
                if (Math.abs(p[0] - c[0]) > halfSpan || Math.abs(p[1] - c[1]) > halfSpan) continue;
                double distance = (p[0] - c[0]) * (p[0] - c[0]) + (p[1] - c[1]) * (p[1] - c[1]);
                Double existing = distanceToCluster.get(item);
                if (existing != null) {
                    if (existing < distance) continue;
                    clusters.get(itemToCandidate.get(item)).remove(item);
                }
                distanceToCluster.put(item, distance);
                itemToCandidate.put(item, candidate);
                members.add(item);
                visited.add(item);
            }
        }
        Set<Cluster<T>> result = new LinkedHashSet<>();
        for (Map.Entry<T, Set<T>> entry : clusters.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            StaticCluster<T> cluster = new StaticCluster<>(entry.getKey().getPosition());
            for (T item : entry.getValue()) cluster.add(item);
            result.add(cluster);
        }
        return result;
    }

    private static double[] project(LatLng latLng) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latLng.latitude))));
        return new double[]{latLng.longitude / 360 + 0.5, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }
}
