// Replacement for Mojang DataFixerUpper's DynamicOps: creating and reading the values of one serialized format
// (only the operations the codecs here use).
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createMap(Map<String, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    /** The map field with this key. */
    DataResult<T> get(T input, String key);
}
