// Stand-in for NeoForge's LoadingModList: the mod ids present in this run, as the stand-in loader found them.
package net.neoforged.fml.loading;

import java.util.LinkedHashSet;
import java.util.Set;

public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();
    private final Set<String> modIds = new LinkedHashSet<>();

    private LoadingModList() {
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** Called by the stand-in loader for the mod it loads and for each stand-in mod it is started with. */
    public synchronized void addMod(String modId) {
        modIds.add(modId);
    }

    public synchronized void removeMod(String modId) {
        modIds.remove(modId);
    }

    /** Null when no mod with that id is present, as in NeoForge. */
    public synchronized ModFileInfo getModFileById(String modId) {
        return modIds.contains(modId) ? new ModFileInfo(modId) : null;
    }

    public record ModFileInfo(String modId) {
    }
}
