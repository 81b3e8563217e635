/*
 * Stand-in for the host program's module contract: the host program is not in this repository.
 * A module is found through java.util.ServiceLoader, identified by its id, gated by its licence
 * code, and asked for its view; onOpen runs after the view is shown and dispose when it closes.
 */
package com.pritelor.taxengine.core.modules;

import javafx.scene.Node;
import javafx.stage.Stage;

public interface PritelorModuleProvider {
    String moduleId();
    String name();
    String version();
    String licenseCode();
    Node createView(Stage stage);
    default void onOpen() {}
    void dispose();
}
