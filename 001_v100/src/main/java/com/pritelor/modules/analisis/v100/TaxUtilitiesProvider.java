/*
 * Builds the tax-utilities hub: createView makes one BorderPane whose center first shows a
 * scrollable catalog of cards, each tied to a license code. A card's Abrir runs an open method
 * that checks the license at click time. If the license is active, it puts a new sub-pane in the
 * center and a navigation bar on top; the bar's back button rebuilds the catalog. contentPane and
 * stage are set only in createView, so createView must run before any card, back or alert action.
 * onOpen refreshes licenses and the company lists of open panes, and dispose drops every reference
 * and closes the runtime.
 */
package com.pritelor.modules.analisis.v100;

import com.pritelor.taxengine.core.license.ModuleLicenseService;
import com.pritelor.taxengine.core.modules.ModuleManager;
import com.pritelor.taxengine.core.modules.ModuleRuntime;
import com.pritelor.taxengine.core.modules.PritelorModuleProvider;
import com.pritelor.taxengine.core.modules.TaxUtilitiesCatalog;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Módulo contenedor Utilitarios Tributarios.
 * Actúa como punto de entrada para distintos subproductos tributarios.
 */
public final class TaxUtilitiesProvider implements PritelorModuleProvider {

    public static final String MODULE_ID = "PRITELOR-UTILITARIOS-TRIBUTARIOS";
    public static final String VERSION = "1.0.9";
    public static final String LICENSE = "UTIL_TRIBUTARIOS";

    /**
     * moduleRuntime is built from this same licenseService instance, so both see one license
     * state.
     */
    private final ModuleLicenseService licenseService = new ModuleLicenseService();
    private final ModuleManager moduleManager = new ModuleManager();
    private final ModuleRuntime moduleRuntime = new ModuleRuntime(licenseService);
    /**
     * The single container that every open and back action rewrites; it is null before createView
     * and after dispose.
     */
    private BorderPane contentPane;
    /**
     * The pane fields hold only the pane opened most recently; the back button nulls them all, so
     * onOpen refreshes only a pane still on screen.
     */
    private TaxFormsPane analysisPane;
    private RdepManualView annexesPane;
    private XmlRecoveryPane xmlRecoveryPane;
    private RetentionCalculatorPane retentionPane;
    private UndistributedProfitsPane profitsPane;
    /**
     * Owner window passed to every sub-pane and used as the owner of alerts; it may be null until
     * createView runs.
     */
    private Stage stage;

    public String moduleId() {
        return MODULE_ID;
    }

    public String name() {
        return "Utilitarios Tributarios";
    }

    @Override
    public String version() {
        return VERSION;
    }

    public String licenseCode() {
        return LICENSE;
    }

    @Override
    public Node createView(Stage ownerStage) {
        // Each call builds a fresh BorderPane and catalog, so any earlier view and its open
        // sub-pane are left behind.
        this.stage = ownerStage;
        contentPane = new BorderPane();
        contentPane.setCenter(buildCatalogView());
        return contentPane;
    }

    @Override
    public void onOpen() {
        // Refreshing changes the result of later isEnabled checks only; license text already drawn
        // on catalog cards stays as built until the catalog is rebuilt.
        licenseService.refresh();
        // Null checks are needed because these panes exist only after their card was opened and
        // before back or dispose cleared them.
        if (analysisPane != null) {
            analysisPane.refreshCompanies();
        }
        if (annexesPane != null) {
            annexesPane.refreshCompanies();
        }
    }

    /**
     * After this the provider keeps no view; createView must run again before the view is used.
     */
    public void dispose() {
        analysisPane = null;
        annexesPane = null;
        xmlRecoveryPane = null;
        retentionPane = null;
        profitsPane = null;
        contentPane = null;
        stage = null;
        moduleRuntime.close();
    }

    /**
     * License state is read while the cards are built, so the status lines reflect the moment of
     * this call.
     */
    private Node buildCatalogView() {
        VBox root = new VBox(18);
        root.setPadding(new Insets(28));

        Label title = new Label("UTILITARIOS TRIBUTARIOS");
        title.getStyleClass().add("page-title");

        Label subtitle = new Label("Herramientas tributarias modulares. Los complementos pueden contratarse e instalarse de forma independiente.");
        subtitle.setWrapText(true);
        subtitle.getStyleClass().add("page-subtitle");

        FlowPane cards = new FlowPane(14, 14);
        // Each card's license code must match the code its open method checks: XML recovery shares
        // the annexes code, and the retention and profits calculators share the 103/104 code. If
        // the two differ, the card would show one status and gate on another.
        cards.getChildren().addAll(
            createModuleCard(
                "Análisis 103 y 104",
                "SUBMÓDULO BASE · v1.0.9",
                "Importe y analice declaraciones 103/104 con vistas mensuales y exportación.",
                "ANALISIS_103_104",
                this::openAnalysis103104),
            createModuleCard(
                "Otros anexos",
                "SUBMÓDULO BASE · v1.1.0",
                "Incluye RDEP, REBEFICS y Declaración Patrimonial (DPT), con borradores manuales de trabajo.",
                "UTIL_TRIB_OTROS_ANEXOS",
                this::openAnnexes),
            createModuleCard(
                "Recuperación XML SRI",
                "SUBMÓDULO EXPERIMENTAL · SOAP V1",
                "Recuperación manual de XML por clave de acceso. Seleccione mes actual o cualquiera de los tres anteriores. Importación TXT/Excel y registro CSV.",
                "UTIL_TRIB_OTROS_ANEXOS",
                this::openXmlRecovery),
            createModuleCard(
                "Calculadora de retenciones",
                "GUÍA EXCEL 2026",
                "Hasta dos conceptos; selección de comprador y proveedor, catálogos de la hoja Excel, tarifas sugeridas editables y exportación CSV.",
                "ANALISIS_103_104",
                this::openRetentionCalculator),
            createModuleCard(
                "Utilidades no distribuidas",
                "PERÍODO 2026",
                "Cálculo individual basado en la matriz compartida; permite exportar CSV y revisar la tarifa por tramo. No genera declaraciones.",
                "ANALISIS_103_104",
                this::openUndistributedProfits));

        root.getChildren().addAll(title, subtitle, cards);
        return wrapInScrollPane(root);
    }

    /**
     * Every open method follows the same order: a license check first, then a new pane, so no
     * state carries over from an earlier visit.
     */
    private void openAnalysis103104() {
        if (!licenseService.isEnabled("ANALISIS_103_104")) {
            showNotLicensed("Análisis 103 y 104", "ANALISIS_103_104");
            return;
        }

        // A new instance replaces any previous analysis pane, discarding whatever it held.
        analysisPane = new TaxFormsPane(stage);
        contentPane.setCenter(analysisPane);
        contentPane.setTop(createNavigationBar("Análisis 103 y 104 · v1.0.9"));
    }

    private void openAnnexes() {
        if (!licenseService.isEnabled("UTIL_TRIB_OTROS_ANEXOS")) {
            showNotLicensed("Otros anexos", "UTIL_TRIB_OTROS_ANEXOS");
            return;
        }
        annexesPane = new RdepManualView(stage);
        contentPane.setTop(createNavigationBar("Otros anexos · Anexos · v1.1.0"));
        contentPane.setCenter(annexesPane);
    }

    private void openXmlRecovery() {
        if (!licenseService.isEnabled("UTIL_TRIB_OTROS_ANEXOS")) {
            showNotLicensed("Recuperación XML SRI", "UTIL_TRIB_OTROS_ANEXOS");
            return;
        }
        xmlRecoveryPane = new XmlRecoveryPane(stage);
        contentPane.setTop(createNavigationBar("Recuperación XML SRI · SOAP V1"));
        contentPane.setCenter(xmlRecoveryPane);
    }

    private void openRetentionCalculator() {
        if (!licenseService.isEnabled("ANALISIS_103_104")) {
            showNotLicensed("Calculadora de retenciones", "ANALISIS_103_104");
            return;
        }
        retentionPane = new RetentionCalculatorPane(stage);
        contentPane.setTop(createNavigationBar("Calculadora de retenciones · GUÍA 2026"));
        contentPane.setCenter(retentionPane);
    }

    private void openUndistributedProfits() {
        if (!licenseService.isEnabled("ANALISIS_103_104")) {
            showNotLicensed("Utilidades no distribuidas", "ANALISIS_103_104");
            return;
        }
        profitsPane = new UndistributedProfitsPane(stage);
        contentPane.setTop(createNavigationBar("Calculadora de utilidades no distribuidas · 2026"));
        contentPane.setCenter(profitsPane);
    }

    private Node createItemCard(TaxUtilitiesCatalog.Item taxItem) {
        String moduleId = TaxUtilitiesCatalog.moduleId(taxItem.code());
        String licenseCode = TaxUtilitiesCatalog.licenseCode(taxItem.code());
        boolean installed = moduleManager.isInstalled(moduleId);
        boolean licensed = licenseService.isEnabled(licenseCode);

        HBox card = new HBox(12);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(14));
        card.getStyleClass().add("info-panel");

        VBox text = new VBox(3);
        Label itemTitle = new Label(taxItem.name());
        itemTitle.getStyleClass().add("section-title");
        Label description = new Label(taxItem.description());
        description.setWrapText(true);
        String status = !taxItem.released()
            ? "CATÁLOGO · AÚN NO LIBERADO"
            : (!installed ? "NO INSTALADO" : (licensed ? "INSTALADO · ACTIVO" : "INSTALADO · SIN LICENCIA"));
        Label badge = new Label(status);
        badge.getStyleClass().add("muted");
        text.getChildren().addAll(itemTitle, description, badge);
        HBox.setHgrow(text, Priority.ALWAYS);

        Button button = new Button(installed && licensed ? "Abrir" : "Ver estado");
        button.getStyleClass().add("secondary-button");
        button.setOnAction(event -> {
            if (!taxItem.released()) {
                showAlert(taxItem.name(), "Complemento previsto para una versión posterior de Utilitarios Tributarios.");
                return;
            }
            if (!installed) {
                showAlert(taxItem.name(), "El complemento no está instalado en este equipo.");
                return;
            }
            if (!licensed) {
                showNotLicensed(taxItem.name(), licenseCode);
                return;
            }
            moduleRuntime.provider(moduleId).ifPresentOrElse(
                provider -> {
                    contentPane.setTop(createNavigationBar(taxItem.name() + " · v" + provider.version()));
                    contentPane.setCenter(provider.createView(stage));
                    provider.onOpen();
                },
                () -> showAlert(taxItem.name(), "No fue posible cargar el complemento instalado."));
        });
        card.getChildren().addAll(text, button);
        return card;
    }

    /**
     * Builds one catalog tile; the Abrir button is always enabled, and the license gate lives in
     * the action itself.
     */
    private Node createModuleCard(String title, String status, String description, String licenseCode, Runnable action) {
        VBox card = new VBox(9);
        card.setPadding(new Insets(18));
        card.setPrefWidth(390);
        card.setMinHeight(205);
        card.getStyleClass().add("module-card");

        Label badge = new Label(status);
        badge.getStyleClass().add("eyebrow");
        Label cardTitle = new Label(title);
        cardTitle.setWrapText(true);
        cardTitle.setMinHeight(Region.USE_PREF_SIZE);
        cardTitle.getStyleClass().add("card-title");
        Label text = new Label(description);
        text.setWrapText(true);
        text.setMaxWidth(350);
        text.setMinHeight(Region.USE_PREF_SIZE);
        // Example: an active code shows "✓ ACTIVO · caducidad:" plus the expiration text; an
        // inactive one shows the lock and moduleStatus instead.
        boolean active = licenseService.isEnabled(licenseCode);
        // The expiration text is fetched even when inactive, but only the active branch shows it.
        String expiration = licenseService.moduleExpirationDateText(licenseCode);
        String licenseText = active
            ? "✓ ACTIVO · caducidad: " + expiration
            : "🔒 " + licenseService.moduleStatus(licenseCode);
        // Only an inactive annexes license gets this suffix, listing the sub-products that the one
        // code unlocks.
        if (!active && "UTIL_TRIB_OTROS_ANEXOS".equals(licenseCode)) {
            licenseText += " · REBEFICS · RDEP · Declaración Patrimonial · Recuperación XML SRI";
        }
        Label license = new Label(licenseText);
        license.setWrapText(true);
        license.setMaxWidth(350);
        license.setMinHeight(Region.USE_PREF_SIZE);
        license.getStyleClass().add("muted");

        Button button = new Button("Abrir");
        button.getStyleClass().add("primary-button");
        button.setOnAction(e -> action.run());
        card.getChildren().addAll(badge, cardTitle, text, license, button);
        return card;
    }

    /**
     * Builds the top bar shared by all sub-panes.
     */
    private Node createNavigationBar(String title) {
        HBox bar = new HBox(10);
        bar.setPadding(new Insets(8, 12, 8, 12));
        bar.setAlignment(Pos.CENTER_LEFT);

        Button back = new Button("← Utilitarios Tributarios");
        back.getStyleClass().add("secondary-button");
        // Back nulls every pane reference so onOpen stops refreshing hidden panes, removes the
        // bar, and rebuilds the catalog so license lines are read again.
        back.setOnAction(e -> {
            analysisPane = null;
            annexesPane = null;
            xmlRecoveryPane = null;
            retentionPane = null;
            profitsPane = null;
            contentPane.setTop(null);
            contentPane.setCenter(buildCatalogView());
        });

        Label label = new Label(title);
        label.getStyleClass().add("section-title");
        bar.getChildren().addAll(back, label);
        return bar;
    }

    /**
     * fitToWidth makes the content track the viewport width, so the FlowPane wraps cards into rows
     * instead of scrolling sideways.
     */
    private ScrollPane wrapInScrollPane(Node node) {
        ScrollPane pane = new ScrollPane(node);
        pane.setFitToWidth(true);
        pane.setPannable(true);
        return pane;
    }

    /**
     * The message names the license code, so the user can tell which license the check rejected.
     */
    private void showNotLicensed(String moduleName, String licenseCode) {
        showAlert(moduleName,
            "Este submódulo está instalado dentro de Utilitarios Tributarios, pero la licencia del equipo no autoriza " +
                licenseCode + " o está fuera de vigencia.");
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        // An owner is set only when one is known; without it the alert opens unowned.
        if (stage != null) {
            alert.initOwner(stage);
        }
        alert.setHeaderText(title);
        // showAndWait blocks the handler until the user closes the alert.
        alert.showAndWait();
    }
}
