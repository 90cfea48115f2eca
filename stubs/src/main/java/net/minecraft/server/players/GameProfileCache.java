// Stand-in for Minecraft's GameProfileCache (the server's user cache): the profiles it has seen, by UUID and by
// lower-case name, each kept with an expiration date one month after it was last added. A mixin target
// (GameProfileCacheAccessor, GameProfileInfoAccessor), so the field and class names are vanilla's.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<String, GameProfileInfo> profilesByName = new ConcurrentHashMap<>();
    private final Map<UUID, GameProfileInfo> profilesByUUID = new ConcurrentHashMap<>();

    public void add(GameProfile profile) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        GameProfileInfo info = new GameProfileInfo(profile, calendar.getTime());
        profilesByName.put(profile.getName().toLowerCase(Locale.ROOT), info);
        profilesByUUID.put(profile.getId(), info);
    }

    public Optional<GameProfile> get(UUID id) {
        GameProfileInfo info = profilesByUUID.get(id);
        return info == null ? Optional.empty() : Optional.of(info.profile);
    }

    private static class GameProfileInfo {
        private final GameProfile profile;
        private final Date expirationDate;

        GameProfileInfo(GameProfile profile, Date expirationDate) {
            this.profile = profile;
            this.expirationDate = expirationDate;
        }
    }
}
