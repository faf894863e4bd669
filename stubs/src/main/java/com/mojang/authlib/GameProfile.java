// Replacement of Mojang authlib's GameProfile for the stand-in: a player's id, name and properties
// (textures). It has both shapes the mod calls: authlib 6 (GameProfile(id, name), getProperties())
// and the authlib 7 record (GameProfile(id, name, properties), properties()).
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

public record GameProfile(UUID id, String name, PropertyMap properties) {
    public GameProfile(UUID id, String name) {
        this(id, name, new PropertyMap());
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PropertyMap getProperties() {
        return properties;
    }
}
