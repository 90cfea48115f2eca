// Stand-in for the NeoForge loader's mixin launch: a -javaagent that starts the real Mixin library with
// MixinExtras and the org.mixinlite injectors, adds the mixin configs named by every mods.toml, moves Mixin to its
// DEFAULT phase and applies the mixins to classes as the application class loader loads them. The stand-in has one
// JVM for server and client (a client also hosts an integrated server), so it reports the client side: client
// mixins apply too.
package standin.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import org.mixinlite.injector.MixinLite;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import standin.ModLoader;

public final class MixinAgent {
    static Instrumentation instrumentation;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        MixinBootstrap.init();
        IMixinTransformer transformer = StandInMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        MixinLite.init();
        ModLoader.mixinConfigs().forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        StandInMixinService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        ClassLoader appLoader = ClassLoader.getSystemClassLoader();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                if (loader != appLoader || name == null || redefined != null) {
                    return null;
                }
                String binaryName = name.replace('/', '.');
                try {
                    byte[] transformed = transformer.transformClassBytes(binaryName, binaryName, bytes);
                    return transformed == bytes ? null : transformed;
                } catch (Throwable failure) {
                    // The JVM ignores a transformer's exception and would load the class unmixed: report the
                    // failure and hand back bytes that are no class file, so defining the class fails.
                    System.err.println("Mixins failed on " + binaryName + "; the class cannot load:");
                    failure.printStackTrace();
                    return new byte[] {0};
                }
            }
        });
    }
}
