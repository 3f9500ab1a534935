/*
 * Drives the Preferences pane inside a running DesktopApp. It checks that each edit reaches
 * DesktopApp.prefs at once, is stored at exit, and shows again after a restart or in a new pane.
 * Native file choosers are answered with typeNative, and dialogs with press and answer. The tests
 * also check effects beyond the prefs: proxy system properties, FormatUtil patterns, a Git
 * repository in a workspace, and the local MCP server.
 */
package com.evdero.sqlife.component;

import com.evdero.common.enums.ShareDuration;
import com.evdero.sqlife.AppTestBase;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.utils.FormatUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Date;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrefsWindowTest extends AppTestBase {

    /**
     * Reads the live prefs, so a key the user never set returns its default.
     */
    private static String pref(String key) {
        return DesktopApp.prefs.getProperty(key);
    }

    @Test
    void startShowsDefaultsAndTheUsersStoredPrefs() throws Exception {
        Spinner<Integer> history = node("spinSqlHistoryLimit");
        // A fresh start shows the defaults, because AppTestBase empties ~/.sqlife first.
        assertEquals(30, history.getValue());
        assertEquals("English", this.<ChoiceBox<String>>node("cbLang").getValue());
        // Fifteen steps raise 30 to 45, which is the value checked in the stored file.
        interact(() -> history.increment(15));

        // Stops the program, which runs DesktopApp.stop and writes prefs.properties.
        FxToolkit.cleanupApplication(app);
        Path stored = SQLIFE.resolve("prefs.properties");
        assertTrue(Files.readString(stored).contains("prefs.generic.sql-history-limit=45"));
        int mcpPort = freePort();
        // Appends user values by hand; enabling MCP makes the next start launch the server on a
        // port that is free right now.
        Files.writeString(stored, "prefs.data-view.row-limit=500\nprefs.mcp.enabled=true\nprefs.mcp.port=" + mcpPort + "\n",
                StandardOpenOption.APPEND);
        app = FxToolkit.setupApplication(DesktopApp.class);
        // A 200 answer to initialize shows that start read the appended keys and that the server
        // is up.
        assertEquals(200, initialize("http://127.0.0.1:" + mcpPort + "/mcp").statusCode());

        assertEquals(45, this.<Spinner<Integer>>node("spinSqlHistoryLimit").getValue());
        assertEquals(500, this.<Spinner<Integer>>node("spinRowLimit").getValue());
        assertEquals(10, this.<Spinner<Integer>>node("spinRecentFilesLimit").getValue());
    }

    @Test
    void editingStoresEachValue() {
        // Each control writes its pref as soon as it changes, with no separate save step.
        clickOn("#cbSavePwd");
        assertEquals("true", pref("prefs.generic.save-pwd"));
        Spinner<Integer> interval = node("spinCheckUpdateInterval");
        interact(() -> interval.increment());
        assertEquals("8", pref("prefs.generic.check-update-interval"));
        interact(() -> this.<ChoiceBox<String>>node("cbTheme").setValue("Dark"));
        assertEquals("Dark", pref("prefs.generic.theme"));
        interact(() -> this.<TextField>node("tfCsvDelimiter").setText(";"));
        assertEquals(";", pref("prefs.data-view.csv-delimiter"));

        TextField proxy = node("tfProxyHttp");
        // The text is split at the colon into the http.proxyHost and http.proxyPort system
        // properties.
        interact(() -> proxy.setText("proxy.local:8080"));
        assertEquals("proxy.local", System.getProperty("http.proxyHost"));
        assertEquals("8080", System.getProperty("http.proxyPort"));
        // Blank text removes both properties instead of setting them to empty values.
        interact(() -> proxy.setText(" "));
        assertEquals(null, System.getProperty("http.proxyHost"));
        assertEquals(null, System.getProperty("http.proxyPort"));
    }

    @Test
    void anInvalidDatePatternIsRefusedAndAValidOneIsUsed() throws Exception {
        TextField dateFormat = node("tfDateFormat");
        TextField tsFormat = node("tfTsFormat");
        // The pattern is typed while the field has focus; the check runs when focus leaves the
        // field.
        interact(() -> {
            dateFormat.requestFocus();
            // q is not a SimpleDateFormat pattern letter, so this pattern is refused.
            dateFormat.setText("yyyy-qq");
        });
        // runLater is used instead of interact because the error dialog holds the focus change
        // until it is answered, so interact would wait on it.
        Platform.runLater(tsFormat::requestFocus);
        assertEquals("Invalid date format: yyyy-qq", dialog().getContentText());
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("yyyy-MM-dd", pref("prefs.database.date-format"));
        // Leaving the field again shows the dialog again, because the invalid text is still in the
        // field.
        interact(dateFormat::requestFocus);
        Platform.runLater(tsFormat::requestFocus);
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("yyyy-MM-dd", pref("prefs.database.date-format"));

        interact(() -> {
            dateFormat.requestFocus();
            dateFormat.setText("dd.MM.yyyy");
            // No dialog is expected here, so the whole edit can run inside interact.
            tsFormat.requestFocus();
        });
        assertEquals("dd.MM.yyyy", pref("prefs.database.date-format"));
        // FormatUtil already formats with the new pattern.
        assertEquals("05.03.2024", FormatUtil.format(Date.valueOf("2024-03-05")));

        // The timestamp and number fields refuse an invalid pattern in the same way.
        for (String[] field : new String[][] {{"tfTsFormat", "yyyy-qq", "prefs.database.timestamp-format"},
                {"tfNumberFormat", "#.#.#", "prefs.database.number-format"}}) {
            // #.#.# has two decimal separators, which DecimalFormat refuses.
            TextField format = node(field[0]);
            String stored = pref(field[2]);
            interact(() -> {
                format.requestFocus();
                format.setText(field[1]);
            });
            // Two rounds, as with the date field. The dialog shows each time focus leaves, and
            // moving focus to the date field raises none because its text is valid.
            for (int leave = 0; leave < 2; leave++) {
                interact(format::requestFocus);
                Platform.runLater(dateFormat::requestFocus);
                answer(ButtonType.OK);
                WaitForAsyncUtils.waitForFxEvents();
            }
            assertEquals(stored, pref(field[2]));
        }
    }

    @Test
    void keyMappingIsEditedRestoredExportedAndImported() throws Exception {
        TableView<?> table = node("tvKeyMapping");
        // Clicking the section label brings the table into view before the Execute row is
        // double-clicked to open its editor.
        clickOn("Key mapping");
        doubleClickOn("Execute");
        TextField editor = (TextField) dialog().lookup(".text-field");
        // A synthetic key press with Shift and Control down; the four flags are shift, control,
        // alt and meta.
        interact(() -> KeyEvent.fireEvent(editor, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.K, true, true, false, false)));
        assertEquals("Shortcut+Shift+K", editor.getText());
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Shortcut+Shift+K", pref("prefs.key-mapping.Execute"));

        Path file = Path.of("target", "keymapping.xml").toAbsolutePath();
        Files.deleteIfExists(file);
        press("btnKeyMapExport");
        // The chooser is answered from outside the program with the target path, and the
        // confirmation then names the same file.
        typeNative("Export", file.toString());
        assertEquals("Key mapping exported to " + file, dialog().getContentText());
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(Files.readString(file).contains("<key>Shortcut+Shift+K</key>"));

        // Restore asks first, and OK brings back the default Shortcut+Enter.
        press("btnKeyMapRestore");
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Shortcut+Enter", pref("prefs.key-mapping.Execute"));

        press("btnKeyMapImport");
        // Import asks for confirmation before it opens its chooser, so the dialog is answered
        // before the path is typed.
        answer(ButtonType.OK);
        typeNative("Import", file.toString());
        assertEquals("Key mapping imported from " + file, dialog().getContentText());
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Shortcut+Shift+K", pref("prefs.key-mapping.Execute"));
        assertEquals(5, table.getItems().size());

        // Unclosed XML makes the import fail: an error dialog shows and the earlier mapping stays.
        Files.writeString(file, "<keyMappings><mapping>");
        press("btnKeyMapImport");
        answer(ButtonType.OK);
        typeNative("Import", file.toString());
        assertTrue(dialog().getContentText().startsWith("Could not import the key mapping"));
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Shortcut+Shift+K", pref("prefs.key-mapping.Execute"));
    }

    @Test
    void workspacesAndScriptFiltersAreAddedAndRemoved() throws Exception {
        Path workspace = Path.of("target", "workspace").toAbsolutePath();
        // Starts from an empty folder, so no .git is left over from an earlier run.
        deleteTree(workspace);
        Files.createDirectories(workspace);
        press("btnAddWorkspace");
        typeNative("Workspaces", workspace.toString());
        assertEquals("Create a Git repository in this workspace?", dialog().getContentText());
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        ListView<String> workspaces = node("lvWorkspaces");
        // The added folder becomes both the list's first entry and the current workspace pref.
        assertEquals(workspace.toString(), workspaces.getItems().getFirst());
        assertEquals(workspace.toString(), pref("prefs.scripts.workspace"));
        assertTrue(Files.isDirectory(workspace.resolve(".git")));

        interact(() -> workspaces.getSelectionModel().select(0));
        // Removing the selected workspace, which is also the only one, empties the list and clears
        // the current workspace pref.
        press("btnRemoveWorkspace");
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(workspaces.getItems().isEmpty());
        assertEquals("", pref("prefs.scripts.workspace"));

        ListView<String> filters = node("lvScriptFilters");
        press("btnNewFilter");
        TextField name = (TextField) dialog().lookup(".text-field");
        interact(() -> name.setText("*.pls"));
        answer(ButtonType.OK);
        WaitForAsyncUtils.waitForFxEvents();
        // Filters are stored as one comma-separated value, with the new one after the two
        // defaults.
        assertEquals("*.sql,*.txt,*.pls", pref("prefs.scripts.script-filters"));
        interact(() -> {
            filters.getSelectionModel().select("*.pls");
            // The context menu's first item removes the selected filter.
            filters.getContextMenu().getItems().getFirst().fire();
        });
        assertEquals("*.sql,*.txt", pref("prefs.scripts.script-filters"));
    }

    @Test
    void shareDefaultsShowAgainInANewPane() {
        interact(() -> {
            this.<Spinner<Integer>>node("spinSharePort").getValueFactory().setValue(8088);
            this.<ComboBox<ShareDuration>>node("cbShareDuration").setValue(ShareDuration.ONE_DAY);
            this.<ComboBox<String>>node("cbShareFormat").setValue("CSV");
            this.<TextField>node("tfSharePassword").setText("secret");
            // The choice box shows language names while the prefs store codes, so this name must
            // store mn.
            this.<ChoiceBox<String>>node("cbLang").setValue("Монгол");
        });
        assertEquals("mn", pref("prefs.generic.lang"));
        // Sets a code directly, so the new pane must map tr back to its name.
        DesktopApp.prefs.setProperty("prefs.generic.lang", "tr");
        // A new pane reads every share value from the prefs, not from the old pane's controls.
        reopenPane();
        assertEquals("Türkçe", this.<ChoiceBox<String>>node("cbLang").getValue());
        assertEquals(8088, this.<Spinner<Integer>>node("spinSharePort").getValue());
        assertEquals(ShareDuration.ONE_DAY, this.<ComboBox<ShareDuration>>node("cbShareDuration").getValue());
        assertEquals("CSV", this.<ComboBox<String>>node("cbShareFormat").getValue());
        assertEquals("secret", this.<TextField>node("tfSharePassword").getText());
    }

    /**
     * Puts a new Preferences pane in the main window in place of the first.
     */
    private void reopenPane() {
        // setAll drops the old pane from the window, so lookups by id find only the new one.
        interact(() -> DesktopApp.mainWindow.getChildren().setAll(new PrefsWindow()));
    }

    private static int freePort() throws IOException {
        // Port 0 asks the system for any free port; the socket closes again so the program can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpResponse<String> initialize(String url) throws Exception {
        // A JSON-RPC initialize call, which is the first request an MCP client sends; streamable
        // HTTP expects the client to accept both JSON and an event stream.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString("""
                        {"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-03-26",
                        "capabilities":{},"clientInfo":{"name":"test","version":"1"}}}"""))
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void mcpServerFollowsTheSwitchAndThePort() throws Exception {
        Spinner<Integer> port = node("spinMcpPort");
        Label link = node("lblMcpLink");
        int first = freePort();
        // The port is set before the switch is turned on, so the server starts on that port.
        interact(() -> port.getValueFactory().setValue(first));
        interact(() -> this.<CheckBox>node("cbMcpEnabled").setSelected(true));
        HttpResponse<String> response = initialize(link.getText());
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("serverInfo"));

        String firstUrl = link.getText();
        int second = freePort();
        // Changing the port while the server is enabled must move it: the link shows the new URL
        // and the old port refuses connections.
        interact(() -> port.getValueFactory().setValue(second));
        assertEquals("http://127.0.0.1:" + second + "/mcp", link.getText());
        assertEquals(200, initialize(link.getText()).statusCode());
        assertThrows(ConnectException.class, () -> initialize(firstUrl));

        // Turning the switch off stops the server and stores false.
        interact(() -> this.<CheckBox>node("cbMcpEnabled").setSelected(false));
        assertThrows(ConnectException.class, () -> initialize(link.getText()));
        assertEquals("false", pref("prefs.mcp.enabled"));
    }

    @Test
    void choosingAProviderPutsItsDefaultUrl() {
        // Picking a provider fills both the base URL field and the prefs with ProviderInfo's
        // default URL for that provider.
        interact(() -> this.<ComboBox<String>>node("cbLlmProvider").setValue("Ollama"));
        assertEquals("http://localhost:11434/v1", this.<TextField>node("tfLlmBaseUrl").getText());
        assertEquals("http://localhost:11434/v1", pref("prefs.llm.base-url"));
        assertEquals("Ollama", pref("prefs.llm.provider"));
    }

    @Test
    void choosingASectionScrollsToItsHeading() {
        clickOn("Key mapping");
        WaitForAsyncUtils.waitForFxEvents();
        ScrollPane scrollPane = node("scrollPane");
        // The heading is the .h1 label whose text is the section name.
        Node heading = lookup(".h1").match(n -> "Key mapping".equals(((Label) n).getText())).query();
        Bounds viewport = scrollPane.localToScene(scrollPane.getLayoutBounds());
        double top = heading.localToScene(heading.getLayoutBounds()).getMinY();
        assertTrue(scrollPane.getVvalue() > 0);
        // The heading's top must sit within 3 pixels of the viewport's top, both measured in scene
        // coordinates; a vvalue above 0 shows that the pane really scrolled.
        assertEquals(viewport.getMinY(), top, 3);
    }

    @Test
    void msixBuildsHideTheUpdateCheck() {
        // The property is read while the pane is built, so it is set before reopening and cleared
        // right after, leaving other tests unaffected.
        System.setProperty("bitify.distribution", "msix");
        reopenPane();
        System.clearProperty("bitify.distribution");
        CheckBox checkUpdate = node("cbCheckUpdate");
        assertFalse(checkUpdate.isVisible());
        assertFalse(checkUpdate.isManaged());
        assertTrue(node("cbSavePwd").isVisible());

        Parent root = checkUpdate.getScene().getRoot();
        // applyCss and layout run now so that the layoutY values read below are current.
        interact(() -> {
            root.applyCss();
            root.layout();
        });
        double submitErrors = node("cbSubmitErrors").getLayoutY();
        double tipsOnStartup = node("cbShowTipsOnStartup").getLayoutY();
        double tipsInStatusBar = node("cbShowTipsInStatusBar").getLayoutY();
        // Equal spacing among the three boxes shows that the hidden, unmanaged box leaves no gap.
        assertEquals(tipsInStatusBar - tipsOnStartup, tipsOnStartup - submitErrors);
    }
}
