package com.brinemex.serverwarashi.common.core.owner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinemex.serverwarashi.TestServer;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mixin launch applies the mod's accessor mixins to the host's classes, so PlayerLoginTime reads a cached
 * profile's expiration date through GameProfileCacheAccessor and GameProfileInfoAccessor.
 */
class ProfileCacheMixinTest {
    @TempDir
    Path dir;

    @Test
    void lastLoginIsReadFromTheServersProfileCacheThroughTheAccessorMixins() throws Exception {
        UUID steve = UUID.fromString("0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d");
        String world = """
                {"levels": {"minecraft:overworld": {}},
                 "players": [{"name": "Steve", "uuid": "%s", "op": 0, "online": false}]}
                """.formatted(steve);
        long before = System.currentTimeMillis();
        MinecraftServer server = TestServer.start(dir, world);
        try {
            long lastLogin = PlayerLoginTime.fromCache(server, steve);
            // The cache entry expires a month after it was written; a month before that is the login.
            assertTrue(lastLogin >= before - 1000 && lastLogin <= System.currentTimeMillis() + 1000, "login " + lastLogin);
            assertEquals(0L, PlayerLoginTime.fromCache(server, UUID.randomUUID()), "an unknown player has no login time");
        } finally {
            server.stopServer();
        }
    }
}
