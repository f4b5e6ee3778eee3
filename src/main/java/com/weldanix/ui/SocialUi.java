/*
 * Runs the social screen. It draws a centered panel with a username entry field, a friends list
 * and a combined requests list, and it turns key, click and wheel input into Action values for the
 * caller to carry out. It stores no social data: each call receives a SocialSnapshot, and the
 * ordered friend and request lists are rebuilt from it, so drawing and hit testing see the same
 * order. Layout rectangles are recomputed from the screen size on every call, so draw and
 * handleClick agree as long as they get the same width and height. The draft username, the scroll
 * offsets and the last mouse position persist between calls.
 */
package com.weldanix.ui;

import com.weldanix.render.AssetPack;
import com.weldanix.social.SocialFriend;
import com.weldanix.social.SocialRequest;
import com.weldanix.social.SocialSnapshot;
import com.weldanix.social.WorldInvite;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public final class SocialUi {
    /**
     * Pixel height of one list row. visibleRows divides list height by it, and listRow stacks rows
     * at multiples of it.
     */
    private static final int ROW_HEIGHT = 58;

    private final BufferedImage logo;
    private String usernameDraft = "";
    /**
     * Index of the first visible entry in each list. It is clamped on every draw and wheel event,
     * so it stays between 0 and entries minus visible rows.
     */
    private int friendScroll;
    private int requestScroll;
    /**
     * Starts at -1 until setMousePosition is called. Hover drawing and wheel routing both read
     * these values, so the caller should update them before draw and handleWheel.
     */
    private int mouseX = -1;
    private int mouseY = -1;

    public SocialUi(AssetPack assets) {
        logo = assets.logo();
    }

    /**
     * Clears the draft and both scroll offsets when the screen opens. The mouse position is kept.
     */
    public void begin() {
        usernameDraft = "";
        friendScroll = 0;
        requestScroll = 0;
    }

    public void setMousePosition(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Escape returns BACK even while text is typed. Backspace removes one character, and Enter
     * submits through sendDraft only when the draft has non-whitespace text. Printable characters
     * arrive through handleKeyTyped instead.
     */
    public Action handleKeyPressed(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) return Action.back();
        if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE && !usernameDraft.isEmpty()) {
            usernameDraft = usernameDraft.substring(0, usernameDraft.length() - 1);
        } else if (event.getKeyCode() == KeyEvent.VK_ENTER && !usernameDraft.isBlank()) {
            return sendDraft();
        }
        return Action.none();
    }

    /**
     * Character.isLetterOrDigit also accepts non-ASCII letters and digits. sendDraft's pattern
     * accepts ASCII only, so such a draft is still sent but is not cleared afterwards.
     */
    public void handleKeyTyped(KeyEvent event) {
        char next = event.getKeyChar();
        if ((Character.isLetterOrDigit(next) || next == '_') && usernameDraft.length() < 16) {
            usernameDraft += next;
        }
    }

    /**
     * Tests targets in a fixed order: back, refresh, send, then visible friend rows, then visible
     * request rows, and the first match wins. Rows are found from the current scroll offsets and
     * the same ordering and rectangles used by draw. The identifier travels in accountId for
     * friends, in requestId for requests and invites, and in username for a send.
     */
    public Action handleClick(
            int x,
            int y,
            int screenWidth,
            int screenHeight,
            SocialSnapshot snapshot,
            boolean multiplayerSessionHosted) {
        Rectangle panel = panel(screenWidth, screenHeight);
        if (backButton(panel).contains(x, y)) return Action.back();
        if (refreshButton(panel).contains(x, y)) {
            return new Action(ActionType.REFRESH, "", 0, "");
        }
        if (sendButton(panel).contains(x, y)) return sendDraft();

        List<SocialFriend> friends = orderedFriends(snapshot);
        Rectangle friendArea = friendList(panel);
        int visibleFriends = visibleRows(friendArea);
        for (int row = 0; row < visibleFriends; row++) {
            int index = friendScroll + row;
            if (index >= friends.size()) break;
            SocialFriend friend = friends.get(index);
            Rectangle rowBounds = listRow(friendArea, row);
            // Join and invite are tested under the same conditions that decide whether draw shows
            // them, so a hidden button cannot be clicked. In a 478 px row, invite spans 282 to
            // 336, join 342 to 396 and remove 402 to 466 from the row's left edge, so the three
            // never overlap.
            if (canJoinFriend(friend) && joinButton(rowBounds).contains(x, y)) {
                return new Action(ActionType.JOIN_FRIEND, friend.accountId(), 0, "");
            }
            if (multiplayerSessionHosted
                    && friend.online()
                    && inviteButton(rowBounds).contains(x, y)) {
                return new Action(ActionType.INVITE_FRIEND, friend.accountId(), 0, "");
            }
            if (removeButton(rowBounds).contains(x, y)) {
                return new Action(ActionType.REMOVE_FRIEND, friend.accountId(), 0, "");
            }
        }

        List<RequestRow> requests = orderedRequests(snapshot);
        Rectangle requestArea = requestList(panel);
        int visibleRequests = visibleRows(requestArea);
        for (int row = 0; row < visibleRequests; row++) {
            int index = requestScroll + row;
            if (index >= requests.size()) break;
            RequestRow request = requests.get(index);
            // Outgoing requests are drawn with an OUTGOING label and no buttons, so clicks on them
            // are ignored.
            if (request.type() == RequestType.FRIEND_OUTGOING) continue;
            Rectangle rowBounds = listRow(requestArea, row);
            if (acceptButton(rowBounds).contains(x, y)) {
                // For world invites the invite's id goes into the requestId slot; for friend
                // requests the request's own id does.
                return request.type() == RequestType.WORLD_INVITE
                        ? new Action(
                            ActionType.ACCEPT_WORLD_INVITE,
                            "",
                            request.worldInvite().inviteId(),
                            ""
                        )
                        : new Action(
                            ActionType.ACCEPT_REQUEST,
                            "",
                            request.friendRequest().requestId(),
                            ""
                        );
            }
            if (denyButton(rowBounds).contains(x, y)) {
                return request.type() == RequestType.WORLD_INVITE
                        ? new Action(
                            ActionType.DENY_WORLD_INVITE,
                            "",
                            request.worldInvite().inviteId(),
                            ""
                        )
                        : new Action(
                            ActionType.DENY_REQUEST,
                            "",
                            request.friendRequest().requestId(),
                            ""
                        );
            }
        }
        return Action.none();
    }

    /**
     * Scrolls whichever list holds the last known mouse position, by exactly one row per event
     * (signum), with positive rotation moving down. For example, 10 friends with 6 visible rows
     * allows offsets 0 to 4.
     */
    public void handleWheel(
            int rotation, int screenWidth, int screenHeight, SocialSnapshot snapshot) {
        Rectangle panel = panel(screenWidth, screenHeight);
        if (friendList(panel).contains(mouseX, mouseY)) {
            friendScroll = clampScroll(
                    friendScroll + Integer.signum(rotation),
                    orderedFriends(snapshot).size(),
                    visibleRows(friendList(panel))
            );
        } else if (requestList(panel).contains(mouseX, mouseY)) {
            requestScroll = clampScroll(
                    requestScroll + Integer.signum(rotation),
                    orderedRequests(snapshot).size(),
                    visibleRows(requestList(panel))
            );
        }
    }

    /**
     * Redraws the whole screen in layers: dim background, panel, title, header buttons, entry
     * field, session lines, the two lists and the status line. Drawing the lists also re-clamps
     * both scroll offsets, so a snapshot that shrank pulls the scroll back before the next click
     * is handled.
     */
    public void draw(
            Graphics2D graphics,
            int screenWidth,
            int screenHeight,
            boolean overlay,
            SocialSnapshot snapshot,
            String statusMessage,
            boolean busy,
            boolean multiplayerSessionHosted,
            String sessionMessage,
            String natStatus) {
        graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );
        drawBackground(graphics, screenWidth, screenHeight, overlay);
        Rectangle panel = panel(screenWidth, screenHeight);
        drawPanel(graphics, panel);
        VoxelUiTheme.drawTitle(
                graphics,
                "Social",
                panel.x + 30,
                panel.y + 43,
                VoxelUiTheme.BLUE
        );

        // While busy, Refresh shows Working... and is drawn disabled without hover. handleClick
        // does not read busy.
        drawButton(graphics, refreshButton(panel), busy ? "Working..." : "Refresh", !busy);
        drawButton(graphics, backButton(panel), "Back", true);

        Rectangle field = usernameField(panel);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
        graphics.setColor(new Color(205, 216, 223));
        graphics.drawString("Add a friend by exact Voxel username", field.x, field.y - 9);
        VoxelUiTheme.drawField(
                graphics,
                field,
                !usernameDraft.isBlank(),
                VoxelUiTheme.GREEN
        );
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 17));
        graphics.setColor(
                usernameDraft.isBlank()
                        ? new Color(137, 147, 153)
                        : new Color(245, 245, 245)
        );
        // The trailing underscore acts as a typing cursor after real input. A blank draft shows a
        // grey placeholder instead.
        graphics.drawString(
                usernameDraft.isBlank() ? "Username" : usernameDraft + "_",
                field.x + 12,
                field.y + 27
        );
        drawButton(graphics, sendButton(panel), "Send Request", !busy);

        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.setColor(
                multiplayerSessionHosted ? new Color(118, 224, 162) : new Color(171, 182, 189)
        );
        // Session and NAT text sit on the right half of the panel, level with the entry field.
        // Null becomes empty text, and the lines are clipped to 54 and 74 characters.
        graphics.drawString(
                clip(sessionMessage == null ? "" : sessionMessage, 54),
                panel.x + panel.width / 2 + 12,
                field.y + 26
        );
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 11));
        graphics.setColor(new Color(177, 193, 202));
        graphics.drawString(
                clip(natStatus == null ? "" : natStatus, 74),
                panel.x + panel.width / 2 + 12,
                field.y + 45
        );

        // Counts online friends from the raw snapshot list; ordering does not affect the count.
        long online = snapshot.friends().stream()
                .filter(SocialFriend::online)
                .count();
        Rectangle friends = friendList(panel);
        Rectangle requests = requestList(panel);
        drawListHeading(
                graphics,
                friends,
                "Friends",
                online + " online  /  " + snapshot.friends().size() + " total"
        );
        // The heading counts world invites and incoming requests only. Outgoing requests are
        // listed but not counted.
        drawListHeading(
                graphics,
                requests,
                "Requests",
                snapshot.worldInvites().size() + " world  /  "
                        + snapshot.incomingRequests().size() + " friend"
        );
        drawFriends(graphics, friends, orderedFriends(snapshot), multiplayerSessionHosted);
        drawRequests(graphics, requests, orderedRequests(snapshot));

        // A null or blank status falls back to the default text. The message is red if its
        // lowercase form contains could not, require or invalid; otherwise it is green. For
        // example, Username is invalid. is red, and so is anything containing Requires.
        String message = statusMessage == null || statusMessage.isBlank()
                ? "Social services ready."
                : statusMessage;
        graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
        graphics.setColor(
                message.toLowerCase().contains("could not")
                        || message.toLowerCase().contains("require")
                        || message.toLowerCase().contains("invalid")
                        ? new Color(255, 138, 128)
                        : new Color(118, 224, 162)
        );
        graphics.drawString(clip(message, 105), panel.x + 30, panel.y + panel.height - 22);
    }

    /**
     * Clamps friendScroll against the current list before drawing, and handleClick later uses that
     * clamped value. Each row shows a status dot, the username, an activity line, and buttons
     * anchored to the right edge.
     */
    private void drawFriends(
            Graphics2D graphics,
            Rectangle area,
            List<SocialFriend> friends,
            boolean multiplayerSessionHosted) {
        int visibleRows = visibleRows(area);
        friendScroll = clampScroll(friendScroll, friends.size(), visibleRows);
        if (friends.isEmpty()) {
            drawEmpty(graphics, area, "No friends yet. Send someone a request above.");
            return;
        }
        for (int row = 0; row < visibleRows; row++) {
            int index = friendScroll + row;
            if (index >= friends.size()) break;
            SocialFriend friend = friends.get(index);
            Rectangle rowBounds = listRow(area, row);
            drawRowBackground(graphics, rowBounds);
            graphics.setColor(
                    friend.online()
                            ? new Color(87, 220, 137)
                            : new Color(112, 120, 126)
            );
            graphics.fillOval(rowBounds.x + 12, rowBounds.y + 18, 10, 10);
            graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
            graphics.setColor(new Color(242, 244, 245));
            graphics.drawString(friend.username(), rowBounds.x + 32, rowBounds.y + 23);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
            graphics.setColor(new Color(174, 186, 194));
            graphics.drawString(friendActivity(friend), rowBounds.x + 32, rowBounds.y + 42);
            if (canJoinFriend(friend)) {
                drawSmallButton(graphics, joinButton(rowBounds), "Join", true);
            }
            if (multiplayerSessionHosted && friend.online()) {
                drawSmallButton(graphics, inviteButton(rowBounds), "Invite", true);
            }
            drawSmallButton(graphics, removeButton(rowBounds), "Remove", true);
        }
        drawScrollHint(graphics, area, friendScroll, friends.size(), visibleRows);
    }

    /**
     * Uses the same scroll clamping and row layout as the friends list. Outgoing rows get a yellow
     * OUTGOING label where incoming rows and invites get Accept and Deny.
     */
    private void drawRequests(
            Graphics2D graphics,
            Rectangle area,
            List<RequestRow> requests) {
        int visibleRows = visibleRows(area);
        requestScroll = clampScroll(requestScroll, requests.size(), visibleRows);
        if (requests.isEmpty()) {
            drawEmpty(graphics, area, "No world invitations or friend requests.");
            return;
        }
        for (int row = 0; row < visibleRows; row++) {
            int index = requestScroll + row;
            if (index >= requests.size()) break;
            RequestRow request = requests.get(index);
            Rectangle rowBounds = listRow(area, row);
            drawRowBackground(graphics, rowBounds);
            graphics.setFont(new Font("SansSerif", Font.BOLD, 16));
            graphics.setColor(new Color(242, 244, 245));
            graphics.drawString(request.username(), rowBounds.x + 14, rowBounds.y + 23);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
            graphics.setColor(new Color(174, 186, 194));
            graphics.drawString(request.description(), rowBounds.x + 14, rowBounds.y + 42);
            if (request.type() == RequestType.FRIEND_OUTGOING) {
                graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
                graphics.setColor(new Color(255, 220, 116));
                graphics.drawString(
                        "OUTGOING",
                        rowBounds.x + rowBounds.width - 78,
                        rowBounds.y + 32
                );
            } else {
                drawSmallButton(graphics, acceptButton(rowBounds), "Accept", true);
                drawSmallButton(graphics, denyButton(rowBounds), "Deny", true);
            }
        }
        drawScrollHint(graphics, area, requestScroll, requests.size(), visibleRows);
    }

    /**
     * Draws above the list area: the title 31 px above it, a blue underline 25 px above it and the
     * count 12 px above it. The underline width is the title's width in the 20 pt bold font,
     * capped at 72 px.
     */
    private void drawListHeading(
            Graphics2D graphics,
            Rectangle area,
            String title,
            String count) {
        graphics.setFont(new Font("SansSerif", Font.BOLD, 20));
        graphics.setColor(new Color(241, 243, 244));
        graphics.drawString(title, area.x, area.y - 31);
        graphics.setColor(VoxelUiTheme.BLUE);
        graphics.fillRect(
                area.x,
                area.y - 25,
                Math.min(72, graphics.getFontMetrics().stringWidth(title)),
                2
        );
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
        graphics.setColor(new Color(160, 174, 183));
        graphics.drawString(count, area.x, area.y - 12);
    }

    private void drawBackground(
            Graphics2D graphics, int screenWidth, int screenHeight, boolean overlay) {
        VoxelUiTheme.drawDimOverlay(
                graphics,
                screenWidth,
                screenHeight,
                overlay ? 165 : 118
        );
    }

    private static void drawPanel(Graphics2D graphics, Rectangle panel) {
        VoxelUiTheme.drawPanel(
                graphics,
                panel,
                VoxelUiTheme.BLUE
        );
    }

    private void drawButton(
            Graphics2D graphics,
            Rectangle bounds,
            String label,
            boolean enabled) {
        // Disabled buttons never look hovered. The accent color is chosen from the label text:
        // Back is orange, any label containing Request is green and the rest are blue, so renaming
        // a label can change its color.
        boolean hovered = enabled && bounds.contains(mouseX, mouseY);
        Color accent = label.equals("Back")
                ? VoxelUiTheme.ORANGE
                : label.contains("Request") ? VoxelUiTheme.GREEN : VoxelUiTheme.BLUE;
        VoxelUiTheme.drawButton(
                graphics,
                bounds,
                label,
                hovered,
                enabled,
                accent,
                14
        );
    }

    private void drawSmallButton(
            Graphics2D graphics,
            Rectangle bounds,
            String label,
            boolean enabled) {
        boolean hovered = enabled && bounds.contains(mouseX, mouseY);
        // Remove and Deny get red, Accept and Join get green, and any other label, such as Invite,
        // gets blue.
        Color accent = label.equals("Remove") || label.equals("Deny")
                ? VoxelUiTheme.RED
                : label.equals("Accept") || label.equals("Join")
                        ? VoxelUiTheme.GREEN
                        : VoxelUiTheme.BLUE;
        VoxelUiTheme.drawButton(
                graphics,
                bounds,
                label,
                hovered,
                enabled,
                accent,
                11
        );
    }

    /**
     * The background is drawn 5 px shorter than the row, leaving a visible gap between rows. Hover
     * is still tested against the full row height.
     */
    private void drawRowBackground(Graphics2D graphics, Rectangle bounds) {
        boolean hovered = bounds.contains(mouseX, mouseY);
        VoxelUiTheme.drawRow(
                graphics,
                new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height - 5),
                false,
                hovered,
                VoxelUiTheme.BLUE
        );
    }

    private static void drawEmpty(Graphics2D graphics, Rectangle area, String message) {
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 14));
        graphics.setColor(new Color(153, 165, 172));
        graphics.drawString(message, area.x + 12, area.y + 32);
    }

    /**
     * Drawn only when the list has more entries than visible rows. The 36 px thumb moves along
     * height minus 36. For example, with height 404, 10 rows, 6 visible and scroll 2: track 368,
     * and thumbY is area.y plus round(368 * 2 / 4), which is area.y + 184.
     */
    private static void drawScrollHint(
            Graphics2D graphics, Rectangle area, int scroll, int rows, int visibleRows) {
        if (rows <= visibleRows) return;
        int track = Math.max(1, area.height - 36);
        int thumbY = area.y + (int) Math.round((double) (track * scroll) / Math.max(1, rows - visibleRows));
        VoxelUiTheme.drawScrollbar(
                graphics,
                new Rectangle(area.x + area.width - 7, area.y, 7, area.height),
                new Rectangle(area.x + area.width - 7, thumbY, 7, 36),
                false
        );
    }

    /**
     * Always returns SEND_REQUEST for a non-blank draft, even if it fails the pattern. The draft
     * is cleared only for 3 to 16 ASCII letters, digits or underscores, so a draft such as ab is
     * sent and stays editable.
     */
    private Action sendDraft() {
        if (usernameDraft.isBlank()) return Action.none();
        String username = usernameDraft;
        if (username.matches("[A-Za-z0-9_]{3,16}")) {
            usernameDraft = "";
        }
        return new Action(ActionType.SEND_REQUEST, "", 0, username);
    }

    /**
     * Sorts a fresh copy of the list, leaving the snapshot's list unsorted. Online friends come
     * first, because comparing second to first puts true ahead of false, and ties are broken by
     * case-insensitive username.
     */
    private static List<SocialFriend> orderedFriends(SocialSnapshot snapshot) {
        ArrayList<SocialFriend> friends = new ArrayList<>(snapshot.friends());
        friends.sort((first, second) -> {
            int online = Boolean.compare(second.online(), first.online());
            if (online != 0) return online;
            return first.username().compareToIgnoreCase(second.username());
        });
        return friends;
    }

    /**
     * World invites come first, then incoming requests, then outgoing ones, each kept in snapshot
     * order. Scroll offsets and click rows index into this combined list.
     */
    private static List<RequestRow> orderedRequests(SocialSnapshot snapshot) {
        ArrayList<RequestRow> rows = new ArrayList<>();
        for (WorldInvite invite : snapshot.worldInvites()) {
            rows.add(new RequestRow(RequestType.WORLD_INVITE, null, invite));
        }
        for (SocialRequest request : snapshot.incomingRequests()) {
            rows.add(new RequestRow(RequestType.FRIEND_INCOMING, request, null));
        }
        for (SocialRequest request : snapshot.outgoingRequests()) {
            rows.add(new RequestRow(RequestType.FRIEND_OUTGOING, request, null));
        }
        return rows;
    }

    /**
     * Returns Offline for offline friends. A friend who is in_world with a world name gets a
     * Joinable or Playing line; for example, a joinable friend alone in Castle gives Joinable
     * Castle  /  1 player, clipped to 40 characters. Other online friends get the main-menu text.
     */
    private static String friendActivity(SocialFriend friend) {
        if (!friend.online()) return "Offline";
        if ("in_world".equals(friend.activity()) && !friend.worldName().isBlank()) {
            String players = friend.playerCount() == 1
                    ? "1 player"
                    : friend.playerCount() + " players";
            String status = canJoinFriend(friend) ? "Joinable " : "Playing ";
            return clip(
                    status + friend.worldName() + "  /  " + players,
                    40
            );
        }
        return "Online  /  Main Menu";
    }

    /**
     * Join needs all of these: the friend is online, the joinable flag is set, the access mode is
     * exactly friends, and the session id is non-blank. Drawing and click handling share this
     * check.
     */
    private static boolean canJoinFriend(SocialFriend friend) {
        return friend.online()
                && friend.joinable()
                && "friends".equals(friend.multiplayerAccessMode())
                && !friend.multiplayerSessionId().isBlank();
    }

    /**
     * The result counts the ellipsis toward the maximum. For example, a 60-character value clipped
     * to 54 keeps 51 characters plus three dots. A maximum under 3 yields only the dots.
     */
    private static String clip(String value, int maximum) {
        if (value.length() <= maximum) return value;
        return value.substring(0, Math.max(0, maximum - 3)) + "...";
    }

    /**
     * The panel is capped at 1040 by 640 and keeps at least a 20 px margin on smaller screens,
     * centered. For example, a 1280 by 720 screen gives 1040 by 640 at (120, 40).
     */
    private static Rectangle panel(int screenWidth, int screenHeight) {
        int width = Math.min(1040, screenWidth - 40);
        int height = Math.min(640, screenHeight - 40);
        return new Rectangle(
                (screenWidth - width) / 2,
                (screenHeight - height) / 2,
                width,
                height
        );
    }

    private static Rectangle usernameField(Rectangle panel) {
        return new Rectangle(panel.x + 30, panel.y + 82, 300, 40);
    }

    private static Rectangle sendButton(Rectangle panel) {
        Rectangle field = usernameField(panel);
        return new Rectangle(field.x + field.width + 10, field.y, 136, 40);
    }

    private static Rectangle refreshButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 250, panel.y + 17, 104, 38);
    }

    private static Rectangle backButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 134, panel.y + 17, 104, 38);
    }

    /**
     * Splits the panel into two equal columns inside 30 px side padding with a 24 px gap. The
     * lists start 182 px down, below the field and headings, and stop 54 px above the bottom for
     * the status line. For a 1040 by 640 panel each list is 478 by 404, which gives 6 visible
     * rows.
     */
    private static Rectangle friendList(Rectangle panel) {
        int gap = 24;
        int listWidth = (panel.width - 60 - gap) / 2;
        return new Rectangle(panel.x + 30, panel.y + 182, listWidth, panel.height - 236);
    }

    private static Rectangle requestList(Rectangle panel) {
        Rectangle friends = friendList(panel);
        return new Rectangle(
                friends.x + friends.width + 24,
                friends.y,
                friends.width,
                friends.height
        );
    }

    /**
     * Reports at least one row even when the area is shorter than a row.
     */
    private static int visibleRows(Rectangle area) {
        return Math.max(1, area.height / ROW_HEIGHT);
    }

    /**
     * visibleRow is a screen slot, not a list index; callers add the scroll offset to get the
     * entry.
     */
    private static Rectangle listRow(Rectangle area, int visibleRow) {
        return new Rectangle(area.x, area.y + visibleRow * ROW_HEIGHT, area.width, ROW_HEIGHT);
    }

    /**
     * Row buttons are anchored to the row's right edge, so they move with row width. From the
     * right they run remove, join, invite.
     */
    private static Rectangle removeButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 76, row.y + 11, 64, 28);
    }

    private static Rectangle inviteButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 196, row.y + 11, 54, 28);
    }

    private static Rectangle joinButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 136, row.y + 11, 54, 28);
    }

    /**
     * Accept and Deny occupy the right end of request rows, where remove, join and invite sit in
     * friend rows.
     */
    private static Rectangle acceptButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 132, row.y + 11, 62, 28);
    }

    private static Rectangle denyButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 64, row.y + 11, 52, 28);
    }

    /**
     * Clamps to the range 0 to entries minus visible rows. When all entries fit, for example 3
     * entries in 6 rows, the result is 0.
     */
    private static int clampScroll(int scroll, int entries, int visibleRows) {
        return Math.max(0, Math.min(scroll, Math.max(0, entries - visibleRows)));
    }

    /**
     * Tells the caller which operation a key or click asked for. NONE means the input triggered
     * nothing.
     */
    public enum ActionType {
        NONE,
        BACK,
        REFRESH,
        SEND_REQUEST,
        ACCEPT_REQUEST,
        DENY_REQUEST,
        REMOVE_FRIEND,
        INVITE_FRIEND,
        JOIN_FRIEND,
        ACCEPT_WORLD_INVITE,
        DENY_WORLD_INVITE
    }

    /**
     * Only one payload field matters for each type: accountId for join, invite and remove;
     * requestId for accepting or denying requests and world invites; username for SEND_REQUEST.
     * Unused fields are empty strings or 0.
     */
    public record Action(
            ActionType type,
            String accountId,
            long requestId,
            String username) {
        private static Action none() {
            return new Action(ActionType.NONE, "", 0, "");
        }

        private static Action back() {
            return new Action(ActionType.BACK, "", 0, "");
        }
    }

    private enum RequestType {
        WORLD_INVITE,
        FRIEND_INCOMING,
        FRIEND_OUTGOING
    }

    /**
     * Exactly one of friendRequest and worldInvite is set, matching type, as built by
     * orderedRequests. username and description read only the one that matches.
     */
    private record RequestRow(
            RequestType type,
            SocialRequest friendRequest,
            WorldInvite worldInvite) {
        private String username() {
            return type == RequestType.WORLD_INVITE
                    ? worldInvite.hostUsername()
                    : friendRequest.username();
        }

        /**
         * A world invite shows its world name and occupancy, such as Invited you to Castle  /
         * 2/8, clipped to 50 characters.
         */
        private String description() {
            return switch (type) {
                case WORLD_INVITE -> clip(
                        "Invited you to " + worldInvite.worldName()
                                + "  /  " + worldInvite.playerCount()
                                + "/" + worldInvite.maxPlayers(),
                        50
                );
                case FRIEND_INCOMING -> "Wants to be your friend";
                case FRIEND_OUTGOING -> "Friend request pending";
            };
        }
    }
}
