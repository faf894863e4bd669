// Stand-in for Fabric API's Event<T>: a list of registered callbacks reached through one invoker.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /** The callback that calls every registered listener in order. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
