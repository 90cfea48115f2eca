// Stand-in for Minecraft's Player: an entity with a game profile; its tick posts NeoForge's player tick events.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.EventHooks;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    @Override
    public void tick() {
        EventHooks.firePlayerTickPre(this);
        super.tick();
        EventHooks.firePlayerTickPost(this);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /** NeoForge: whether this player is a mod's stand-in for a machine rather than a person. */
    public boolean isFakePlayer() {
        return false;
    }

    public abstract void sendSystemMessage(Component message);
}
