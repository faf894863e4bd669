// Replacement of Mojang authlib's Property for the stand-in: one named, optionally signed profile
// property (e.g. "textures" with its base64 value and signature).
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
}
