/*
 * Empty marker type with no fields; its class alone carries meaning.
 */
package com.zalvovo.alertable.events;

public class ConnectionChangedEvent {
}
