/*
 * Immutable event that carries one media name to subscribers of the bus.
 */
package com.galvolia.whitelabel.events;

public class MetaFetcherEvent {

    private final String mediaName;

    public MetaFetcherEvent(String mediaName) {
        this.mediaName = mediaName;
    }

    public String getMediaName() {
        return mediaName;
    }
}
