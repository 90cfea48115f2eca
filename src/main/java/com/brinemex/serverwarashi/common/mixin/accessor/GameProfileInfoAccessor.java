/*
 * Reads the expiration date of a cached profile entry, a nested class targeted by its name string.
 */
package com.brinemex.serverwarashi.common.mixin.accessor;

import java.util.Date;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.server.players.GameProfileCache$GameProfileInfo", remap = false)
public interface GameProfileInfoAccessor {
    @Accessor("expirationDate")
    Date serverWarashi$getExpirationDate();
}
