/*
 * Turns a chunk ticket's id and owner into an FTB team attribution, but only for tickets from the
 * FTB Chunks default controller whose owner is a UUID. Team details are looked up in FTB Teams
 * when that mod is installed; otherwise only the team UUID is passed on.
 */
package com.brinemex.serverwarashi.common.compat.ftb;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.LoadingModList;

public final class FtbChunksCompat {
    private static final ResourceLocation TICKET_CONTROLLER = FTBChunksAPI.rl("default");

    private FtbChunksCompat() {
    }

    public static Optional<FtbTeamAttribution.Result> resolve(Object ticketId, Object ticketOwner) {
        if (!TICKET_CONTROLLER.equals(ticketId) || !(ticketOwner instanceof UUID teamId)) {
            return Optional.empty();
        }
        var attribution = isFtbTeamsLoaded()
                ? FtbTeamsCompat.resolve(teamId)
                : FtbTeamAttribution.resolve(teamId, null);
        return Optional.of(attribution);
    }

    private static boolean isFtbTeamsLoaded() {
        var modList = LoadingModList.get();
        // No mod list counts as FTB Teams not installed.
        return modList != null && modList.getModFileById("ftbteams") != null;
    }
}
