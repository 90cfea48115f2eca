// Stand-in for Minecraft's ResourceProvider: opens a resource (assets/<namespace>/<path>) by its location.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    /** Throws FileNotFoundException when there is no such resource. */
    InputStream open(ResourceLocation location) throws IOException;

    /** The resources on a class loader's classpath, as the client's resource packs hold the mods' assets. */
    static ResourceProvider fromClassLoader(ClassLoader loader) {
        return location -> {
            InputStream in = loader.getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath());
            if (in == null) {
                throw new FileNotFoundException(location.toString());
            }
            return in;
        };
    }
}
