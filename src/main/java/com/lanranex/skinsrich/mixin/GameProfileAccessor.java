package com.lanranex.skinsrich.mixin;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor per al camp [properties] de GameProfile
 * Permet modificar les propietats del perfil del jugador per als skins
 */
@Mixin(targets = "com.mojang.authlib.GameProfile")
public interface GameProfileAccessor {

    @Accessor("properties")
    @Mutable
    void setProperties(PropertyMap properties);

    @Accessor("properties")
    PropertyMap getProperties();

    @Accessor("id")
    UUID getId();

    @Accessor("name")
    String getName();
}
