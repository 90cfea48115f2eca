// Stand-in for FTB Teams' TeamManager: the world's teams by id.
package dev.ftb.mods.ftbteams.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TeamManager {
    private final Map<UUID, Team> teams = new ConcurrentHashMap<>();

    public void addTeam(Team team) {
        teams.put(team.getId(), team);
    }

    public Optional<Team> getTeamByID(UUID id) {
        return Optional.ofNullable(teams.get(id));
    }
}
