/*
 * Runs an in-game chat overlay that keeps the last messages, fades them out while chat is closed,
 * and takes typed text with command autocompletion. The host calls open(), forwards key and mouse
 * events, and calls update() then draw() each frame. When handleKeyPressed returns SUBMITTED, the
 * host picks the text up once through takeSubmittedText(). Suggestions are rebuilt from the
 * current input on every use and are never cached, so typing, Tab, arrows and drawing all see the
 * same list. Scrolling, the scrollbar and the message panel share one layout computed from the
 * window size.
 */
package com.weldanix.ui;

import com.weldanix.multiplayer.ChatMessage;
import com.weldanix.multiplayer.ChatMessageType;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class ChatUi {
    /**
     * Tells the caller what a key press did: SUBMITTED means text is waiting in
     * takeSubmittedText(), and CLOSED means chat closed with nothing to send.
     */
    public enum KeyResult { NONE, SUBMITTED, CLOSED }

    /**
     * Once more than this many messages are held, the oldest are dropped, so the scroll range
     * never exceeds MAX_HISTORY - VISIBLE_ROWS.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * Rows in the message panel. It is also the PageUp/PageDown step and the history size above
     * which the scrollbar appears.
     */
    private static final int VISIBLE_ROWS = 8;
    private static final int MAX_VISIBLE_SUGGESTIONS = 8;
    private static final int LINE_HEIGHT = 24;
    private static final int INPUT_HEIGHT = 34;
    private static final double MESSAGE_HOLD_SECONDS = 15.0;
    private static final double MESSAGE_FADE_SECONDS = 1.5;
    /**
     * A closed chat counts down from 16.5 seconds. Opacity is visibleSeconds / 1.5 capped at 1, so
     * messages stay fully opaque for 15 seconds and then fade over the last 1.5.
     */
    private static final double MESSAGE_VISIBLE_SECONDS = MESSAGE_HOLD_SECONDS + MESSAGE_FADE_SECONDS;
    private static final Font CHAT_FONT = new Font("SansSerif", Font.PLAIN, 16);
    private static final Font SUGGESTION_FONT = new Font("SansSerif", Font.PLAIN, 14);

    private final List<ChatMessage> history = new ArrayList<>();
    private final StringBuilder input = new StringBuilder();
    private List<String> playerNames = List.of();
    private boolean commandsEnabled;
    private boolean open;
    /**
     * Set by open() so that the next typed character is dropped if it is t or T.
     */
    private boolean ignoreOpeningT;
    /**
     * Seconds left before the closed HUD is fully hidden. It is pinned at the maximum while chat
     * is open.
     */
    private double visibleSeconds;
    /**
     * Rows scrolled back from the newest message: 0 shows the newest rows, and history.size() -
     * VISIBLE_ROWS shows the oldest.
     */
    private int scrollOffset;
    /**
     * Index into the current suggestion list. It is reset to 0 whenever the input changes and kept
     * below the visible suggestion count.
     */
    private int selectedSuggestion;
    private String submittedText;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the pointer at press time, so the thumb keeps the same grip
     * point while dragged.
     */
    private int scrollbarDragOffset;

    /**
     * Resets scroll and selection and discards any submitted text the host has not taken yet.
     */
    public void open() {
        open = true;
        ignoreOpeningT = true;
        scrollOffset = 0;
        selectedSuggestion = 0;
        submittedText = null;
    }

    /**
     * Leaves submittedText and visibleSeconds untouched, so text from Enter survives and the fade
     * starts on the next update().
     */
    public void close() {
        open = false;
        input.setLength(0);
        scrollOffset = 0;
        selectedSuggestion = 0;
        draggingScrollbar = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void clear() {
        history.clear();
        close();
        // Stay hidden until addMessage() wakes the HUD again.
        visibleSeconds = 0.0;
        submittedText = null;
    }

    /**
     * A null list becomes empty. Names are stripped of nulls and blanks, deduplicated
     * case-sensitively and sorted case-insensitively. The selection is then clamped because the
     * suggestion list may have shrunk.
     */
    public void setCommandContext(boolean commandsEnabled, List<String> playerNames) {
        this.commandsEnabled = commandsEnabled;
        this.playerNames = playerNames == null ? List.of() : playerNames.stream()
                .filter(name -> name != null && !name.isBlank())
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        clampSuggestionSelection();
    }

    public void addMessage(ChatMessage message) {
        // && binds tighter than ||, so a message is dropped only when it is null or when both its
        // text and username are blank.
        if (message == null || message.text().isBlank() && message.username().isBlank()) {
            return;
        }
        history.add(message);
        while (history.size() > MAX_HISTORY) {
            history.removeFirst();
        }
        // A new message jumps back to the newest rows and restarts the full hold-and-fade timer.
        scrollOffset = 0;
        visibleSeconds = MESSAGE_VISIBLE_SECONDS;
    }

    public List<ChatMessage> messages() {
        // Returns a snapshot, so later messages or trimming do not change a list already handed
        // out.
        return List.copyOf(history);
    }

    /**
     * While open, the timer is held at the maximum so closing starts a full 16.5-second countdown.
     * Negative deltas count as zero, and the timer never drops below zero.
     */
    public void update(double deltaSeconds) {
        if (open) {
            visibleSeconds = MESSAGE_VISIBLE_SECONDS;
            return;
        }
        visibleSeconds = Math.max(0.0, visibleSeconds - Math.max(0.0, deltaSeconds));
    }

    public KeyResult handleKeyPressed(KeyEvent event) {
        if (!open) return KeyResult.NONE;
        return switch (event.getKeyCode()) {
            case KeyEvent.VK_ESCAPE -> {
                close();
                yield KeyResult.CLOSED;
            }
            case KeyEvent.VK_ENTER -> {
                // Surrounding whitespace is removed, for example "  hi  " becomes "hi". Chat
                // closes either way, and whitespace-only input yields CLOSED with no text stored.
                String message = input.toString().strip();
                input.setLength(0);
                open = false;
                scrollOffset = 0;
                selectedSuggestion = 0;
                if (message.isBlank()) {
                    yield KeyResult.CLOSED;
                }
                submittedText = message;
                yield KeyResult.SUBMITTED;
            }
            case KeyEvent.VK_BACK_SPACE -> {
                if (!input.isEmpty()) {
                    input.deleteCharAt(input.length() - 1);
                    selectedSuggestion = 0;
                }
                yield KeyResult.NONE;
            }
            case KeyEvent.VK_TAB -> {
                applySelectedSuggestion();
                yield KeyResult.NONE;
            }
            case KeyEvent.VK_UP -> {
                moveSuggestion(-1);
                yield KeyResult.NONE;
            }
            case KeyEvent.VK_DOWN -> {
                moveSuggestion(1);
                yield KeyResult.NONE;
            }
            // A positive scroll moves toward older messages, so PageUp goes back by one panel of
            // rows and PageDown forward.
            case KeyEvent.VK_PAGE_UP -> {
                scroll(VISIBLE_ROWS);
                yield KeyResult.NONE;
            }
            case KeyEvent.VK_PAGE_DOWN -> {
                scroll(-VISIBLE_ROWS);
                yield KeyResult.NONE;
            }
            default -> KeyResult.NONE;
        };
    }

    public void handleKeyTyped(KeyEvent event) {
        if (!open) return;
        char character = event.getKeyChar();
        // The key that opened chat may still arrive as a typed character. Swallow it once.
        if (ignoreOpeningT) {
            // The flag is cleared on the first typed character whatever it is, so only the very
            // first t or T is swallowed.
            ignoreOpeningT = false;
            if (character == 't' || character == 'T') {
                return;
            }
        }
        // Accepts characters from code 32 up except 127, and stops at 256 characters. Control
        // characters such as Enter or Backspace arriving as typed events are ignored here because
        // keyPressed handles them.
        if (character >= 32 && character != 127 && input.length() < 256) {
            input.append(character);
            selectedSuggestion = 0;
        }
    }

    /**
     * One-shot: the second call returns null until Enter submits again.
     */
    public String takeSubmittedText() {
        String message = submittedText;
        submittedText = null;
        return message;
    }

    public void handleWheel(int wheelRotation) {
        if (open && wheelRotation != 0) {
            // AWT reports negative rotation when the wheel rolls away from the user. Negating it
            // makes rolling away scroll back to older messages.
            scroll(-wheelRotation);
        }
    }

    /**
     * Width and height must be the same values passed to draw() so the hit areas match what is
     * shown. A press on the thumb starts a drag; a press elsewhere on the track jumps so the thumb
     * centres on the pointer.
     */
    public void handleMousePressed(int x, int y, int width, int height) {
        if (!open || history.size() <= VISIBLE_ROWS) {
            return;
        }
        Rectangle track = scrollbarTrack(width, height);
        Rectangle thumb = scrollbarThumb(width, height);
        if (thumb.contains(x, y)) {
            draggingScrollbar = true;
            scrollbarDragOffset = y - thumb.y;
        } else if (track.contains(x, y)) {
            scrollTo(y - thumb.height / 2, width, height);
        }
    }

    public void handleMouseDragged(int y, int width, int height) {
        if (draggingScrollbar) {
            scrollTo(y - scrollbarDragOffset, width, height);
        }
    }

    public void handleMouseReleased() {
        draggingScrollbar = false;
    }

    public void draw(Graphics2D graphics, int width, int height) {
        // While closed, draw nothing once faded out or when there is no history.
        if ((!open && visibleSeconds <= 0.0) || history.isEmpty() && !open) {
            return;
        }
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The panel is the window width minus margins, clamped to 320–680 pixels. For example, a
        // width of 1000 gives 680 and a width of 500 gives 468.
        int usableWidth = Math.min(680, Math.max(320, width - 32));
        int left = 16;
        int inputY = height - 166;
        int livePanelRows = Math.min(VISIBLE_ROWS, history.size());
        // When chat is open with no history, rows is 0 and the height is held at 1.
        int livePanelHeight = Math.max(1, livePanelRows * LINE_HEIGHT);
        int livePanelY = inputY - livePanelHeight - 8;

        // While closed, for example, 0.75 seconds left gives opacity 0.5.
        float opacity = open ? 1.0f : (float) Math.min(1.0, visibleSeconds / MESSAGE_FADE_SECONDS);
        // Draws on a copy so the alpha composite does not leak into the caller's Graphics2D.
        Graphics2D messageGraphics = (Graphics2D) graphics.create();
        messageGraphics.setComposite(AlphaComposite.SrcOver.derive(opacity));
        drawMessages(messageGraphics, left, livePanelY, usableWidth, livePanelRows);
        if (open) {
            drawSuggestions(messageGraphics, left, inputY, usableWidth);
            drawInput(messageGraphics, left, inputY, usableWidth);
            drawScrollbar(messageGraphics, width, height);
        }
        messageGraphics.dispose();
    }

    private void drawMessages(Graphics2D graphics, int left, int top, int width, int rows) {
        if (rows <= 0) {
            return;
        }
        graphics.setFont(CHAT_FONT);
        // The slice ends scrollOffset rows before the newest message. For example, with 20
        // messages and offset 3, end is 17 and start is 9, showing indices 9 to 16.
        int end = Math.max(0, history.size() - scrollOffset);
        int start = Math.max(0, end - rows);
        // If the slice has fewer entries than rows, it is pushed down so the rows sit against the
        // input box.
        int firstY = top + (rows - (end - start)) * LINE_HEIGHT;

        for (int index = start; index < end; index++) {
            int rowY = firstY + (index - start) * LINE_HEIGHT;
            VoxelUiTheme.drawRow(graphics, new Rectangle(left, rowY, width, LINE_HEIGHT - 2),
                    false, false, VoxelUiTheme.BLUE);
            drawMessage(graphics, history.get(index), left + 8, rowY + 17, width - 18);
        }
    }

    private static void drawMessage(Graphics2D graphics, ChatMessage message, int x, int baseline, int maximumWidth) {
        FontMetrics metrics = graphics.getFontMetrics();
        // Both switches cover every message type, so adding a type forces both to be updated.
        String prefix = switch (message.type()) {
            case PLAYER -> "<" + message.username() + "> ";
            case JOIN, LEAVE, DEATH -> message.username() + " ";
            case SYSTEM -> "";
        };
        Color prefixColor = switch (message.type()) {
            case PLAYER -> new Color(111, 210, 255);
            case JOIN -> new Color(101, 232, 134);
            case LEAVE -> new Color(246, 202, 91);
            case DEATH -> new Color(255, 106, 106);
            case SYSTEM -> new Color(111, 221, 209);
        };
        // The prefix is drawn in full, and only the body is shortened to fit the width left after
        // it.
        String body = fitText(metrics, message.text(), Math.max(0, maximumWidth - metrics.stringWidth(prefix)));
        graphics.setColor(prefixColor);
        graphics.drawString(prefix, x, baseline);
        graphics.setColor(message.type() == ChatMessageType.DEATH ? new Color(255, 160, 160) : new Color(244, 244, 244));
        graphics.drawString(body, x + metrics.stringWidth(prefix), baseline);
    }

    private void drawInput(Graphics2D graphics, int left, int inputY, int width) {
        VoxelUiTheme.drawField(graphics, new Rectangle(left, inputY, width, INPUT_HEIGHT),
                true, VoxelUiTheme.BLUE);
        graphics.setFont(CHAT_FONT);

        String typed = input.toString();
        int textX = left + 9;
        int baseline = inputY + 23;
        graphics.setColor(new Color(248, 248, 248));
        graphics.drawString(typed, textX, baseline);

        List<Suggestion> suggestions = suggestions();
        if (!suggestions.isEmpty()) {
            // The selection is clamped in case the list is shorter than the stored index.
            String completion = suggestions.get(Math.min(selectedSuggestion, suggestions.size() - 1)).completion();
            // Ghost text appears only when the completion extends what was typed, ignoring case.
            // For example, typed "/F" with completion "/fly" shows "ly".
            if (completion.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))) {
                String ghost = completion.substring(typed.length());
                graphics.setColor(new Color(178, 187, 194, 145));
                graphics.drawString(ghost, textX + graphics.getFontMetrics().stringWidth(typed), baseline);
            }
        }

        // The caret blinks on and off every 500 ms, driven by the wall clock rather than update().
        if ((System.currentTimeMillis() / 500L) % 2L == 0L) {
            int caretX = textX + graphics.getFontMetrics().stringWidth(typed);
            graphics.setColor(new Color(255, 255, 255));
            graphics.drawLine(caretX + 1, inputY + 8, caretX + 1, inputY + 26);
        }
    }

    private void drawSuggestions(Graphics2D graphics, int left, int inputY, int width) {
        List<Suggestion> suggestions = suggestions();
        if (suggestions.isEmpty()) {
            return;
        }
        // At most 8 rows are drawn. moveSuggestion wraps within the same count, so a selection
        // past them is never reachable.
        int rows = Math.min(MAX_VISIBLE_SUGGESTIONS, suggestions.size());
        int rowHeight = 23;
        int height = rows * rowHeight;
        int top = inputY - height - 4;
        graphics.setFont(SUGGESTION_FONT);
        VoxelUiTheme.drawPanel(graphics, new Rectangle(left, top, width, height), VoxelUiTheme.BLUE);
        for (int index = 0; index < rows; index++) {
            Suggestion suggestion = suggestions.get(index);
            int rowY = top + index * rowHeight;
            if (index == selectedSuggestion) {
                graphics.setColor(VoxelUiTheme.withAlpha(VoxelUiTheme.BLUE, 120));
                graphics.fillRect(left + 2, rowY + 1, width - 4, rowHeight - 2);
            }
            graphics.setColor(new Color(218, 227, 233));
            graphics.drawString(suggestion.label(), left + 8, rowY + 16);
        }
    }

    private void drawScrollbar(Graphics2D graphics, int width, int height) {
        if (history.size() <= VISIBLE_ROWS) {
            return;
        }
        Rectangle track = scrollbarTrack(width, height);
        Rectangle thumb = scrollbarThumb(width, height);
        VoxelUiTheme.drawScrollbar(graphics, track, thumb, false);
    }

    /**
     * Suggestions depend on the input: a command name while there is no space, entity type and
     * mode after "/spawn ", and player names after "/tp ". Anything else gives none.
     */
    private List<Suggestion> suggestions() {
        if (!commandsEnabled || input.isEmpty() || input.charAt(0) != '/') {
            return List.of();
        }
        String value = input.toString();
        if (!value.contains(" ")) {
            List<Suggestion> suggestions = new ArrayList<>();
            addCommandSuggestion(suggestions, value, "/blocks", "Open the cheat item menu");
            addCommandSuggestion(suggestions, value, "/fly", "Toggle flight");
            addCommandSuggestion(suggestions, value, "/tp", "Teleport players");
            addCommandSuggestion(suggestions, value, "/spawn", "Spawn a test entity");
            addCommandSuggestion(suggestions, value, "/rift", "Open a dimensional rift");
            return suggestions;
        }
        if (value.toLowerCase(Locale.ROOT).startsWith("/spawn ")) {
            // The limit of -1 keeps a trailing empty token. "/spawn " splits into ["/spawn", ""],
            // which offers every entity, and "/spawn pig n" splits into ["/spawn", "pig", "n"].
            String[] arguments = value.split("\\s+", -1);
            String currentArgument = arguments[arguments.length - 1].toLowerCase(Locale.ROOT);
            // completedPrefix is the input minus the argument being typed. Each completion is that
            // prefix plus the chosen word.
            String completedPrefix = value.substring(0, value.length() - currentArgument.length());
            // Two tokens mean the entity type is being typed. From three tokens on, a behaviour
            // mode is offered for the second token.
            if (arguments.length <= 2) {
                return List.of(
                        new Suggestion(completedPrefix + "farmer", "farmer  -  settlement trader"),
                        new Suggestion(completedPrefix + "pig", "pig  -  plains animal"),
                        new Suggestion(completedPrefix + "cow", "cow  -  plains animal"),
                        new Suggestion(completedPrefix + "rabbit", "rabbit  -  snow animal"),
                        new Suggestion(completedPrefix + "truck", "truck  -  driveable roadside vehicle")
                ).stream().filter(suggestion -> suggestion.completion().substring(completedPrefix.length())
                        .startsWith(currentArgument)).toList();
            }
            // Animals are offered only the natural mode. Any other second token, known or not,
            // gets all three modes.
            if (arguments[1].equalsIgnoreCase("pig") || arguments[1].equalsIgnoreCase("cow")
                    || arguments[1].equalsIgnoreCase("rabbit")) {
                return "natural".startsWith(currentArgument)
                        ? List.of(new Suggestion(completedPrefix + "natural", "natural  -  wandering animal"))
                        : List.of();
            }
            return List.of("stationary", "wandering", "natural").stream()
                    .filter(mode -> mode.startsWith(currentArgument))
                    .map(mode -> new Suggestion(completedPrefix + mode, mode + "  -  NPC behavior"))
                    .toList();
        }
        if (!value.toLowerCase(Locale.ROOT).startsWith("/tp ")) {
            return List.of();
        }
        // Only the word after the last space is completed. For example, "/tp Al" gives prefix "/tp
        // " and current name "Al".
        int tokenStart = value.lastIndexOf(' ') + 1;
        String currentName = value.substring(tokenStart);
        String completedPrefix = value.substring(0, tokenStart);
        return playerNames.stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(currentName.toLowerCase(Locale.ROOT)))
                .map(name -> new Suggestion(completedPrefix + name, name + "  -  online player"))
                .sorted(Comparator.comparing(Suggestion::completion, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private static void addCommandSuggestion(List<Suggestion> suggestions, String typed, String command,
                                             String description) {
        // Matching is a case-insensitive prefix test, so "/" alone lists all five commands.
        if (command.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))) {
            suggestions.add(new Suggestion(command, command + "  -  " + description));
        }
    }

    private void applySelectedSuggestion() {
        List<Suggestion> suggestions = suggestions();
        if (suggestions.isEmpty()) {
            return;
        }
        Suggestion suggestion = suggestions.get(Math.min(selectedSuggestion, suggestions.size() - 1));
        input.setLength(0);
        input.append(suggestion.completion());
        // Completions that take another argument get a trailing space so the next argument's
        // suggestions appear at once. Commands without arguments, "/spawn truck" and the modes get
        // no space.
        if (suggestion.completion().equalsIgnoreCase("/tp")
                || suggestion.completion().equalsIgnoreCase("/spawn")
                || suggestion.completion().equalsIgnoreCase("/spawn farmer")
                || suggestion.completion().equalsIgnoreCase("/spawn pig")
                || suggestion.completion().equalsIgnoreCase("/spawn cow")
                || suggestion.completion().equalsIgnoreCase("/spawn rabbit")
        || suggestion.label().contains("online player")) {
            input.append(' ');
        }
        selectedSuggestion = 0;
    }

    private void moveSuggestion(int direction) {
        List<Suggestion> suggestions = suggestions();
        if (suggestions.isEmpty()) {
            selectedSuggestion = 0;
            return;
        }
        int visible = Math.min(MAX_VISIBLE_SUGGESTIONS, suggestions.size());
        // floorMod wraps around: with 5 visible suggestions, Up from index 0 goes to 4 and Down
        // from 4 goes to 0.
        selectedSuggestion = Math.floorMod(selectedSuggestion + direction, visible);
    }

    private void clampSuggestionSelection() {
        int count = Math.min(MAX_VISIBLE_SUGGESTIONS, suggestions().size());
        selectedSuggestion = count == 0 ? 0 : Math.min(selectedSuggestion, count - 1);
    }

    private void scroll(int rows) {
        // The offset is kept between 0 and history.size() - VISIBLE_ROWS, which is 0 while the
        // history fits the panel.
        int maximumOffset = Math.max(0, history.size() - VISIBLE_ROWS);
        scrollOffset = Math.max(0, Math.min(maximumOffset, scrollOffset + rows));
    }

    private Rectangle scrollbarTrack(int width, int height) {
        int usableWidth = Math.min(680, Math.max(320, width - 32));
        int inputY = height - 166;
        int rows = Math.min(VISIBLE_ROWS, history.size());
        // The track is 8 pixels wide along the panel's right edge and spans the same rows as the
        // message panel in draw().
        return new Rectangle(16 + usableWidth - 9, inputY - rows * LINE_HEIGHT - 8, 8, Math.max(1, rows * LINE_HEIGHT));
    }

    private Rectangle scrollbarThumb(int width, int height) {
        Rectangle track = scrollbarTrack(width, height);
        // Thumb height matches the visible fraction of history, with a minimum of 24 pixels. For
        // example, a 192-pixel track with 20 messages gives 192*8/20 = 76.
        int thumbHeight = Math.max(24, track.height * VISIBLE_ROWS / Math.max(VISIBLE_ROWS, history.size()));
        int travel = track.height - thumbHeight;
        int maximumOffset = Math.max(1, history.size() - VISIBLE_ROWS);
        // Offset 0 puts the thumb at the bottom, the newest messages, and the maximum offset puts
        // it at the top. With travel 116, maximum 12 and offset 3, the thumb sits 116*9/12 = 87
        // pixels down.
        int thumbY = track.y + travel * (maximumOffset - scrollOffset) / maximumOffset;
        return new Rectangle(track.x + 1, thumbY, Math.max(2, track.width - 2), thumbHeight);
    }

    private void scrollTo(int thumbY, int width, int height) {
        Rectangle track = scrollbarTrack(width, height);
        Rectangle thumb = scrollbarThumb(width, height);
        // Reverses the thumb placement. The target y is clamped into the travel range, turned into
        // a fraction from the top, and the offset is the maximum minus that fraction of it,
        // rounded. For example, 0.25 with maximum 12 gives offset 9.
        int travel = Math.max(1, track.height - thumb.height);
        thumbY = Math.max(track.y, Math.min(track.y + travel, thumbY));
        double fromTop = (thumbY - track.y) / (double) travel;
        int maximumOffset = Math.max(0, history.size() - VISIBLE_ROWS);
        scrollOffset = maximumOffset - (int) Math.round(fromTop * maximumOffset);
    }

    private static String fitText(FontMetrics metrics, String text, int maximumWidth) {
        if (metrics.stringWidth(text) <= maximumWidth) {
            return text;
        }
        String ellipsis = "...";
        int ellipsisWidth = metrics.stringWidth(ellipsis);
        int end = text.length();
        // Drops one character at a time until the prefix plus "..." fits. If nothing fits, the
        // result is "..." alone.
        while (end > 0 && metrics.stringWidth(text.substring(0, end)) + ellipsisWidth > maximumWidth) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    /**
     * completion is the text written into the input, and label is the line shown in the suggestion
     * list.
     */
    private record Suggestion(String completion, String label) {
    }
}
