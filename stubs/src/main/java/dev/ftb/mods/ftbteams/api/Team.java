// Stand-in for an FTB Teams team: its owner, display name and whether it is a single player's own team.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public final class Team {
    private final UUID owner;
    private final Component name;
    private final boolean playerTeam;

    public Team(UUID owner, Component name, boolean playerTeam) {
        this.owner = owner;
        this.name = name;
        this.playerTeam = playerTeam;
    }

    public UUID getOwner() {
        return owner;
    }

    public Component getName() {
        return name;
    }

    public boolean isPlayerTeam() {
        return playerTeam;
    }
}
