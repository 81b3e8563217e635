/*
 * Plugs the 103/104 analysis screen into the module host. It exposes a fixed id, version and
 * licence code, and builds a TaxFormsPane when createView is called. That pane is asked to refresh
 * its companies on each open and is dropped on dispose.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.taxengine.core.modules.PritelorModuleProvider;

import javafx.scene.Node;
import javafx.stage.Stage;

/** Provider JavaFX del modulo PRITELOR-ANALISIS-103-104. */
@Deprecated
public final class TaxAnalysisProvider implements PritelorModuleProvider {
    public static final String MODULE_ID = "PRITELOR-ANALISIS-103-104";
    public static final String VERSION = "1.0.9";
    public static final String LICENSE = "ANALISIS_103_104";

    private TaxFormsPane view;

    public String moduleId() { return MODULE_ID; }
    public String name() { return "Análisis Tributario 103/104"; }
    @Override public String version() { return VERSION; }
    public String licenseCode() { return LICENSE; }

    @Override
    public Node createView(Stage stage) {
        // Each call replaces the previously stored pane, so onOpen refreshes only the latest one.
        view = new TaxFormsPane(stage);
        return view;
    }

    @Override
    public void onOpen() { if (view != null) view.refreshCompanies(); }

    public void dispose() { view = null; }
}
