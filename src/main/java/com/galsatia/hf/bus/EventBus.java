package com.galsatia.hf.bus;

import com.squareup.otto.Bus;

/**
 * The app's one Otto bus; events are posted and received on the main thread.
 */
public class EventBus {
    public static final Bus ottoBus = new Bus();

    public static Bus getOttoBus() {
        return ottoBus;
    }
}
