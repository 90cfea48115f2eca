/*
 * Mod entry point: when the mod loader constructs it, it registers the server and client
 * configuration specs with the mod's container.
 */
package com.brinemex.serverwarashi;

import com.brinemex.serverwarashi.client.config.ClientConfig;
import com.brinemex.serverwarashi.common.config.ServerConfig;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod("serverwarashi")
public final class ServerWarashi {
    /**
     * NeoForge passes in this mod's container when it constructs the class marked with the mod
     * annotation.
     */
    public ServerWarashi(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }
}
