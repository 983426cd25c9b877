/*
 * Immutable pairing of a CAP response with the alert it belongs to, so a receiver gets both
 * together; neither value is checked for null here.
 */
package com.zalvovo.alertable.events;

import com.zalvovo.alertable.api.model.AlertsResponse;
import com.zalvovo.alertable.api.model.CapResponse;

public class CapLoadedEvent {

    private final CapResponse capResponse;
    private final AlertsResponse.Alert alert;

    public CapLoadedEvent(CapResponse capResponse, AlertsResponse.Alert alert) {
        this.capResponse = capResponse;
        this.alert = alert;
    }

    public CapResponse getCapResponse() {
        return capResponse;
    }

    public AlertsResponse.Alert getAlert() {
        return alert;
    }
}
