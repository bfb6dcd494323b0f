/*
 * Mixin accessor interface that reads and replaces field_14227 of class_3283, a set of class_3285.
 * @Mutable lets the setter assign the field even if it is final.
 */
package com.melvavo.mixin.fabric;

import java.util.Set;

import net.minecraft.class_3283;
import net.minecraft.class_3285;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3283.class)
public interface PackRepositoryAccessor {
    @Accessor("field_14227")
    Set<class_3285> melvavo$getSources();

    @Mutable
    @Accessor("field_14227")
    void melvavo$setSources(Set<class_3285> sources);
}
