/*
 * Stand-in for the host program's module runtime: the host program is not in this repository. It
 * hands out a registered provider only when the licence service enables its licence code, and
 * disposes every provider it handed out on close.
 */
package com.pritelor.taxengine.core.modules;

import com.pritelor.taxengine.core.license.ModuleLicenseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ModuleRuntime {
    private final ModuleLicenseService licenseService;
    private final List<PritelorModuleProvider> handedOut = new ArrayList<>();

    public ModuleRuntime(ModuleLicenseService licenseService) { this.licenseService = licenseService; }

    public Optional<PritelorModuleProvider> provider(String moduleId) {
        Optional<PritelorModuleProvider> provider = ModuleManager.find(moduleId)
                .filter(found -> licenseService.isEnabled(found.licenseCode()));
        provider.ifPresent(handedOut::add);
        return provider;
    }

    public void close() {
        handedOut.forEach(PritelorModuleProvider::dispose);
        handedOut.clear();
    }
}
