/*
 * Decides whether an FTB Chunks team ticket is credited to a player or to a named loader. A player
 * team maps to its owner's UUID. Any other team, or one with no known details, becomes a loader
 * whose id is built from the ticket's team UUID.
 */
package com.brinemex.serverwarashi.common.compat.ftb;

import java.util.UUID;

public final class FtbTeamAttribution {
    private static final String LOADER_PREFIX = "FTB Chunks / ";
    private static final String OWNER_ID_PREFIX = "ftbchunks:team:";
    private static final String SOURCE_NAME = "FTB Chunks";

    private FtbTeamAttribution() {
    }

    static Result resolve(UUID ticketTeamId, TeamView team) {
        if (team != null && team.playerTeam()) {
            return Result.player(team.ownerId());
        }
        // A missing team or a blank name falls back to the UUID text, so the label reads "FTB
        // Chunks / " followed by the UUID.
        var teamName = team == null || team.name().isBlank() ? ticketTeamId.toString() : team.name();
        return Result.loader(OWNER_ID_PREFIX + ticketTeamId, LOADER_PREFIX + teamName);
    }

    record TeamView(UUID ownerId, String name, boolean playerTeam) {
    }

    public record Result(UUID playerId, String ownerId, String ownerName, String sourceName) {
        static Result player(UUID playerId) {
            return new Result(playerId, null, null, SOURCE_NAME);
        }

        /**
         * A loader result reuses its display name as its source name, while a player result
         * carries the fixed "FTB Chunks" source name.
         */
        static Result loader(String ownerId, String name) {
            return new Result(null, ownerId, name, name);
        }

        public boolean player() {
            return playerId != null;
        }
    }
}
