/*
 * Holds one process-wide Otto event bus that every getInstance caller shares.
 */
package com.galvolia.whitelabel.events;

import com.squareup.otto.Bus;

public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
