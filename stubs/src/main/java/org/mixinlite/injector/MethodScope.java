// Stand-in for the org.mixinlite injector library (not served anywhere): the annotated enter handler (a private
// boolean method taking a leading part of the target's arguments, possibly none; static exactly when the target
// is) runs at the start of the target; the mixin method named by exit, taking that boolean, runs on every way out
// of the target: before each return and, for a thrown exception, before it is rethrown. MixinLite does the
// bytecode injection through Mixin's injector registry.
package org.mixinlite.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodScope {
    /** The target method selector(s), as Mixin's injectors take them. */
    String[] method();

    /** Name of the mixin's exit method, {@code void (boolean)}. */
    String exit();

    boolean remap() default true;
}
