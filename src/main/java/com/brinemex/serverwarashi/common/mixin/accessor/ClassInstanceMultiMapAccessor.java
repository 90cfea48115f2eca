/*
 * Exposes both internal collections of a ClassInstanceMultiMap: the list of all instances and the
 * map from each class to its instances.
 */
package com.brinemex.serverwarashi.common.mixin.accessor;

import java.util.List;
import java.util.Map;

import net.minecraft.util.ClassInstanceMultiMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ClassInstanceMultiMap.class, remap = false)
public interface ClassInstanceMultiMapAccessor<T> {
    @Accessor("allInstances")
    List<T> serverwarashi$getAllInstances();

    @Accessor("byClass")
    Map<Class<?>, List<T>> serverwarashi$getByClass();
}
