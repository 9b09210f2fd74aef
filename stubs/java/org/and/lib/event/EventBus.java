// Stand-in for the and-lib event bus, handed on to greenrobot EventBus (onEvent/onEventMainThread methods).
package org.and.lib.event;

public class EventBus {
    private static final EventBus instance = new EventBus();

    public static EventBus getDefault() {
        return instance;
    }

    public void register(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        de.greenrobot.event.EventBus.getDefault().post(event);
    }
}
