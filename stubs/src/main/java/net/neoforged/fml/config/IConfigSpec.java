// Stand-in for NeoForge's IConfigSpec: a spec the loader can fill from a TOML file.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Fills the spec from the file's values; missing or invalid entries take their defaults. */
    void acceptConfig(CommentedConfig config);
}
