/*
 * Base for intent services that gives subclasses the shared event bus and a main-looper handler,
 * so work finished on the worker thread can be handed to the main thread.
 */
package com.galvolia.whitelabel.services;

import android.app.IntentService;
import android.os.Handler;
import android.os.Looper;

import com.galvolia.whitelabel.events.BusProvider;
import com.squareup.otto.Bus;

public abstract class BaseIntentService extends IntentService {

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final Bus mBus = BusProvider.getInstance();

    public BaseIntentService(String name) {
        super(name);
    }
}
