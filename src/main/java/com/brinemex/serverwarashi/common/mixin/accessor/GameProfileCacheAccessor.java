/*
 * Reads the profile cache's UUID-keyed map; values are typed Object because entries are the nested
 * GameProfileInfo type, which GameProfileInfoAccessor reads.
 */
package com.brinemex.serverwarashi.common.mixin.accessor;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.players.GameProfileCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = GameProfileCache.class, remap = false)
public interface GameProfileCacheAccessor {
    @Accessor("profilesByUUID")
    Map<UUID, Object> serverWarashi$getProfilesByUUID();
}
