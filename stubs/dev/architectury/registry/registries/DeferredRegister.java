// Stand-in for Architectury's deferred register: entries collected by name, built and registered in order.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DeferredRegister<T> {
    private final String modId;
    private final ResourceKey<? extends Registry<T>> key;
    private final List<RegistrySupplier<? extends T>> entries = new ArrayList<>();

    private DeferredRegister(String modId, ResourceKey<? extends Registry<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, ResourceKey<? extends Registry<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        RegistrySupplier<R> entry = new RegistrySupplier<>(ResourceLocation.fromNamespaceAndPath(modId, name), supplier);
        entries.add(entry);
        return entry;
    }

    /**
     * Registers every unbuilt entry into the built-in registry at once; Architectury defers this
     * to the mod loader's registration phase.
     */
    public void register() {
        Registry<T> registry = BuiltInRegistries.byKey(key);
        for (RegistrySupplier<? extends T> entry : entries) {
            if (!entry.isBuilt()) {
                registry.register(entry.getId(), entry.build());
            }
        }
    }
}
