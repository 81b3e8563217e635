/*
 * Example host: stands in for the host program, which is not in this repository, to start one
 * module by its id. It asks ModuleRuntime for the provider, which is handed out only behind the
 * licence check; when the licence refuses, it says so, naming the licence code, and stops.
 * Otherwise the provider's view is shown in a Stage, onOpen runs, and dispose runs on close.
 */
package com.pritelor.taxengine;

import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.pritelor.taxengine.core.modules.ModuleManager;
import com.pritelor.taxengine.core.modules.ModuleRuntime;
import com.pritelor.taxengine.core.modules.PritelorModuleProvider;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public final class ExampleHost {
    public static void main(String[] args) {
        String moduleId = args.length > 0 ? args[0] : "";
        ModuleLicenseService licenseService = new ModuleLicenseService();
        ModuleRuntime runtime = new ModuleRuntime(licenseService);
        PritelorModuleProvider provider = runtime.provider(moduleId).orElse(null);
        if (provider == null) {
            System.err.println(ModuleManager.find(moduleId)
                    .map(found -> "Licencia rechazada para " + moduleId + ": " + licenseService.moduleStatus(found.licenseCode()))
                    .orElse("Módulo no instalado: " + moduleId));
            System.exit(1);
        }
        Platform.startup(() -> {
            Stage stage = new Stage();
            stage.setTitle(provider.name() + " · v" + provider.version());
            stage.setScene(new Scene((Parent) provider.createView(stage), 1280, 820));
            stage.setOnHidden(event -> { runtime.close(); Platform.exit(); });
            stage.show();
            provider.onOpen();
        });
    }
}
