// Stand-in for the NeoForge loader's mixin launch: names the stand-in's Mixin host service to the Mixin library,
// which runs every registered bootstrap before it picks a service.
package standin.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Stand-in";
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
