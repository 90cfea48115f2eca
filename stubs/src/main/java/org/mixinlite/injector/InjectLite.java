// Stand-in for the org.mixinlite injector library (not served anywhere): calls the handler with the target
// method's arguments (a leading part of them, possibly none) at @At("HEAD") or before each return (@At("RETURN")).
// The handler is a private void method of the mixin, static exactly when the target is. MixinLite does the
// bytecode injection through Mixin's injector registry.
package org.mixinlite.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import org.spongepowered.asm.mixin.injection.At;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectLite {
    /** The target method selector(s), as Mixin's injectors take them. */
    String[] method();

    At at();
}
