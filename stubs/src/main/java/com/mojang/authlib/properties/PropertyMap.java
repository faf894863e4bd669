// Replacement of Mojang authlib's PropertyMap for the stand-in: a profile's properties by name, a
// Guava Multimap kept in insertion order.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

public class PropertyMap extends ForwardingMultimap<String, Property> {
    private final Multimap<String, Property> properties = LinkedHashMultimap.create();

    public PropertyMap() {
    }

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties.putAll(properties);
    }

    @Override
    protected Multimap<String, Property> delegate() {
        return properties;
    }
}
