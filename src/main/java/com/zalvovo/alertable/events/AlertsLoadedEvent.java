/*
 * Immutable notice that an alerts load ended, with a flag saying whether it succeeded.
 */
package com.zalvovo.alertable.events;

public class AlertsLoadedEvent {

    private final boolean successful;

    public AlertsLoadedEvent(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
