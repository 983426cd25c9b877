package com.zalvovo.alertable.api.model;

import java.util.List;

/**
 * JSON body of POST device_areas/: the user's saved locations.
 */
public class DeviceAreasBody {
    public List<Item> areas;

    public static class Item {
        public String center;
        public List<String> geocodes;
        public String name;
        public List<String> polygon;
    }
}
