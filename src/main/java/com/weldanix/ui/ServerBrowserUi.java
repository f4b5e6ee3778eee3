/*
 * Runs the server browser screen. It keeps the selection, two scroll offsets and the add/edit
 * editor's drafts, draws saved servers in two lists split by scope, and turns clicks and keys into
 * Action records that the caller carries out. Layout rectangles are recomputed from width and
 * height on every call, so drawing and hit testing use the same helpers. Call begin when the
 * screen opens, setMousePosition before draw and handleWheel, and completeSave or completeRemove
 * after the caller has applied a SAVE or REMOVE.
 */
package com.weldanix.ui;

import com.weldanix.server.SavedServer;
import com.weldanix.server.ServerScope;
import com.weldanix.server.ServerSnapshot;
import com.weldanix.server.ServerStatus;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.util.List;

public final class ServerBrowserUi {

    /**
     * Vertical step between list rows. Rows are drawn 73 pixels tall, which leaves a 7 pixel gap.
     * visibleRows divides by this value to get how many rows fit.
     */
    private static final int ROW_HEIGHT = 80;

    /**
     * -1 marks that no mouse position has been reported yet. Hover highlights, tooltips and the
     * choice of wheel target all read these fields, not event coordinates.
     */
    private int mouseX = -1;

    private int mouseY = -1;

    /**
     * Selection is kept by id, not by list index, so it still points at the same server when the
     * snapshot's order or size changes. An empty string means nothing is selected.
     */
    private String selectedServerId = "";

    /**
     * Index of the first server shown in the local list. handleWheel keeps it within
     * 0..total-visible.
     */
    private int localScroll;

    private int internetScroll;

    /**
     * While true, handleClick and the key handlers act only on the editor, and handleWheel does
     * nothing.
     */
    private boolean editorOpen;

    /**
     * Empty when adding a new server. The value goes into the SAVE action and chooses the editor
     * title.
     */
    private String editingServerId = "";

    private String nameDraft = "";

    private String addressDraft = "";

    private ServerScope scopeDraft = ServerScope.INTERNET;

    /**
     * Which draft receives typed characters and Backspace. Tab or a click on a field switches it.
     */
    private EditorField editorField = EditorField.NAME;

    /**
     * Only drawEditor shows this text. It is cleared whenever the editor opens or closes and
     * whenever a row is selected.
     */
    private String errorMessage = "";

    /**
     * Scrolls both lists to the top and closes the editor. A previous selection is kept if its id
     * is still in the snapshot; otherwise the first server is selected, or nothing when the list
     * is empty.
     */
    public void begin(ServerSnapshot snapshot) {
        localScroll = 0;
        internetScroll = 0;
        editorOpen = false;
        errorMessage = "";
        if (snapshot.servers().stream().noneMatch(server -> server.id().equals(selectedServerId))) {
            selectedServerId = snapshot.servers().isEmpty() ? "" : snapshot.servers().getFirst().id();
        }
    }

    public void setMousePosition(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * null becomes "" so that drawEditor can call isBlank without a check.
     */
    public void setErrorMessage(String message) {
        errorMessage = message == null ? "" : message;
    }

    /**
     * Selects the saved server by its id, which may be new, and closes the editor. The drafts stay
     * as they are, but openEditor overwrites them before the editor is shown again.
     */
    public void completeSave(SavedServer server) {
        selectedServerId = server.id();
        editorOpen = false;
        errorMessage = "";
    }

    /**
     * Uses the same fallback as begin: if the removed server was selected, the first remaining
     * server takes its place. Scroll offsets are left unchanged.
     */
    public void completeRemove(ServerSnapshot snapshot) {
        if (snapshot.servers().stream().noneMatch(server -> server.id().equals(selectedServerId))) {
            selectedServerId = snapshot.servers().isEmpty() ? "" : snapshot.servers().getFirst().id();
        }
        errorMessage = "";
    }

    /**
     * With the editor closed, only Escape matters and it asks the caller to go back. With the
     * editor open, Escape closes it without an action, Tab switches fields, Backspace drops one
     * character from the active draft, and Enter returns the same SAVE action as the Save button.
     * Printable text arrives through handleKeyTyped.
     */
    public Action handleKeyPressed(KeyEvent event) {
        if (!editorOpen) {
            return event.getKeyCode() == KeyEvent.VK_ESCAPE ? Action.back() : Action.none();
        }
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            editorOpen = false;
            errorMessage = "";
            return Action.none();
        }
        if (event.getKeyCode() == KeyEvent.VK_TAB) {
            editorField = editorField == EditorField.NAME ? EditorField.ADDRESS : EditorField.NAME;
            return Action.none();
        }
        if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            if (editorField == EditorField.NAME && !nameDraft.isEmpty()) {
                nameDraft = nameDraft.substring(0, nameDraft.length() - 1);
            } else if (editorField == EditorField.ADDRESS && !addressDraft.isEmpty()) {
                addressDraft = addressDraft.substring(0, addressDraft.length() - 1);
            }
            return Action.none();
        }
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            return saveDraft();
        }
        return Action.none();
    }

    public void handleKeyTyped(KeyEvent event) {
        // Control characters such as Backspace, Tab, Enter and Escape are skipped here because
        // handleKeyPressed already handles them.
        if (!editorOpen || Character.isISOControl(event.getKeyChar())) {
            return;
        }
        char character = event.getKeyChar();
        // The name allows up to 40 characters of any printable kind. The address allows up to 255
        // characters and only ASCII 32..126, so a typed 'é' is accepted in the name but ignored in
        // the address.
        if (editorField == EditorField.NAME && nameDraft.length() < 40) {
            nameDraft += character;
        } else if (editorField == EditorField.ADDRESS && addressDraft.length() < 255 && character >= 32 && character < 127) {
            addressDraft += character;
        }
    }

    /**
     * With the editor open, it takes every click, and a click outside its controls neither closes
     * it nor reaches the browser. Otherwise the top buttons are checked first, then the buttons
     * that need a selection, and then the rows of both lists.
     */
    public Action handleClick(int x, int y, int width, int height, ServerSnapshot snapshot) {
        Rectangle panel = panel(width, height);
        if (editorOpen) {
            Rectangle editor = editorPanel(width, height);
            if (nameField(editor).contains(x, y)) {
                editorField = EditorField.NAME;
                return Action.none();
            }
            if (addressField(editor).contains(x, y)) {
                editorField = EditorField.ADDRESS;
                return Action.none();
            }
            if (scopeButton(editor).contains(x, y)) {
                scopeDraft = scopeDraft.next();
                return Action.none();
            }
            if (saveButton(editor).contains(x, y)) {
                return saveDraft();
            }
            // Cancel falls through to the final return, so closing the editor produces no action
            // for the caller.
            if (cancelButton(editor).contains(x, y)) {
                editorOpen = false;
                errorMessage = "";
            }
            return Action.none();
        }

        if (backButton(panel).contains(x, y)) {
            return Action.back();
        }
        if (refreshButton(panel).contains(x, y)) {
            return Action.refresh();
        }
        if (addButton(panel).contains(x, y)) {
            openEditor(null);
            return Action.none();
        }
        // Edit, Remove and Join react only under the same conditions that draw uses to enable
        // them. Join also needs the selected server to be online, so a greyed-out button never
        // produces an action.
        SavedServer selected = selectedServer(snapshot);
        if (selected != null && editButton(panel).contains(x, y)) {
            openEditor(selected);
            return Action.none();
        }
        if (selected != null && removeButton(panel).contains(x, y)) {
            return Action.remove(selected.id());
        }
        if (selected != null && snapshot.statusFor(selected).online() && joinButton(panel).contains(x, y)) {
            return Action.join(selected.id());
        }

        // The two list rectangles are side by side with a 26 pixel gap and never overlap, so at
        // most one call changes the selection. A click on empty list space leaves the selection as
        // it is.
        selectFromList(x, y, localList(panel), localServers(snapshot), localScroll);
        selectFromList(x, y, internetList(panel), internetServers(snapshot), internetScroll);
        return Action.none();
    }

    /**
     * Moves one row per wheel event whatever the size of the rotation, because only its sign is
     * used: a rotation of 3 scrolls by 1. The list is chosen from the stored mouse position. With
     * 7 servers and 4 visible rows, the offset stays within 0..3.
     */
    public void handleWheel(int rotation, int width, int height, ServerSnapshot snapshot) {
        if (editorOpen) {
            return;
        }
        Rectangle panel = panel(width, height);
        if (localList(panel).contains(mouseX, mouseY)) {
            localScroll = clampScroll(localScroll + Integer.signum(rotation),
                    localServers(snapshot).size(), visibleRows(localList(panel)));
        } else if (internetList(panel).contains(mouseX, mouseY)) {
            internetScroll = clampScroll(internetScroll + Integer.signum(rotation),
                    internetServers(snapshot).size(), visibleRows(internetList(panel)));
        }
    }

    /**
     * Painting order sets the layering: dim overlay, main panel, top buttons, both lists, bottom
     * buttons, footer, and the editor last so it covers everything with its own darker overlay.
     */
    public void draw(Graphics2D graphics, int width, int height, ServerSnapshot snapshot) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 122);
        Rectangle panel = panel(width, height);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.PURPLE);
        VoxelUiTheme.drawTitle(graphics, "Servers", panel.x + 30, panel.y + 48, VoxelUiTheme.PURPLE);
        drawButton(graphics, refreshButton(panel), "Refresh", true, VoxelUiTheme.BLUE);
        drawButton(graphics, addButton(panel), "Add Server", true, VoxelUiTheme.GREEN);
        drawButton(graphics, backButton(panel), "Back", true, VoxelUiTheme.ORANGE);

        Rectangle local = localList(panel);
        Rectangle internet = internetList(panel);
        drawServerList(graphics, local, "Local & LAN Servers", "Servers on this PC or your home network",
                localServers(snapshot), localScroll, snapshot, VoxelUiTheme.GREEN);
        drawServerList(graphics, internet, "Dedicated Voxel Servers", "Servers reached through the internet",
                internetServers(snapshot), internetScroll, snapshot, VoxelUiTheme.BLUE);

        SavedServer selected = selectedServer(snapshot);
        boolean hasSelection = selected != null;
        boolean online = hasSelection && snapshot.statusFor(selected).online();
        drawButton(graphics, editButton(panel), "Edit / Rename", hasSelection, VoxelUiTheme.GOLD);
        drawButton(graphics, removeButton(panel), "Remove", hasSelection, VoxelUiTheme.RED);
        // The Join label and its enabled state both follow the selected server's online status,
        // the same test handleClick applies.
        drawButton(graphics, joinButton(panel), online ? "Join Selected" : "Server Offline", online, VoxelUiTheme.GREEN);

        graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("Default Voxel server port: 60333", panel.x + 30, panel.y + panel.height - 18);

        if (editorOpen) {
            drawEditor(graphics, width, height);
        }
    }

    /**
     * Paints the list frame and headings, then up to visibleRows rows starting at the scroll
     * offset. An empty list gets a notice instead of rows. A scrollbar appears only when there are
     * more servers than visible rows.
     */
    private void drawServerList(
            Graphics2D graphics,
            Rectangle area,
            String title,
            String subtitle,
            List<SavedServer> servers,
            int scroll,
            ServerSnapshot snapshot,
            Color accent) {
        VoxelUiTheme.drawField(graphics, area, false, accent);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 18));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString(title, area.x + 14, area.y + 25);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 11));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString(subtitle, area.x + 14, area.y + 42);

        int visible = visibleRows(area);
        if (servers.isEmpty()) {
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 14));
            graphics.setColor(new Color(155, 165, 171));
            graphics.drawString("No servers saved in this section.", area.x + 18, area.y + 92);
            return;
        }
        // Stops early when the window passes the end of the list, such as the last page of 5
        // servers with 4 rows and scroll 1.
        for (int rowIndex = 0; rowIndex < visible; rowIndex++) {
            int serverIndex = scroll + rowIndex;
            if (serverIndex >= servers.size()) {
                break;
            }
            SavedServer server = servers.get(serverIndex);
            drawServerRow(graphics, serverRow(area, rowIndex), server, snapshot.statusFor(server),
                    server.id().equals(selectedServerId), accent);
        }
        if (servers.size() > visible) {
            Rectangle track = listScrollTrack(area);
            Rectangle thumb = listScrollThumb(track, scroll, servers.size(), visible);
            VoxelUiTheme.drawScrollbar(graphics, track, thumb, false);
        }
    }

    private void drawServerRow(
            Graphics2D graphics,
            Rectangle row,
            SavedServer server,
            ServerStatus status,
            boolean selected,
            Color accent) {
        boolean hovered = row.contains(mouseX, mouseY);
        VoxelUiTheme.drawRow(graphics, row, selected, hovered, accent);

        // The status dot colour is green when online, gold while checking and red when offline.
        // The red is reused below for the message line of an offline server.
        Color stateColor = switch (status.state()) {
            case ONLINE -> new Color(94, 224, 139);
            case CHECKING -> VoxelUiTheme.GOLD;
            case OFFLINE -> new Color(230, 95, 88);
        };
        graphics.setColor(stateColor);
        graphics.fillOval(row.x + 10, row.y + 13, 9, 9);

        graphics.setFont(new Font("SansSerif", Font.BOLD, 15));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString(clip(server.name(), 34), row.x + 26, row.y + 22);
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        graphics.setColor(new Color(170, 187, 197));
        // The name the server reports appears next to the address only when the server is online
        // and that name is not blank. Otherwise only the saved address is shown.
        String identity = status.online() && !status.serverName().isBlank()
                ? status.serverName() + " | " + server.address()
                : server.address();
        graphics.drawString(clip(identity, 42), row.x + 26, row.y + 40);

        graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
        graphics.setColor(status.online() ? new Color(205, 216, 222) : stateColor);
        graphics.drawString(clip(status.message(), 56), row.x + 26, row.y + 59);

        Rectangle bars = pingBars(row);
        drawPingBars(graphics, bars, status);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
        graphics.setColor(status.online() ? VoxelUiTheme.TEXT : VoxelUiTheme.MUTED_TEXT);
        // The players column shows counts when online, "..." while checking and "Offline"
        // otherwise. Its width is measured so the text ends 10 pixels left of the ping bars.
        String players = status.online()
                ? status.onlinePlayers() + " / " + status.maximumPlayers()
                : status.state() == ServerStatus.State.CHECKING ? "..." : "Offline";
        int playerWidth = graphics.getFontMetrics().stringWidth(players);
        graphics.drawString(players, bars.x - playerWidth - 10, row.y + 23);

        if (status.online() && bars.contains(mouseX, mouseY)) {
            drawTooltip(graphics, status.pingMilliseconds() + " ms", mouseX + 12, mouseY + 17);
        }
    }

    /**
     * Draws five bars, each 5 pixels wide and 7 apart, with heights 5, 9, 13, 17 and 21, aligned
     * to the bottom of the 24 pixel box. signalBars sets how many are lit. Offline servers light
     * none, so all five use the unlit colour.
     */
    private static void drawPingBars(Graphics2D graphics, Rectangle bounds, ServerStatus status) {
        int activeBars = status.online() ? signalBars(status.pingMilliseconds()) : 0;
        Color active = status.online() ? new Color(94, 224, 139) : new Color(105, 115, 121);
        for (int index = 0; index < 5; index++) {
            int barHeight = 5 + index * 4;
            int x = bounds.x + index * 7;
            int y = bounds.y + bounds.height - barHeight;
            graphics.setColor(index < activeBars ? active : new Color(81, 91, 97));
            graphics.fillRect(x, y, 5, barHeight);
        }
    }

    /**
     * The 155 overlay dims the browser drawn underneath. The title reads "Add Server" when
     * editingServerId is blank and "Edit Server" otherwise.
     */
    private void drawEditor(Graphics2D graphics, int width, int height) {
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 155);
        Rectangle panel = editorPanel(width, height);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.GOLD);
        VoxelUiTheme.drawTitle(graphics, editingServerId.isBlank() ? "Add Server" : "Edit Server",
                panel.x + 30, panel.y + 50, VoxelUiTheme.GOLD);

        drawEditorField(graphics, nameField(panel), "Server Name", nameDraft, editorField == EditorField.NAME);
        drawEditorField(graphics, addressField(panel), "Address", addressDraft, editorField == EditorField.ADDRESS);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.setColor(new Color(205, 216, 223));
        graphics.drawString("Connection Type", scopeButton(panel).x, scopeButton(panel).y - 9);
        drawButton(graphics, scopeButton(panel), scopeDraft.displayName(), true, VoxelUiTheme.PURPLE);

        graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("Use Local Network for localhost, 127.0.0.1, or another PC in your home.",
                panel.x + 34, panel.y + 286);
        graphics.drawString("Addresses without a port use 60333.", panel.x + 34, panel.y + 305);
        if (!errorMessage.isBlank()) {
            graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
            graphics.setColor(new Color(245, 105, 96));
            graphics.drawString(clip(errorMessage, 72), panel.x + 34, panel.y + 335);
        }

        drawButton(graphics, cancelButton(panel), "Cancel", true, VoxelUiTheme.ORANGE);
        drawButton(graphics, saveButton(panel), "Save & Check", true, VoxelUiTheme.GREEN);
    }

    private static void drawEditorField(Graphics2D graphics, Rectangle field, String label, String value, boolean active) {
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.setColor(new Color(205, 216, 223));
        graphics.drawString(label, field.x, field.y - 9);
        VoxelUiTheme.drawField(graphics, field, active, active ? VoxelUiTheme.GOLD : VoxelUiTheme.BLUE);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 16));
        graphics.setColor(value.isBlank() ? new Color(132, 143, 150) : VoxelUiTheme.TEXT);
        // An empty draft shows its label as grey placeholder text with no caret. A non-empty
        // active draft gets a trailing "_" as a caret.
        graphics.drawString(value.isBlank() ? label : value + (active ? "_" : ""), field.x + 12, field.y + 27);
    }

    /**
     * Only enabled buttons show a hover highlight.
     */
    private void drawButton(Graphics2D graphics, Rectangle bounds, String label, boolean enabled, Color accent) {
        VoxelUiTheme.drawButton(graphics, bounds, label, enabled && bounds.contains(mouseX, mouseY), enabled, accent, 13);
    }

    private static void drawTooltip(Graphics2D graphics, String text, int x, int y) {
        graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
        // The tooltip is as wide as the text plus 9 pixels of padding on each side.
        int width = graphics.getFontMetrics().stringWidth(text) + 18;
        Rectangle bounds = new Rectangle(x, y, width, 27);
        VoxelUiTheme.drawField(graphics, bounds, true, VoxelUiTheme.GOLD);
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString(text, bounds.x + 9, bounds.y + 18);
    }

    /**
     * Walks the same rows as drawServerList, from the same scroll offset, so the click areas match
     * the painted rows exactly.
     */
    private void selectFromList(int x, int y, Rectangle area, List<SavedServer> servers, int scroll) {
        int visible = visibleRows(area);
        for (int rowIndex = 0; rowIndex < visible; rowIndex++) {
            int serverIndex = scroll + rowIndex;
            if (serverIndex >= servers.size()) {
                break;
            }
            if (serverRow(area, rowIndex).contains(x, y)) {
                selectedServerId = servers.get(serverIndex).id();
                errorMessage = "";
                return;
            }
        }
    }

    /**
     * null means adding a new server: empty drafts, empty id and INTERNET scope. Editing copies
     * the server's fields. Focus always starts on the name field.
     */
    private void openEditor(SavedServer server) {
        editorOpen = true;
        editingServerId = server == null ? "" : server.id();
        nameDraft = server == null ? "" : server.name();
        addressDraft = server == null ? "" : server.address();
        scopeDraft = server == null ? ServerScope.INTERNET : server.scope();
        editorField = EditorField.NAME;
        errorMessage = "";
    }

    /**
     * Neither validates the drafts nor closes the editor. The caller checks the values and replies
     * with setErrorMessage or completeSave.
     */
    private Action saveDraft() {
        return new Action(ActionType.SAVE, editingServerId, nameDraft, addressDraft, scopeDraft);
    }

    /**
     * Returns null when nothing is selected or the selected id is missing from the snapshot.
     */
    private SavedServer selectedServer(ServerSnapshot snapshot) {
        return snapshot.servers().stream().filter(server -> server.id().equals(selectedServerId)).findFirst().orElse(null);
    }

    /**
     * Filters again on every call and keeps the snapshot's order, so row indexes and scroll
     * offsets refer to this filtered list, not the full one.
     */
    private static List<SavedServer> localServers(ServerSnapshot snapshot) {
        return snapshot.servers().stream().filter(server -> server.scope() == ServerScope.LOCAL_NETWORK).toList();
    }

    private static List<SavedServer> internetServers(ServerSnapshot snapshot) {
        return snapshot.servers().stream().filter(server -> server.scope() == ServerScope.INTERNET).toList();
    }

    /**
     * Leaves at least a 30 pixel margin on each side and is capped at 1120x640. For example, a
     * 1280x720 window gives a 1120x640 panel at (80, 40).
     */
    private static Rectangle panel(int width, int height) {
        int panelWidth = Math.min(1120, width - 60);
        int panelHeight = Math.min(640, height - 60);
        return new Rectangle((width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight);
    }

    /**
     * 82 is the 28 pixel left margin, the 26 pixel gap between lists and the 28 pixel right
     * margin. A 1120x640 panel gives two lists 519 wide and 450 tall.
     */
    private static Rectangle localList(Rectangle panel) {
        int width = (panel.width - 82) / 2;
        return new Rectangle(panel.x + 28, panel.y + 92, width, panel.height - 190);
    }

    private static Rectangle internetList(Rectangle panel) {
        Rectangle local = localList(panel);
        return new Rectangle(local.x + local.width + 26, local.y, local.width, local.height);
    }

    /**
     * Rows start 53 pixels below the list top, under the title and subtitle, and are inset to
     * leave room for the scrollbar.
     */
    private static Rectangle serverRow(Rectangle area, int row) {
        return new Rectangle(area.x + 10, area.y + 53 + row * ROW_HEIGHT, area.width - 26, 73);
    }

    /**
     * The first 60 pixels hold the headings. A 450 pixel list shows (450-60)/80 = 4 rows, and at
     * least one row is reported even when the list is shorter than that.
     */
    private static int visibleRows(Rectangle area) {
        return Math.max(1, (area.height - 60) / ROW_HEIGHT);
    }

    private static Rectangle listScrollTrack(Rectangle area) {
        return new Rectangle(area.x + area.width - 12, area.y + 54, 7, area.height - 64);
    }

    /**
     * The thumb height is in proportion to the visible share but at least 32. maximumScroll is at
     * least 1, which avoids division by zero. For a 386 track with 7 servers and 4 visible: thumb
     * 220, travel 166, and scroll 3 puts the thumb at the bottom (166*3/3).
     */
    private static Rectangle listScrollThumb(Rectangle track, int scroll, int total, int visible) {
        int thumbHeight = Math.max(32, track.height * visible / total);
        int maximumScroll = Math.max(1, total - visible);
        int travel = Math.max(0, track.height - thumbHeight);
        int y = track.y + travel * scroll / maximumScroll;
        return new Rectangle(track.x, y, track.width, thumbHeight);
    }

    private static Rectangle pingBars(Rectangle row) {
        return new Rectangle(row.x + row.width - 46, row.y + 10, 34, 24);
    }

    /**
     * The three top buttons run right to left with 10 pixel gaps: Back ends 24 pixels from the
     * right edge, Add ends at -112 and Refresh ends at -234.
     */
    private static Rectangle refreshButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 330, panel.y + 20, 96, 38);
    }

    private static Rectangle addButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 224, panel.y + 20, 112, 38);
    }

    private static Rectangle backButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 102, panel.y + 20, 78, 38);
    }

    private static Rectangle editButton(Rectangle panel) {
        return new Rectangle(panel.x + 28, panel.y + panel.height - 74, 142, 42);
    }

    private static Rectangle removeButton(Rectangle panel) {
        return new Rectangle(panel.x + 180, panel.y + panel.height - 74, 104, 42);
    }

    private static Rectangle joinButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 214, panel.y + panel.height - 74, 186, 42);
    }

    /**
     * Leaves at least a 45 pixel margin on each side and is capped at 650x410, so it sits inside
     * the main panel.
     */
    private static Rectangle editorPanel(int width, int height) {
        int panelWidth = Math.min(650, width - 90);
        int panelHeight = Math.min(410, height - 90);
        return new Rectangle((width - panelWidth) / 2, (height - panelHeight) / 2, panelWidth, panelHeight);
    }

    /**
     * The field tops at 92, 166 and 238 leave room for each label, which is drawn 9 pixels above
     * its box.
     */
    private static Rectangle nameField(Rectangle panel) {
        return new Rectangle(panel.x + 34, panel.y + 92, panel.width - 68, 42);
    }

    private static Rectangle addressField(Rectangle panel) {
        return new Rectangle(panel.x + 34, panel.y + 166, panel.width - 68, 42);
    }

    private static Rectangle scopeButton(Rectangle panel) {
        return new Rectangle(panel.x + 34, panel.y + 238, panel.width - 68, 42);
    }

    private static Rectangle cancelButton(Rectangle panel) {
        return new Rectangle(panel.x + 34, panel.y + panel.height - 58, 120, 40);
    }

    private static Rectangle saveButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 184, panel.y + panel.height - 58, 150, 40);
    }

    /**
     * Keeps the offset between 0 and total-visible, so a list that fits entirely (total <=
     * visible) always gets 0.
     */
    private static int clampScroll(int scroll, int total, int visible) {
        return Math.max(0, Math.min(Math.max(0, total - visible), scroll));
    }

    /**
     * Maps ping to lit bars: 120 ms passes the 100 limit but not 180, so it gets 3 bars. Anything
     * over 300 ms still lights 1.
     */
    private static int signalBars(long ping) {
        if (ping <= 50L) {
            return 5;
        }
        if (ping <= 100L) {
            return 4;
        }
        if (ping <= 180L) {
            return 3;
        }
        if (ping <= 300L) {
            return 2;
        }
        return 1;
    }

    /**
     * A longer string is cut to maximumCharacters-3 characters plus "...", so the result is
     * exactly the limit. A 40-character name with a limit of 34 becomes 31 characters and "...".
     * null becomes "".
     */
    private static String clip(String value, int maximumCharacters) {
        return value != null && value.length() > maximumCharacters
                ? value.substring(0, Math.max(0, maximumCharacters - 3)) + "..."
                : value == null ? "" : value;
    }

    /**
     * Tells the caller what to do after an input event. NONE means the event was handled inside
     * this class or ignored.
     */
    public enum ActionType {
        NONE, BACK, REFRESH, SAVE, REMOVE, JOIN
    }

    private enum EditorField {
        NAME, ADDRESS
    }

    /**
     * Only SAVE, built by saveDraft, carries the draft name, address and scope. REMOVE and JOIN
     * carry just the server id, and the other factories fill empty strings and INTERNET.
     */
    public record Action(
            ActionType type,
            String serverId,
            String name,
            String address,
            ServerScope scope) {

        public static Action none() {
            return new Action(ActionType.NONE, "", "", "", ServerScope.INTERNET);
        }

        public static Action back() {
            return new Action(ActionType.BACK, "", "", "", ServerScope.INTERNET);
        }

        public static Action refresh() {
            return new Action(ActionType.REFRESH, "", "", "", ServerScope.INTERNET);
        }

        public static Action remove(String serverId) {
            return new Action(ActionType.REMOVE, serverId, "", "", ServerScope.INTERNET);
        }

        public static Action join(String serverId) {
            return new Action(ActionType.JOIN, serverId, "", "", ServerScope.INTERNET);
        }
    }
}
