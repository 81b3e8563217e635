/*
 * Stand-in for the host program's module registry: the host program is not in this repository.
 * A module is installed when a provider with its id is registered for java.util.ServiceLoader.
 */
package com.pritelor.taxengine.core.modules;

import java.util.Optional;
import java.util.ServiceLoader;

public final class ModuleManager {
    public boolean isInstalled(String moduleId) { return find(moduleId).isPresent(); }

    /** A new provider instance for the id, or empty when none is registered. */
    public static Optional<PritelorModuleProvider> find(String moduleId) {
        return ServiceLoader.load(PritelorModuleProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(provider -> provider.moduleId().equals(moduleId))
                .findFirst();
    }
}
