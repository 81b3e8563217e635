/*
 * Exposes the SCVS module to the host through PritelorModuleProvider, with fixed identity strings and
 * a view built on demand. createView makes a new ScvsView on every call and keeps only the latest
 * one. dispose releases that view and clears the reference, so a second dispose does nothing.
 */
package com.pritelor.modules.scvs.v100;

import com.pritelor.taxengine.core.modules.PritelorModuleProvider;

import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * Provider del módulo SCVS.
 */
public final class ScvsProvider implements PritelorModuleProvider {

    public static final String MODULE_ID  = "PRITELOR-SCVS";
    public static final String VERSION    = "1.1.2";
    public static final String LICENSE    = "SCVS_FINANCIERO";

    private ScvsView view;

    @Override public String moduleId()    { return MODULE_ID; }
    @Override public String name()        { return "SCVS"; }
    @Override public String version()     { return VERSION; }
    @Override public String licenseCode() { return LICENSE; }

    @Override
    public Node createView(Stage ownerStage) {
        view = new ScvsView(ownerStage);
        return view.getRoot();
    }

    @Override
    public void dispose() {
        if (view != null) view.dispose();
        view = null;
    }
}
