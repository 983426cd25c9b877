/*
 * Immutable notice holding a success flag set once at construction.
 */
package com.zalvovo.alertable.events;

public class RemotePrefsEvent {

    private final boolean success;

    public RemotePrefsEvent(boolean success) {
        this.success = success;
    }
}
