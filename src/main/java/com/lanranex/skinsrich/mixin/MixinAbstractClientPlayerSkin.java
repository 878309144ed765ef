/*
 * Hooks the start of AbstractClientPlayer.getSkin. When ClientSkinManager has a custom skin for
 * the player's game profile, that skin is passed through withCape with the player's UUID and
 * returned, and the vanilla lookup is skipped.
 */
package com.lanranex.skinsrich.mixin;

import com.mojang.authlib.GameProfile;
import com.lanranex.skinsrich.client.ClientSkinManager;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to override player skins at the AbstractClientPlayer level,
 * so every caller of getSkin() receives the custom skin.
 */
@Mixin(AbstractClientPlayer.class)
public class MixinAbstractClientPlayerSkin {

    private static final Logger LOGGER = LogManager.getLogger("SkinsRich");

    static {
        LOGGER.info("[SkinsRich Mixin] MixinAbstractClientPlayerSkin loaded");
    }

    @Inject(method = "getSkin",
            at = @At("HEAD"),
            cancellable = true)
    private void onGetSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        // The double cast through Object lets the mixin refer to its target instance, since the
        // compiler cannot know this class is merged into AbstractClientPlayer.
        GameProfile profile = ((AbstractClientPlayer) (Object) this).getGameProfile();
        PlayerSkin customSkin = ClientSkinManager.getCustomPlayerSkin(profile);
        // A null result means no override, so the original getSkin body runs as usual.
        if (customSkin != null) {
            cir.setReturnValue(ClientSkinManager.withCape(((AbstractClientPlayer) (Object) this).getUUID(), customSkin));
        }
    }
}
