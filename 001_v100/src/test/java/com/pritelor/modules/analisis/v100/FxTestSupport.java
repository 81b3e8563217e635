/*
 * Shared by the module's headless JavaFX tests: every test gets its own data folder, panes are
 * built and shown on the FX thread, and the modal dialogs they open with showAndWait are answered
 * from the test thread.
 */
package com.pritelor.modules.analisis.v100;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

abstract class FxTestSupport {
    @TempDir Path dataDir;
    static Stage stage;

    @BeforeAll
    static void startFx() throws Exception { stage = FxToolkit.registerPrimaryStage(); }

    @BeforeEach
    void useOwnDataFolder() { System.setProperty("taxengine.data.dir", dataDir.toString()); }

    static <T> T onFx(Callable<T> work) throws Exception {
        T result = WaitForAsyncUtils.asyncFx(work).get(30, TimeUnit.SECONDS);
        WaitForAsyncUtils.waitForFxEvents();
        return result;
    }

    /** Builds the pane on the FX thread and shows it as the stage's scene. */
    static <T extends Parent> T show(Callable<T> factory) throws Exception {
        return onFx(() -> { T pane = factory.call(); stage.setScene(new Scene(pane, 1200, 800)); stage.show(); pane.applyCss(); pane.layout(); return pane; });
    }

    /** Runs on the FX thread without waiting for it to return, since it may block in a dialog. */
    static void later(Runnable action) { Platform.runLater(action); WaitForAsyncUtils.waitForFxEvents(); }

    static void fire(ButtonBase button) { later(button::fire); }

    static Button button(Node root, String text) {
        return root.lookupAll(".button").stream().map(Button.class::cast).filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError("Sin botón " + text));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> List<T> all(Node root, String selector) { return root.lookupAll(selector).stream().map(node -> (T) node).toList(); }

    /** The newest dialog on screen. */
    static DialogPane dialog() {
        WaitForAsyncUtils.waitForFxEvents();
        List<Window> open = Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") != null).toList();
        if (open.isEmpty()) throw new AssertionError("No se abrió ningún diálogo");
        return (DialogPane) open.get(open.size() - 1).getScene().getRoot().lookup(".dialog-pane");
    }

    static void press(DialogPane pane, ButtonType type) { fire((Button) pane.lookupButton(type)); }

    /** Types the values into the newest dialog's text fields in order (null leaves one as it is) and presses OK. */
    static void fill(String... values) throws Exception {
        DialogPane pane = dialog();
        List<TextField> fields = all(pane, ".text-field");
        onFx(() -> { for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]); return null; });
        press(pane, ButtonType.OK);
    }

    /** Answers the newest dialog and returns its text. */
    static String answer(ButtonType type) { DialogPane pane = dialog(); String text = pane.getContentText(); press(pane, type); return text; }
}
