/*
 * Builds a preferences panel from an FXML layout in which this node is both root and controller,
 * then keeps each control in step with DesktopApp.prefs. The FXML-invoked initialize first loads
 * saved values into the controls and only then attaches listeners, so loading never writes back.
 * After that, most edits go straight to DesktopApp.prefs, and where other parts of the UI must
 * react, a PrefsEvent is fired from this node. Some settings act at once: proxy fields become JVM
 * system properties, the local server is started or stopped, and date and number formatters are
 * reset. Button handlers add workspaces and script filters, pick folders, and restore, export or
 * import the key mapping table, which prefs store under one key per action.
 */
package com.evdero.sqlife.component;

import com.evdero.ai.api.ProviderInfo;
import com.evdero.common.enums.ShareDuration;
import com.evdero.sqlife.DesktopApp;
import com.evdero.sqlife.UIUtil;
import com.evdero.sqlife.control.DirectoryDialog;
import com.evdero.sqlife.control.FileDialog;
import com.evdero.sqlife.dto.ActionKey;
import com.evdero.sqlife.event.PrefsEvent;
import com.evdero.sqlife.utils.AppStoreDetector;
import com.evdero.sqlife.utils.FormatUtil;
import com.evdero.sqlife.utils.GitUtils;
import com.evdero.sqlife.utils.LocalServer;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.evdero.common.ResourceBundleHolder.bundle;
import static com.evdero.common.ResourceBundleHolder.tr;

/**
 * Meant to be created only through its no-argument constructor, which loads the layout; every
 * other method assumes the FXML fields were injected by that load.
 */
@Slf4j
public class PrefsWindow extends HBox {

    /**
     * Navigation list; each entry is a copy of a section heading's text with the heading node
     * itself kept in its user data, used to scroll scrollPane to that heading.
     */
    @FXML
    private ListView<Label> lvPrefs;

    @FXML
    private ScrollPane scrollPane;

    @FXML
    private ChoiceBox<String> cbLang;

    @FXML
    private CheckBox cbRecentFiles;

    @FXML
    private Spinner<Integer> spinRecentFilesLimit;

    @FXML
    private CheckBox cbSavePwd;

    @FXML
    private Spinner<Integer> spinSqlHistoryLimit;

    @FXML
    private CheckBox cbCheckUpdate;

    @FXML
    private Spinner<Integer> spinCheckUpdateInterval;

    @FXML
    private ChoiceBox<String> cbTheme;

    @FXML
    private CheckBox cbSubmitErrors;

    @FXML
    private CheckBox cbShowTipsOnStartup;

    @FXML
    private CheckBox cbShowTipsInStatusBar;

    @FXML
    private CheckBox cbShowComment;

    @FXML
    private CheckBox cbColumnFrequency;

    @FXML
    private ListView<String> lvWorkspaces;

    @FXML
    private ListView<String> lvScriptFilters;

    @FXML
    private TextField tfDateFormat;

    @FXML
    private ListView<String> lvDateFormat;

    @FXML
    private TextField tfTsFormat;

    @FXML
    private ListView<String> lvTsFormat;

    @FXML
    private Spinner<Integer> spinDigits;

    @FXML
    private TextField tfNumberFormat;

    @FXML
    private ListView<String> lvNumberFormat;

    @FXML
    private CheckBox cbUseLastSchema;

    @FXML
    private TextField tfDocLocation;

    /**
     * Rows are ActionKey pairs of action name and key combination; the action column shows the
     * translated action, the key column the stored combination, and double-clicking a row opens
     * the key capture dialog.
     */
    @FXML
    private TableView<ActionKey> tvKeyMapping;

    @FXML
    private TableColumn<ActionKey, String> tcAction;

    @FXML
    private TableColumn<ActionKey, String> tcKey;

    @FXML
    private ChoiceBox<String> cbFontFamily;

    @FXML
    private Spinner<Integer> spinFontSize;

    @FXML
    private ChoiceBox<String> cbFontWeight;

    @FXML
    private CheckBox cbLineNumber;

    @FXML
    private CheckBox cbLineWrap;

    @FXML
    private CheckBox cbAutoIndent;

    @FXML
    private Spinner<Integer> spinTabSize;

    @FXML
    private CheckBox cbUseSpace;

    @FXML
    private Spinner<Integer> spinRowLimit;

    @FXML
    private TextField tfCsvQuote;

    @FXML
    private TextField tfCsvDelimiter;

    @FXML
    private TextField tfShareFolder;

    @FXML
    private Spinner<Integer> spinSharePort;

    @FXML
    private ComboBox<ShareDuration> cbShareDuration;

    @FXML
    private ComboBox<String> cbShareFormat;

    @FXML
    private PasswordField tfSharePassword;

    /**
     * Shows the local endpoint URL derived from spinMcpPort; visible and taking layout space only
     * while cbMcpEnabled is checked.
     */
    @FXML
    private Label lblMcpLink;

    @FXML
    private CheckBox cbMcpEnabled;

    @FXML
    private Spinner<Integer> spinMcpPort;

    @FXML
    private CheckBox cbMcpAllowModify;

    @FXML
    private ComboBox<String> cbLlmProvider;

    @FXML
    private TextField tfLlmBaseUrl;

    @FXML
    private PasswordField tfLlmApiKey;

    /**
     * Changed either with the arrows in steps of 0.1 or by typing; typed text reaches the value
     * only through commitTemperatureSpinner on Enter or focus loss.
     */
    @FXML
    private Spinner<Double> spinLlmTemperature;

    @FXML
    private CheckBox cbAskBeforeExecutingUpdate;

    @FXML
    private CheckBox cbAskBeforeExecutingDelete;

    @FXML
    private CheckBox cbAskBeforeExecutingDdl;

    @FXML
    private CheckBox cbAskBeforeExecutingOther;

    @FXML
    private TextField tfProxyHttp;

    @FXML
    private TextField tfProxyHttps;

    @FXML
    private TextField tfProxySocks;

    /**
     * A TextArea despite its prefix; its whole text is passed unchanged to the three nonProxyHosts
     * system properties.
     */
    @FXML
    private TextArea tfNonProxyHosts;

    /**
     * Its row constraints list is indexed directly when rows are hidden in initialize, so it must
     * hold at least eight entries.
     */
    @FXML
    private GridPane gpPrefs;

    public PrefsWindow() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("prefs-window.fxml"), bundle);
        loader.setRoot(this);
        loader.setController(this);
        try {
            loader.load();
        } catch (IOException e) {
            log.error("Load FXML failed", e);
        }
    }

    /**
     * Fires from this node, so the event follows the normal JavaFX dispatch chain and ancestors of
     * this panel can handle it; every change notification in the class goes through here.
     */
    private void firePrefsEvent(EventType<PrefsEvent> eventType) {
        fireEvent(new PrefsEvent(eventType));
    }

    /**
     * Runs once from FXMLLoader.load after field injection. The order matters: controls first
     * receive their saved values, and only afterwards are change listeners attached, so filling
     * the form neither rewrites DesktopApp.prefs, nor fires PrefsEvents, nor starts the local
     * server. A setting that is absent or malformed fails here, since integer values are read with
     * Integer.parseInt and the language code goes through a string switch.
     */
    @FXML
    private void initialize() {
        lvPrefs.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Selecting an entry scrolls to the heading kept in its user data; the null check covers a
        // cleared selection.
        lvPrefs.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                Node labelNode = (Node) newValue.getUserData();
                double scrollTo = UIUtil.scrollOffset(scrollPane, labelNode);
                scrollPane.setVvalue(scrollTo);
            }
        });

        // Headings are collected on a later pulse, after the constructor has returned; CSS and
        // layout are forced first so the looked-up heading nodes have positions when
        // UIUtil.scrollOffset later measures them.
        Platform.runLater(() -> {
            applyCss();
            layout();
            Set<Node> nodes = lookupAll(".h1");
            for (Node node : nodes) {
                // A new Label is created rather than reusing the heading, because a JavaFX node
                // can have only one parent and adding the heading to the list would take it off
                // the page.
                Label label = new Label(((Label) node).getText());
                label.setUserData(node);
                lvPrefs.getItems().add(label);
            }
        });

        cbLang.setValue(toFullName(DesktopApp.prefs.getProperty("prefs.generic.lang")));
        cbRecentFiles.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.recent-files.saved")));
        // Range 0 to 30, and the stored limit must be an integer string; the binding that follows
        // disables the spinner whenever recent files are not saved.
        spinRecentFilesLimit.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 30, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.recent-files.limit"))));
        spinRecentFilesLimit.disableProperty().bind(cbRecentFiles.selectedProperty().not());
        cbSavePwd.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.save-pwd")));
        spinSqlHistoryLimit.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 90, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.sql-history-limit"))));
        cbCheckUpdate.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.check-update")));
        // The interval range starts at 1, unlike the other limits here, and the spinner is
        // disabled while update checks are off.
        spinCheckUpdateInterval.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 30, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.generic.check-update-interval"))));
        spinCheckUpdateInterval.disableProperty().bind(cbCheckUpdate.selectedProperty().not());

        // Sandboxed and MSIX builds hide grid rows 6 and 7
        String distribution = System.getProperty("bitify.distribution");
        boolean isSandboxed = AppStoreDetector.isSandboxed();
        if (isSandboxed || "msix".equals(distribution)) {
            // Row indexes come from GridPane constraints; a child with no explicit row index
            // returns null and is skipped, since unboxing null for the comparison would throw.
            // Setting managed to false as well as invisible keeps hidden children from taking
            // space, and the two row constraints are given zero preferred height.
            gpPrefs.getChildren().forEach(child -> {
                if (GridPane.getRowIndex(child) == null) {
                    return;
                }
                if (GridPane.getRowIndex(child) == 6 || GridPane.getRowIndex(child) == 7) {
                    child.setVisible(false);
                    child.setManaged(false);
                }
            });
            gpPrefs.getRowConstraints().get(6).setPrefHeight(0);
            gpPrefs.getRowConstraints().get(7).setPrefHeight(0);
        }

        // The theme defaults to Light when unset, and the tips and column frequency options
        // default to true; the other booleans come from Boolean.parseBoolean, which reads an
        // absent value as false.
        String theme = DesktopApp.prefs.getProperty("prefs.generic.theme", "Light");
        cbTheme.setValue(theme);
        cbSubmitErrors.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.generic.submit-errors")));
        cbShowTipsOnStartup.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.tips.show-on-startup", "true")));
        cbShowTipsInStatusBar.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.tips.show-in-status-bar", "true")));
        cbShowComment.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.objects.show-comments")));
        cbColumnFrequency.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.objects.column-frequency", "true")));

        // Workspaces are stored as one semicolon-joined string; blank pieces are dropped, so
        // 'a;;b;' gives the two entries a and b.
        String workspaces = DesktopApp.prefs.getProperty("prefs.scripts.workspace");
        if (workspaces != null && !workspaces.isBlank()) {
            String[] parts = workspaces.split(";");
            for (String part : parts) {
                if (!part.isBlank()) {
                    lvWorkspaces.getItems().add(part);
                }
            }
        }

        // Filters are stored comma-separated and added exactly as split, and the property must
        // exist. The context menu removes the selected filter, and the list listener attached
        // later persists that removal.
        lvScriptFilters.getItems().addAll(DesktopApp.prefs.getProperty("prefs.scripts.script-filters").split(","));
        ContextMenu contextMenu = new ContextMenu();
        MenuItem menuItem = new MenuItem(tr("Menu.deleteFilter"));
        menuItem.setOnAction(h -> lvScriptFilters.getItems().remove(lvScriptFilters.getSelectionModel().getSelectedItem()));
        contextMenu.getItems().add(menuItem);
        lvScriptFilters.setContextMenu(contextMenu);

        // Date, timestamp and number patterns are shown as stored; they are checked only when
        // edited. The fraction digits spinner allows 0 to 9.
        tfDateFormat.setText(DesktopApp.prefs.getProperty("prefs.database.date-format"));
        tfTsFormat.setText(DesktopApp.prefs.getProperty("prefs.database.timestamp-format"));
        spinDigits.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 9, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.database.timestamp-max-fraction-digits"))));
        tfNumberFormat.setText(DesktopApp.prefs.getProperty("prefs.database.number-format"));
        cbUseLastSchema.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.database.use-last-schema")));
        tfDocLocation.setText(DesktopApp.prefs.getProperty("prefs.database.doc-location"));

        // Action names are keys into the translation bundle, so the table shows translated text,
        // while ActionKey keeps the raw name that forms the pref key.
        tcAction.setCellValueFactory(f -> new ReadOnlyStringWrapper(tr(f.getValue().getAction())));
        tcKey.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue().getKey()));

        // Lower-cased once and captured by the key filter below to decide whether Control is
        // recorded separately.
        String osName = System.getProperty("os.name").toLowerCase();
        // Each row opens a capture dialog on double-click; empty filler rows below the data are
        // ignored.
        tvKeyMapping.setRowFactory(tableView -> {
            TableRow<ActionKey> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    ActionKey item = row.getItem();
                    TextInputDialog dialog = new TextInputDialog(item.getKey());
                    dialog.setTitle(tr(item.getAction()));
                    dialog.setHeaderText(null);
                    dialog.setContentText(tr("prefs.key-mapping.input-new").formatted(tr(item.getAction())));
                    // Window-modal with the preferences window as owner, so only that window is
                    // blocked while a key is captured.
                    dialog.initModality(Modality.WINDOW_MODAL);
                    dialog.initOwner(getScene().getWindow());
                    dialog.getEditor().setText(item.getKey());
                    // The editor is read-only so the user cannot type free text; only the key
                    // filter produces its content.
                    dialog.getEditor().setEditable(false);
                    // Builds the combination in a fixed order: Shortcut, Ctrl, Shift, Alt, then
                    // the key name. On macOS, Shortcut is the Command key, so a held Control is
                    // recorded separately; elsewhere Shortcut already is Control and is not
                    // repeated. For example, Command+Shift+K on macOS gives 'Shortcut+Shift+K',
                    // and Ctrl+Alt+F on Windows gives 'Shortcut+Alt+F'.
                    dialog.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
                        String code = keyEvent.getCode().getName();
                        if (code != null && !code.isBlank()) {
                            // Enter and Escape pass through unconsumed so they still confirm or
                            // cancel the dialog, which also means neither can be captured as a
                            // key.
                            if ("Enter".equals(code) || "Escape".equals(code)) {
                                return;
                            }
                            StringBuilder keyCombination = new StringBuilder();
                            if (keyEvent.isShortcutDown()) {
                                keyCombination.append("Shortcut+");
                            }
                            if (osName.contains("mac")) {
                                if (keyEvent.isControlDown()) {
                                    keyCombination.append("Ctrl+");
                                }
                            }
                            if (keyEvent.isShiftDown()) {
                                keyCombination.append("Shift+");
                            }
                            if (keyEvent.isAltDown()) {
                                keyCombination.append("Alt+");
                            }
                            keyCombination.append(code);

                            dialog.getEditor().setText(keyCombination.toString());
                            // Consuming keeps the key press from reaching the dialog's default
                            // handling.
                            keyEvent.consume();
                        }
                    });
                    // Cancelling yields an empty Optional and changes nothing, and a blank result
                    // is ignored too. Otherwise the ActionKey is changed in place, the table is
                    // refreshed so the row shows the new key, prefs.key-mapping.<action> is
                    // written, and KEY_MAPPING notifies listeners.
                    dialog.showAndWait().ifPresent(result -> {
                        if (result.isBlank()) {
                            return;
                        }
                        item.setKey(result);
                        tableView.refresh();
                        DesktopApp.prefs.setProperty("prefs.key-mapping." + item.getAction(), result);
                        firePrefsEvent(PrefsEvent.KEY_MAPPING);
                    });
                }
            });
            return row;
        });

        //Load prefs.key-mapping from config file
        InputStream inputStream = DesktopApp.class.getResourceAsStream("/config.properties");
        assert inputStream != null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("prefs.key-mapping.")) {
                    continue;
                }
                // Only lines starting with the key-mapping prefix are used. The bundled file
                // supplies the list and order of actions, but each row's key is read from
                // DesktopApp.prefs under the same name, so user changes win: for a line
                // 'prefs.key-mapping.run=F5' the action is 'run' and the key is whatever prefs
                // hold for 'prefs.key-mapping.run'.
                String[] split = line.split("=");
                String key = split[0].substring("prefs.key-mapping.".length());
                String value = DesktopApp.prefs.getProperty(split[0]);
                ActionKey actionKey = new ActionKey(key, value);
                tvKeyMapping.getItems().add(actionKey);
            }
        } catch (IOException e) {
            log.error("Failed to load key mappings from config file", e);
        }

        // Monospaced is always listed first; it is skipped in the system list so it is not added
        // twice, and only families that UIUtil.isMonospaced accepts follow it.
        cbFontFamily.getItems().add("Monospaced");
        for (String availableFontFamilyName : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
            if (availableFontFamilyName.equals("Monospaced")) {
                continue;
            }
            if (UIUtil.isMonospaced(availableFontFamilyName)) {
                cbFontFamily.getItems().add(availableFontFamilyName);
            }
        }
        cbFontFamily.setValue(DesktopApp.prefs.getProperty("prefs.editor.font-family"));
        cbLineNumber.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-number")));
        cbLineWrap.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.line-wrap")));
        cbAutoIndent.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.auto-indent")));
        // Font size ranges 0 to 48 and tab size 2 to 8; both stored values must be integers.
        spinFontSize.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 48, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.font-size"))));
        cbFontWeight.setValue(DesktopApp.prefs.getProperty("prefs.editor.font-weight"));
        spinTabSize.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2, 8, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.editor.tab-size"))));
        cbUseSpace.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.editor.use-space")));

        // Unlike the other spinners, this one keeps the value factory it already has and only
        // receives the saved value, so its range is not set here.
        spinRowLimit.getValueFactory().setValue(Integer.parseInt(DesktopApp.prefs.getProperty("prefs.data-view.row-limit")));
        tfCsvQuote.setText(DesktopApp.prefs.getProperty("prefs.data-view.csv-quote"));
        tfCsvDelimiter.setText(DesktopApp.prefs.getProperty("prefs.data-view.csv-delimiter"));

        tfShareFolder.setText(DesktopApp.prefs.getProperty("prefs.share.default-folder"));
        // Port 0 is used when no share port is saved.
        spinSharePort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.share.default-port", "0"))));
        cbShareDuration.getItems().addAll(ShareDuration.values());
        // Shows each duration through its translated label, built from the duration's i18n name.
        // The cell factory below uses the same key, so the button and the list rows show matching
        // text; fromString returns null, so text is never turned back into a duration.
        cbShareDuration.setConverter(new StringConverter<>() {
            @Override
            public String toString(ShareDuration duration) {
                if (duration == null) {
                    return "";
                }
                return tr("Share.duration.%s".formatted(duration.getI18n()));
            }

            @Override
            public ShareDuration fromString(String s) {
                return null;
            }
        });
        cbShareDuration.setCellFactory(shareDurationObjectView -> new ListCell<>() {
            @Override
            protected void updateItem(ShareDuration duration, boolean empty) {
                super.updateItem(duration, empty);
                if (empty || duration == null) {
                    setText(null);
                } else {
                    setText(tr("Share.duration.%s".formatted(duration.getI18n())));
                }
            }
        });
        // The saved text must be a ShareDuration constant name; ONCE is used when unset, and
        // valueOf throws for any other name.
        cbShareDuration.setValue(ShareDuration.valueOf(DesktopApp.prefs.getProperty("prefs.share.default-duration", "ONCE")));
        cbShareFormat.setValue(DesktopApp.prefs.getProperty("prefs.share.default-format", "HTML"));
        tfSharePassword.setText(DesktopApp.prefs.getProperty("prefs.share.default-password", ""));

        // MCP stays off, and modification stays disallowed, unless prefs say otherwise.
        cbMcpEnabled.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.enabled", "false")));
        cbMcpAllowModify.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.mcp.allow-modify", "false")));
        // The MCP port falls back to the share default port, then to 0, so with no MCP port saved
        // it starts out equal to the share port.
        spinMcpPort.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 65535, Integer.parseInt(DesktopApp.prefs.getProperty("prefs.mcp.port", DesktopApp.prefs.getProperty("prefs.share.default-port", "0")))));
        // The link text and its visibility are set from the saved state before any listener
        // exists.
        updateMcpLinkText();
        lblMcpLink.setVisible(cbMcpEnabled.isSelected());
        lblMcpLink.setManaged(cbMcpEnabled.isSelected());
        ContextMenu linkContextMenu = new ContextMenu();
        MenuItem copyLink = new MenuItem(tr("prefs.mcp.link.copy"));
        // Copy puts the link text on the system clipboard. Open, and a double-click on the label,
        // both pass it to the desktop browser; any failure there, such as missing desktop support,
        // is only logged.
        copyLink.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(lblMcpLink.getText());
            clipboard.setContent(content);
        });
        MenuItem openLink = new MenuItem(tr("prefs.mcp.link.open"));
        openLink.setOnAction(e -> {
            try {
                Desktop.getDesktop().browse(new URI(lblMcpLink.getText()));
            } catch (Exception ex) {
                log.warn("Failed to open MCP link", ex);
            }
        });
        linkContextMenu.getItems().addAll(copyLink, openLink);
        lblMcpLink.setContextMenu(linkContextMenu);
        lblMcpLink.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                try {
                    Desktop.getDesktop().browse(new URI(lblMcpLink.getText()));
                } catch (Exception ex) {
                    log.warn("Failed to open MCP link on double click", ex);
                }
            }
        });

        // Three fixed provider names are offered. The base URL shown is the saved one, or the
        // provider's default from ProviderInfo when none is saved.
        cbLlmProvider.getItems().addAll("OpenAI", "DeepSeek", "Ollama");
        String provider = DesktopApp.prefs.getProperty("prefs.llm.provider", "OpenAI");
        cbLlmProvider.setValue(provider);
        tfLlmBaseUrl.setText(DesktopApp.prefs.getProperty("prefs.llm.base-url", ProviderInfo.getDefaultBaseUrl(provider)));
        tfLlmApiKey.setText(DesktopApp.prefs.getProperty("prefs.llm.api-key", ""));
        // Range 0 to 2 in steps of 0.1; the saved text is first run through parseLlmTemperature,
        // so a bad stored value becomes a number within range.
        spinLlmTemperature.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(0d, 2d,
                parseLlmTemperature(DesktopApp.prefs.getProperty("prefs.llm.temperature", "0.7")), 0.1d));
        spinLlmTemperature.setEditable(true);

        // Confirmation before executing update, delete and DDL statements defaults to on; for
        // other statements it defaults to off.
        cbAskBeforeExecutingUpdate.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.update", "true")));
        cbAskBeforeExecutingDelete.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.delete", "true")));
        cbAskBeforeExecutingDdl.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.ddl", "true")));
        cbAskBeforeExecutingOther.setSelected(Boolean.parseBoolean(DesktopApp.prefs.getProperty("prefs.ai.ask-before-executing.other", "false")));

        // Proxy fields are only filled here; the listeners below set the matching system
        // properties when a field later changes.
        tfProxyHttp.setText(DesktopApp.prefs.getProperty("prefs.proxy.http"));
        tfProxyHttps.setText(DesktopApp.prefs.getProperty("prefs.proxy.https"));
        tfProxySocks.setText(DesktopApp.prefs.getProperty("prefs.proxy.socks"));
        tfNonProxyHosts.setText(DesktopApp.prefs.getProperty("prefs.proxy.non-proxy-hosts"));

        // From here on, listeners persist each change. The language is stored as its short code,
        // so 'Deutsch' becomes 'de'; an unknown name is stored as an empty string.
        cbLang.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.generic.lang", toAbbreviatedName(newValue)));

        // Turning recent files off fires CLEAR_RECENT_FILES before the flag is saved; turning it
        // on only saves it.
        cbRecentFiles.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                firePrefsEvent(PrefsEvent.CLEAR_RECENT_FILES);
            }
            DesktopApp.prefs.setProperty("prefs.generic.recent-files.saved", newValue.toString());
        });
        spinRecentFilesLimit.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.generic.recent-files.limit", newValue.toString()));
        cbSavePwd.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.generic.save-pwd", newValue.toString()));
        spinSqlHistoryLimit.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.generic.sql-history-limit", newValue.toString()));
        cbCheckUpdate.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.generic.check-update", newValue.toString()));
        spinCheckUpdateInterval.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.generic.check-update-interval", newValue.toString()));
        cbTheme.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.generic.theme", newValue);
            firePrefsEvent(PrefsEvent.THEME_CHANGE);
        });
        // Also copied into the sqlife.submit-errors system property of the running process.
        cbSubmitErrors.selectedProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.generic.submit-errors", newValue.toString());
            System.setProperty("sqlife.submit-errors", newValue.toString());
        });
        // Enabling also saves the current port, so prefs hold a port even if the spinner was never
        // changed, then starts the local server on it; disabling stops the server. In both cases
        // the link is refreshed and then shown or hidden.
        cbMcpEnabled.selectedProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.mcp.enabled", newValue.toString());
            updateMcpLinkText();
            lblMcpLink.setVisible(newValue);
            lblMcpLink.setManaged(newValue);
            if (newValue) {
                int port = spinMcpPort.getValue();
                DesktopApp.prefs.setProperty("prefs.mcp.port", Integer.toString(port));
                LocalServer.start(port);
            } else {
                LocalServer.stop();
            }
        });
        cbMcpAllowModify.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.mcp.allow-modify", newValue.toString()));
        spinMcpPort.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.mcp.port", newValue.toString());
            updateMcpLinkText();
            if (cbMcpEnabled.isSelected()) {
                LocalServer.stop();
                LocalServer.start(newValue);
            }
        });
        // Choosing a provider replaces the base URL with that provider's default, overwriting any
        // custom URL. Setting the text fires the base URL listener below, so the new URL is saved
        // before PROVIDER_CHANGE is fired.
        cbLlmProvider.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.llm.provider", newValue);
            String defaultBaseUrl = ProviderInfo.getDefaultBaseUrl(newValue);
            tfLlmBaseUrl.setText(defaultBaseUrl);
            firePrefsEvent(PrefsEvent.PROVIDER_CHANGE);
        });
        tfLlmBaseUrl.textProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.llm.base-url", newValue));
        tfLlmApiKey.textProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.llm.api-key", newValue));
        // Null values are skipped, since unboxing one for Double.toString would throw.
        spinLlmTemperature.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                DesktopApp.prefs.setProperty("prefs.llm.temperature", Double.toString(newValue));
            }
        });
        // Typed text is committed when focus leaves the spinner or when Enter is pressed in its
        // editor, both through commitTemperatureSpinner.
        spinLlmTemperature.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                commitTemperatureSpinner();
            }
        });
        spinLlmTemperature.getEditor().setOnAction(event -> commitTemperatureSpinner());

        cbAskBeforeExecutingUpdate.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.update", newValue.toString()));
        cbAskBeforeExecutingDelete.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.delete", newValue.toString()));
        cbAskBeforeExecutingDdl.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.ddl", newValue.toString()));
        cbAskBeforeExecutingOther.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.ai.ask-before-executing.other", newValue.toString()));

        cbShowTipsOnStartup.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.tips.show-on-startup", newValue.toString()));
        cbShowTipsInStatusBar.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.tips.show-in-status-bar", newValue.toString()));

        cbShowComment.selectedProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.objects.show-comments", newValue.toString());
            firePrefsEvent(PrefsEvent.SHOW_COMMENT);
        });
        cbColumnFrequency.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.objects.column-frequency", newValue.toString()));

        // Any change to the list, whether an add from the button or a removal, rewrites the whole
        // pref. Duplicates are dropped, keeping first positions, and the entries are joined with
        // semicolons, so ['/a', '/b', '/a'] is saved as '/a;/b'. WORKSPACE_CHANGE is fired on
        // every change.
        lvWorkspaces.getItems().addListener((ListChangeListener<String>) c -> {
            List<String> distinctWorkspaces = lvWorkspaces.getItems().stream().distinct().toList();
            DesktopApp.prefs.setProperty("prefs.scripts.workspace", String.join(";", distinctWorkspaces));
            firePrefsEvent(PrefsEvent.WORKSPACE_CHANGE);
        });
        // Script filters are saved the same way, but joined with commas and without firing an
        // event.
        lvScriptFilters.getItems().addListener((ListChangeListener<String>) c -> {
            List<String> filters = lvScriptFilters.getItems().stream().distinct().toList();
            DesktopApp.prefs.setProperty("prefs.scripts.script-filters", String.join(",", filters));
        });

        // Checked when the field loses focus. SimpleDateFormat throws for an invalid pattern; the
        // error alert then shows, nothing is saved, and the invalid text stays in the field. A
        // valid pattern is saved before FormatUtil.resetFormatters is called.
        tfDateFormat.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                try {
                    new SimpleDateFormat(tfDateFormat.getText());
                } catch (Exception e) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(tr("Prefs.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(tr("InvalidDateFormat").formatted(tfDateFormat.getText()));
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
                DesktopApp.prefs.setProperty("prefs.database.date-format", tfDateFormat.getText());
                FormatUtil.resetFormatters();
            }
        });
        // Picking a preset copies it into the field and saves it at once, without the
        // SimpleDateFormat check used for typed text.
        lvDateFormat.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            tfDateFormat.setText(newValue);
            DesktopApp.prefs.setProperty("prefs.database.date-format", newValue);
            FormatUtil.resetFormatters();
        });
        // Timestamp patterns get the same focus-loss check and save as the date pattern, with the
        // same invalid-date-format message.
        tfTsFormat.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                try {
                    new SimpleDateFormat(tfTsFormat.getText());
                } catch (Exception e) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(tr("Prefs.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(tr("InvalidDateFormat").formatted(tfTsFormat.getText()));
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
                DesktopApp.prefs.setProperty("prefs.database.timestamp-format", tfTsFormat.getText());
                FormatUtil.resetFormatters();
            }
        });
        lvTsFormat.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            tfTsFormat.setText(newValue);
            DesktopApp.prefs.setProperty("prefs.database.timestamp-format", newValue);
            FormatUtil.resetFormatters();
        });
        // The fraction digit count is saved on each change and the formatters are reset.
        spinDigits.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.database.timestamp-max-fraction-digits", newValue.toString());
            FormatUtil.resetFormatters();
        });
        // Number patterns are checked with DecimalFormat, which throws for a malformed pattern;
        // otherwise this mirrors the date field.
        tfNumberFormat.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                try {
                    new DecimalFormat(tfNumberFormat.getText());
                } catch (Exception e) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(tr("Prefs.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(tr("InvalidNumberFormat").formatted(tfNumberFormat.getText()));
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(getScene().getWindow());
                    alert.showAndWait();
                    return;
                }
                DesktopApp.prefs.setProperty("prefs.database.number-format", tfNumberFormat.getText());
                FormatUtil.resetFormatters();
            }
        });
        // Unlike the date and timestamp presets, a number preset is checked before it is copied
        // into the field and saved.
        lvNumberFormat.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            try {
                new DecimalFormat(newValue);
            } catch (Exception e) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(tr("Prefs.title"));
                alert.setHeaderText(null);
                alert.setContentText(tr("InvalidNumberFormat").formatted(newValue));
                alert.initModality(Modality.WINDOW_MODAL);
                alert.initOwner(getScene().getWindow());
                alert.showAndWait();
                return;
            }
            tfNumberFormat.setText(newValue);
            DesktopApp.prefs.setProperty("prefs.database.number-format", newValue);
            FormatUtil.resetFormatters();
        });
        cbUseLastSchema.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.database.use-last-schema", newValue.toString()));
        // The documentation location is saved on every text change, including the one made by the
        // folder button.
        tfDocLocation.textProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.database.doc-location", newValue));

        // Font family, size and weight each save their pref and then fire FONT_CHANGE.
        cbFontFamily.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.editor.font-family", newValue);
            firePrefsEvent(PrefsEvent.FONT_CHANGE);
        });
        spinFontSize.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.editor.font-size", newValue.toString());
            firePrefsEvent(PrefsEvent.FONT_CHANGE);
        });
        cbFontWeight.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.editor.font-weight", newValue);
            firePrefsEvent(PrefsEvent.FONT_CHANGE);
        });
        cbLineNumber.selectedProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.editor.line-number", newValue.toString()));
        // Line wrap, auto indent, tab size and use-space each fire their own event after saving;
        // line numbers are only saved.
        cbLineWrap.selectedProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.editor.line-wrap", newValue.toString());
            firePrefsEvent(PrefsEvent.LINE_WRAP);
        });
        cbAutoIndent.selectedProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.editor.auto-indent", newValue.toString());
            firePrefsEvent(PrefsEvent.AUTO_INDENT);
        });
        spinTabSize.valueProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.editor.tab-size", newValue.toString());
            firePrefsEvent(PrefsEvent.TAB_SIZE_CHANGE);
        });
        cbUseSpace.selectedProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.editor.use-space", newValue.toString());
            firePrefsEvent(PrefsEvent.USE_SPACE);
        });

        // Data view and sharing settings are only saved; no event is fired for them.
        spinRowLimit.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.data-view.row-limit", newValue.toString()));
        tfCsvQuote.textProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.data-view.csv-quote", newValue));
        tfCsvDelimiter.textProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.data-view.csv-delimiter", newValue));

        tfShareFolder.textProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.share.default-folder", newValue));
        spinSharePort.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.share.default-port", newValue.toString()));
        // The duration is saved by its constant name, matching the valueOf read in the setup
        // above.
        cbShareDuration.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.share.default-duration", newValue.name()));
        cbShareFormat.valueProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.share.default-format", newValue));
        tfSharePassword.textProperty().addListener((observable, oldValue, newValue) -> DesktopApp.prefs.setProperty("prefs.share.default-password", newValue));

        // The text is saved as typed. When it splits on ':' into exactly two parts it also sets
        // http.proxyHost and http.proxyPort, so 'proxy.local:8080' gives host 'proxy.local' and
        // port '8080'. Text with no colon or with several, such as an IPv6 literal, is saved but
        // leaves the system properties as they were; blank text clears both.
        tfProxyHttp.textProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.http", newValue);
            if (!newValue.isBlank()) {
                String[] split = newValue.split(":");
                if (split.length == 2) {
                    System.setProperty("http.proxyHost", split[0]);
                    System.setProperty("http.proxyPort", split[1]);
                }
            } else {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
        });
        // Same rules for HTTPS, using the https.proxyHost and https.proxyPort properties.
        tfProxyHttps.textProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.https", newValue);
            if (!newValue.isBlank()) {
                String[] split = newValue.split(":");
                if (split.length == 2) {
                    System.setProperty("https.proxyHost", split[0]);
                    System.setProperty("https.proxyPort", split[1]);
                }
            } else {
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            }
        });
        // Same rules for SOCKS, using socksProxyHost and socksProxyPort.
        tfProxySocks.textProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.socks", newValue);
            if (!newValue.isBlank()) {
                String[] split = newValue.split(":");
                if (split.length == 2) {
                    System.setProperty("socksProxyHost", split[0]);
                    System.setProperty("socksProxyPort", split[1]);
                }
            } else {
                System.clearProperty("socksProxyHost");
                System.clearProperty("socksProxyPort");
            }
        });
        // The non-proxy list is applied to all three protocols at once, and blank text clears all
        // three.
        tfNonProxyHosts.textProperty().addListener((observable, oldValue, newValue) -> {
            DesktopApp.prefs.setProperty("prefs.proxy.non-proxy-hosts", newValue);
            if (!newValue.isBlank()) {
                System.setProperty("http.nonProxyHosts", newValue);
                System.setProperty("https.nonProxyHosts", newValue);
                System.setProperty("socks.nonProxyHosts", newValue);
            } else {
                System.clearProperty("http.nonProxyHosts");
                System.clearProperty("https.nonProxyHosts");
                System.clearProperty("socks.nonProxyHosts");
            }
        });
    }

    /**
     * The URL is always built from the loopback address, the spinner's current value and the /mcp
     * path.
     */
    private void updateMcpLinkText() {
        int port = spinMcpPort.getValue();
        String url = "http://127.0.0.1:" + port + "/mcp";
        lblMcpLink.setText(url);
    }

    /**
     * Maps a display name from cbLang to the code stored in prefs; it is the inverse of toFullName
     * for the sixteen listed languages. An unrecognized name logs a warning and returns an empty
     * string.
     */
    private String toAbbreviatedName(String fullName) {
        return switch (fullName) {
            case "English" -> "en_US";
            case "Русский" -> "ru";
            case "Italiano" -> "it";
            case "日本語" -> "ja";
            case "한국어" -> "ko";
            case "Español" -> "sp";
            case "Deutsch" -> "de";
            case "Français" -> "fr";
            case "Português" -> "pt";
            case "简体中文" -> "zh-CN";
            case "繁體中文" -> "zh-TW";
            case "Монгол" -> "mn";
            case "ئۇيغۇرچە" -> "ug";
            case "བོད་ཡིག" -> "bo";
            case "اللغة العربية" -> "ar";
            case "Türkçe" -> "tr";
            default -> {
                log.warn("Unknown language: {}", fullName);
                yield "";
            }
        };
    }

    /**
     * Maps a stored code back to the name shown in cbLang, so 'zh-TW' becomes the traditional
     * Chinese name. An unknown code logs a warning and yields an empty string; a null code throws
     * NullPointerException, as any switch on a null String does.
     */
    private String toFullName(String abbreviatedName) {
        return switch (abbreviatedName) {
            case "en_US" -> "English";
            case "ru" -> "Русский";
            case "it" -> "Italiano";
            case "ja" -> "日本語";
            case "ko" -> "한국어";
            case "sp" -> "Español";
            case "de" -> "Deutsch";
            case "fr" -> "Français";
            case "pt" -> "Português";
            case "mn" -> "Монгол";
            case "zh-CN" -> "简体中文";
            case "zh-TW" -> "繁體中文";
            case "ug" -> "ئۇيغۇرچە";
            case "bo" -> "བོད་ཡིག";
            case "ar" -> "اللغة العربية";
            case "tr" -> "Türkçe";
            default -> {
                log.warn("Unknown language: {}", abbreviatedName);
                yield "";
            }
        };
    }

    /**
     * Turns saved or typed text into a temperature from 0 to 2. Unparseable text, and the 'NaN'
     * and 'Infinity' strings that Double.parseDouble accepts, give the 0.7 default; any other
     * number is clamped, so '3.5' becomes 2.0, '-1' becomes 0.0 and '1.25' stays 1.25.
     */
    private double parseLlmTemperature(String raw) {
        try {
            double value = Double.parseDouble(raw);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return 0.7d;
            }
            return Math.max(0d, Math.min(2d, value));
        } catch (NumberFormatException e) {
            return 0.7d;
        }
    }

    /**
     * Commits the editor text by hand: the text is parsed and clamped, set on the factory, and
     * also saved directly. The direct save matters when the clamped value equals the current one,
     * because no change is fired then and the value listener would not save. Returns early while
     * no factory is set.
     */
    private void commitTemperatureSpinner() {
        SpinnerValueFactory<Double> factory = spinLlmTemperature.getValueFactory();
        if (factory == null) {
            return;
        }
        String text = spinLlmTemperature.getEditor().getText();
        double parsed = parseLlmTemperature(text);
        factory.setValue(parsed);
        DesktopApp.prefs.setProperty("prefs.llm.temperature", Double.toString(parsed));
    }

    /**
     * Starts the chooser at the last workspace, or at the home folder when there is none. A
     * cancelled dialog or an already listed path adds nothing; otherwise the path is added, and
     * the list listener saves it and fires the event. Only then, if the folder has no .git entry,
     * does a prompt offer to create a Git repository there. The workspace stays added whether the
     * answer is no or initialization fails, and a failure is logged and shown.
     */
    @FXML
    private void onBtnAddWorkspaceClick(ActionEvent actionEvent) {
        DirectoryDialog directoryDialog = new DirectoryDialog();
        directoryDialog.setTitle(bundle.getString("prefs.scripts.workspace"));
        String defaultPath = lvWorkspaces.getItems().isEmpty() ? System.getProperty("user.home") : lvWorkspaces.getItems().getLast();
        directoryDialog.setInitialDirectory(new File(defaultPath));
        File result = directoryDialog.showDialog(getScene().getWindow());
        if (result == null) {
            return;
        }
        String path = result.getAbsolutePath();
        if (lvWorkspaces.getItems().contains(path)) {
            return;
        }
        lvWorkspaces.getItems().add(path);

        if (Files.exists(Path.of(path).resolve(".git"))) {
            return;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("prefs.scripts.workspace"));
        alert.setHeaderText(null);
        alert.setContentText(tr("ConfirmInitGit"));
        alert.initOwner(getScene().getWindow());
        alert.initModality(Modality.WINDOW_MODAL);
        Optional<ButtonType> buttonType = alert.showAndWait();
        if (buttonType.isEmpty() || buttonType.get() != ButtonType.OK) {
            return;
        }
        try {
            GitUtils gitUtils = new GitUtils();
            gitUtils.init(path);
        } catch (Exception ex) {
            log.error("Init git failed", ex);
            alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(tr("InitGitFailed").formatted(path));
            alert.setHeaderText(null);
            alert.setContentText(tr("InitGitFailed").formatted(path));
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        }
    }

    /**
     * Removes by selected index; with nothing selected the index is -1 and nothing happens. The
     * removal reaches prefs through the list listener.
     */
    @FXML
    private void onBtnRemoveWorkspaceClick(ActionEvent actionEvent) {
        int selectedIndex = lvWorkspaces.getSelectionModel().getSelectedIndex();
        if (selectedIndex >= 0) {
            lvWorkspaces.getItems().remove(selectedIndex);
        }
    }

    /**
     * Adds whatever text the dialog returns on OK, and cancelling adds nothing. The list listener
     * then saves the filters, so a repeated filter is dropped from the saved string but still
     * appears in the list.
     */
    @FXML
    private void onBtnNewFilterClick(ActionEvent actionEvent) {
        TextInputDialog textInputDialog = new TextInputDialog();
        textInputDialog.setTitle(tr("prefs.scripts.script-filters"));
        textInputDialog.setGraphic(null);
        textInputDialog.setHeaderText(null);
        textInputDialog.initModality(Modality.WINDOW_MODAL);
        textInputDialog.initOwner(getScene().getWindow());
        Optional<String> optional = textInputDialog.showAndWait();
        optional.ifPresent(name -> lvScriptFilters.getItems().add(name));
    }

    /**
     * Opens the chooser at the saved documentation folder, or at the home folder when that is
     * unset or empty. A chosen folder is written to the field, whose listener saves it.
     */
    @FXML
    private void onBtnDocLocationClick(ActionEvent actionEvent) {
        String docLocation = DesktopApp.prefs.getProperty("prefs.database.doc-location");
        if (docLocation == null || docLocation.isEmpty()) {
            docLocation = System.getProperty("user.home");
        }
        DirectoryDialog directoryDialog = new DirectoryDialog();
        directoryDialog.setTitle(bundle.getString("prefs.database.doc-location"));
        directoryDialog.setInitialDirectory(new File(docLocation));
        File file = directoryDialog.showDialog(getScene().getWindow());
        if (file != null) {
            tfDocLocation.setText(file.getAbsolutePath());
        }
    }

    /**
     * Same flow for the default share folder, saved through the field's listener.
     */
    @FXML
    public void onBtnShareFolderClick(ActionEvent actionEvent) {
        String shareFolder = DesktopApp.prefs.getProperty("prefs.share.default-folder");
        if (shareFolder == null || shareFolder.isEmpty()) {
            shareFolder = System.getProperty("user.home");
        }
        DirectoryDialog directoryDialog = new DirectoryDialog();
        directoryDialog.setTitle(bundle.getString("prefs.share.default-folder"));
        directoryDialog.setInitialDirectory(new File(shareFolder));
        File file = directoryDialog.showDialog(getScene().getWindow());
        if (file != null) {
            tfShareFolder.setText(file.getAbsolutePath());
        }
    }

    /**
     * After confirmation, rebuilds the table from the bundled config.properties. This time the key
     * comes from the file and is written back to prefs, so each action with a well-formed line
     * returns to its bundled key; a line that does not split on '=' into exactly two parts is
     * skipped. The table is cleared first, and KEY_MAPPING is fired once after all rows; if
     * reading fails midway, the table holds only the rows read so far and no event is fired.
     */
    @FXML
    private void onBtnKeyMapRestoreClick(ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Prefs.title"));
        alert.setHeaderText(null);
        alert.setContentText(tr("ConfirmBtnKeyMapRestore"));
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(getScene().getWindow());
        Optional<ButtonType> buttonType = alert.showAndWait();
        if (buttonType.isEmpty() || buttonType.get() != ButtonType.OK) {
            return;
        }
        InputStream inputStream = DesktopApp.class.getResourceAsStream("/config.properties");
        assert inputStream != null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            tvKeyMapping.getItems().clear();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("prefs.key-mapping.")) {
                    continue;
                }
                String[] split = line.split("=");
                if (split.length == 2) {
                    String key = split[0].substring("prefs.key-mapping.".length());
                    String value = split[1];
                    DesktopApp.prefs.setProperty("prefs.key-mapping." + key, value);

                    ActionKey actionKey = new ActionKey(key, value);
                    tvKeyMapping.getItems().add(actionKey);
                }
            }
            firePrefsEvent(PrefsEvent.KEY_MAPPING);
        } catch (IOException e) {
            log.error("Failed to load key mappings from config file", e);
        }
    }

    /**
     * Writes the table's current rows, not DesktopApp.prefs, to the chosen file, in table order: a
     * keyMappings root holding one mapping element per row, each with action and key children. A
     * cancelled dialog writes nothing. An alert reports success or failure, and a failure is also
     * logged.
     */
    @FXML
    private void onBtnKeyMapExportClick(ActionEvent actionEvent) {
        FileDialog fileDialog = new FileDialog();
        fileDialog.setTitle(tr("BtnKeyMapExport"));
        fileDialog.setInitialFileName("keymapping.xml");
        fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "*.xml"));
        File file = fileDialog.showSaveDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElement = document.createElement("keyMappings");
            document.appendChild(rootElement);
            for (ActionKey item : tvKeyMapping.getItems()) {
                Element mappingElement = document.createElement("mapping");
                rootElement.appendChild(mappingElement);
                Element actionElement = document.createElement("action");
                actionElement.setTextContent(item.getAction());
                mappingElement.appendChild(actionElement);
                Element keyElement = document.createElement("key");
                keyElement.setTextContent(item.getKey());
                mappingElement.appendChild(keyElement);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets a two-space indent width on transformers that recognise this property; INDENT
            // only switches indentation on.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(file);
            transformer.transform(source, result);
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(tr("Prefs.title"));
            alert.setHeaderText(null);
            alert.setContentText(tr("KeyMapExportSuccess").formatted(file.getAbsolutePath()));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        } catch (Exception e) {
            log.error("Failed to export key mappings", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(tr("Prefs.title"));
            alert.setHeaderText(null);
            alert.setContentText(tr("KeyMapExportFailed").formatted(e.getMessage()));
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        }
    }

    /**
     * Asks for confirmation before the file is chosen, then replaces the whole table with the
     * file's mappings. The first action and key children of each mapping are read, written to
     * prefs as prefs.key-mapping.<action> and added to the table, whether or not the bundled list
     * contains that action. Actions missing from the file keep their old pref values but vanish
     * from the table. KEY_MAPPING is fired after all rows, followed by a success alert.
     */
    @FXML
    private void onBtnKeyMapImportClick(ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(tr("Prefs.title"));
        alert.setHeaderText(null);
        alert.setContentText(tr("ConfirmBtnKeyMapImport"));
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(getScene().getWindow());
        Optional<ButtonType> buttonType = alert.showAndWait();
        if (buttonType.isEmpty() || buttonType.get() != ButtonType.OK) {
            return;
        }
        FileDialog fileDialog = new FileDialog();
        fileDialog.setTitle(tr("BtnKeyMapImport"));
        fileDialog.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML Files", "*.xml"));
        File file = fileDialog.showOpenDialog(getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Reject DOCTYPE declarations so external entities cannot be resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Parsing happens before the table is cleared, so a file that is not well-formed XML
            // leaves the table untouched and only shows the error alert.
            Document document = factory.newDocumentBuilder().parse(file);
            document.getDocumentElement().normalize();
            NodeList mappingNodes = document.getElementsByTagName("mapping");
            tvKeyMapping.getItems().clear();
            for (int i = 0; i < mappingNodes.getLength(); i++) {
                org.w3c.dom.Node node = mappingNodes.item(i);
                if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                // A mapping without an action or key child throws here, after the table was
                // cleared; rows and prefs written before it remain, and the error alert is shown.
                String action = element.getElementsByTagName("action").item(0).getTextContent();
                String key = element.getElementsByTagName("key").item(0).getTextContent();
                DesktopApp.prefs.setProperty("prefs.key-mapping." + action, key);
                ActionKey actionKey = new ActionKey(action, key);
                tvKeyMapping.getItems().add(actionKey);
            }
            firePrefsEvent(PrefsEvent.KEY_MAPPING);
            Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
            successAlert.setTitle(tr("Prefs.title"));
            successAlert.setHeaderText(null);
            successAlert.setContentText(tr("KeyMapImportSuccess").formatted(file.getAbsolutePath()));
            successAlert.initModality(Modality.WINDOW_MODAL);
            successAlert.initOwner(getScene().getWindow());
            successAlert.showAndWait();
        } catch (Exception e) {
            log.error("Failed to import key mappings", e);
            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.setTitle(tr("Prefs.title"));
            errorAlert.setHeaderText(null);
            errorAlert.setContentText(tr("KeyMapImportFailed").formatted(e.getMessage()));
            errorAlert.initModality(Modality.WINDOW_MODAL);
            errorAlert.initOwner(getScene().getWindow());
            errorAlert.showAndWait();
        }
    }

}
