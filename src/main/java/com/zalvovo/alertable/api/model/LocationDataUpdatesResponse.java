package com.zalvovo.alertable.api.model;

/**
 * Items of the location-data updates list (ApiService.getLocationDataUpdates).
 */
public class LocationDataUpdatesResponse {

    public static class LocationDataUpdates {
    }
}
