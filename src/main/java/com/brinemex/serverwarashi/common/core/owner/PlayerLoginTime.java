/*
 * Derives an approximate last-login time in epoch milliseconds for a player from the server's
 * profile cache, returning 0 when it cannot.
 */
package com.brinemex.serverwarashi.common.core.owner;

import com.brinemex.serverwarashi.common.mixin.accessor.GameProfileCacheAccessor;
import com.brinemex.serverwarashi.common.mixin.accessor.GameProfileInfoAccessor;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

final class PlayerLoginTime {
    private PlayerLoginTime() {
    }

    static long fromCache(MinecraftServer server, UUID playerId) {
        // The cache's internal by-UUID map is read through a mixin accessor. A missing entry, or
        // one that does not implement the info accessor, gives 0.
        Object info = ((GameProfileCacheAccessor) server.getProfileCache()).serverWarashi$getProfilesByUUID().get(playerId);
        if (info instanceof GameProfileInfoAccessor accessor) {
            return fromExpiration(accessor.serverWarashi$getExpirationDate());
        }
        return 0L;
    }

    // Approximates the last login time as the cached profile's expiration date minus one month.
    static long fromExpiration(Date expiration) {
        if (expiration == null) {
            return 0L;
        }
        // Calendar uses the default time zone. Subtracting a month clamps the day, so a 31st
        // becomes the last day of a shorter previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expiration);
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }
}
