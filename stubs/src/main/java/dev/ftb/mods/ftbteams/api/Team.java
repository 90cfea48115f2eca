// Stand-in for FTB Teams' Team: id, owner, display name and whether it is a one-player team.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public final class Team {
    private final UUID id;
    private final UUID owner;
    private final String name;
    private final boolean playerTeam;

    public Team(UUID id, UUID owner, String name, boolean playerTeam) {
        this.id = id;
        this.owner = owner;
        this.name = name;
        this.playerTeam = playerTeam;
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwner() {
        return owner;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public boolean isPlayerTeam() {
        return playerTeam;
    }
}
