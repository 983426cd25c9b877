package com.zalvovo.alertable.api.model;

import java.util.List;

/**
 * Reply of POST location/: the geocodes that contain the sent point.
 */
public class LocationResponse {
    public Data data;

    public static class Data {
        public List<String> geocodes;
    }
}
