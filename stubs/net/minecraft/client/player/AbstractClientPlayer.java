// Stand-in for Minecraft's AbstractClientPlayer: a player as the local client sees it. Without the
// mod's mixin, getSkin gives the game's default skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer {
    private static final Identifier DEFAULT_SKIN = Identifier.parse("minecraft:entity/player/wide/steve");

    private final GameProfile gameProfile;

    public AbstractClientPlayer(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public PlayerSkin getSkin() {
        // Always the wide Steve skin here, while Minecraft uses the player's info or a default
        // chosen by UUID.
        return new PlayerSkin(new ClientAsset.ResourceTexture(DEFAULT_SKIN, DEFAULT_SKIN), null, null, PlayerModelType.WIDE, true);
    }
}
