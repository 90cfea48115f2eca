package com.brinemex.serverwarashi.common.core.owner;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.common.mixin.accessor.GameProfileCacheAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.GameProfileInfoAccessor;
import com.mojang.authlib.GameProfile;
import java.util.Date;
import java.util.UUID;
import net.minecraft.server.players.GameProfileCache;
import org.junit.jupiter.api.Test;

/**
 * The mixin launch applies the mod's accessor mixins to the host's classes, so PlayerLoginTime.fromCache can read a
 * cached profile's expiration date (PlayerLoginTime itself needs the MinecraftServer stand-in to join the build).
 */
class ProfileCacheMixinTest {
    @Test
    void cachedProfileExpirationIsReadThroughTheAccessorMixins() {
        GameProfileCache cache = new GameProfileCache();
        UUID id = UUID.randomUUID();
        cache.add(new GameProfile(id, "Alex"));

        var entries = ((GameProfileCacheAccessor) cache).serverWarashi$getProfilesByUUID();
        Date expiration = assertInstanceOf(GameProfileInfoAccessor.class, entries.get(id)).serverWarashi$getExpirationDate();
        assertTrue(expiration.after(new Date()), "a profile just added expires in the future");
        assertNull(entries.get(UUID.randomUUID()), "an unknown player has no entry, which fromCache turns into 0");
    }
}
