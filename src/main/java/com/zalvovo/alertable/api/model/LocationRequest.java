package com.zalvovo.alertable.api.model;

/**
 * JSON body of POST location/. Empty coordinates clear the device's follow-me location.
 */
public class LocationRequest {
    public String regid;
    public String latitude;
    public String longitude;
    public boolean debug;

    public LocationRequest(String regid, String latitude, String longitude, boolean debug) {
        this.regid = regid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.debug = debug;
    }
}
