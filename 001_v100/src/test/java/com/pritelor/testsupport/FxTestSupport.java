/*
 * Shared by the modules' headless JavaFX tests: every test gets its own data folder, panes are
 * built and shown on the FX thread, and the modal dialogs they open with showAndWait are answered
 * from the test thread.
 */
package com.pritelor.testsupport;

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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

public abstract class FxTestSupport {
    @TempDir protected Path dataDir;
    protected static Stage stage;

    @BeforeAll
    public static void startFx() throws Exception { stage = FxToolkit.registerPrimaryStage(); }

    @BeforeEach
    public void useOwnDataFolder() { System.setProperty("taxengine.data.dir", dataDir.toString()); }

    protected static <T> T onFx(Callable<T> work) throws Exception {
        T result = WaitForAsyncUtils.asyncFx(work).get(30, TimeUnit.SECONDS);
        WaitForAsyncUtils.waitForFxEvents();
        return result;
    }

    /** Builds the pane on the FX thread and shows it as the stage's scene. */
    protected static <T extends Parent> T show(Callable<T> factory) throws Exception {
        return onFx(() -> { T pane = factory.call(); stage.setScene(new Scene(pane, 1200, 800)); stage.show(); pane.applyCss(); pane.layout(); return pane; });
    }

    /** Runs on the FX thread without waiting for it to return, since it may block in a dialog. */
    protected static void later(Runnable action) { Platform.runLater(action); WaitForAsyncUtils.waitForFxEvents(); }

    protected static void fire(ButtonBase button) { later(button::fire); }

    protected static Button button(Node root, String text) {
        return root.lookupAll(".button").stream().map(Button.class::cast).filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError("Sin botón " + text));
    }

    /** The text field whose prompt is exactly this one. */
    protected static TextField field(Node root, String prompt) {
        return FxTestSupport.<TextField>all(root, ".text-field").stream().filter(f -> prompt.equals(f.getPromptText())).findFirst().orElseThrow();
    }

    /** The texts of every label below root, in scene-graph order. */
    protected static List<String> texts(Node root) { return FxTestSupport.<Label>all(root, ".label").stream().map(Label::getText).toList(); }

    @SuppressWarnings("unchecked")
    protected static <T extends Node> List<T> all(Node root, String selector) { return root.lookupAll(selector).stream().map(node -> (T) node).toList(); }

    private static List<DialogPane> openDialogs() {
        WaitForAsyncUtils.waitForFxEvents();
        return Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot().lookup(".dialog-pane") != null)
                .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane")).toList();
    }

    /** The newest dialog on screen. */
    protected static DialogPane dialog() {
        List<DialogPane> open = openDialogs();
        if (open.isEmpty()) throw new AssertionError("No se abrió ningún diálogo");
        return open.get(open.size() - 1);
    }

    /** A dialog left open is an alert the test did not expect, such as an error. */
    @AfterEach
    public void noDialogLeftOpen() {
        List<String> texts = openDialogs().stream().map(DialogPane::getContentText).toList();
        openDialogs().forEach(pane -> later(() -> pane.getScene().getWindow().hide()));
        if (!texts.isEmpty()) throw new AssertionError("Diálogo sin responder: " + texts);
    }

    protected static void press(DialogPane pane, ButtonType type) { fire((Button) pane.lookupButton(type)); }

    /** Types the values into the newest dialog's text fields in order (null leaves one as it is) and presses OK. */
    protected static void fill(String... values) throws Exception {
        DialogPane pane = dialog();
        List<TextField> fields = all(pane, ".text-field");
        onFx(() -> { for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]); return null; });
        press(pane, ButtonType.OK);
    }

    /** Answers the newest dialog and returns its text. */
    protected static String answer(ButtonType type) { DialogPane pane = dialog(); String text = pane.getContentText(); press(pane, type); return text; }
}
