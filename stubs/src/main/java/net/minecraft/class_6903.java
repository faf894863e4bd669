// Stand-in for Minecraft's RegistryOps (intermediary class_6903): DynamicOps that delegate to another format's ops,
// carrying the registry lookup.
package net.minecraft;

import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * The lookup is stored but never read in this stub, unlike Minecraft's RegistryOps, which
     * answers registry and owner lookups from it.
     */
    private final class_7225.class_7874 lookup;

    private class_6903(DynamicOps<T> delegate, class_7225.class_7874 lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 lookup) {
        return new class_6903<>(delegate, lookup);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createInt(int value) {
        return delegate.createInt(value);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return delegate.createMap(entries);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<T> get(T input, String key) {
        return delegate.get(input, key);
    }

    @Override
    public String toString() {
        return "RegistryOps[" + delegate + "]";
    }
}
