// Stand-in for Mojang authlib's GameProfile: a player's id, name and properties (skin textures).
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

public record GameProfile(UUID id, String name, PropertyMap properties) {
}
