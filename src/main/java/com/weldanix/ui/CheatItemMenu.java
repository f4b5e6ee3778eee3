/*
 * Shows every registered item in a scrollable grid, sorted by display name without regard to case,
 * and turns clicks into a Result that carries an item and a count, or a close request. Each call
 * rebuilds the layout from the viewport size through panelRect, and drawing and hit testing share
 * the same geometry helpers, so what is drawn matches what is clicked. The mouse-event methods and
 * draw share the mouse position, scrollRow and the drag state. A press on the thumb starts a drag,
 * later drag events move scrollRow through scrollTo, and a release ends the drag.
 */
package com.weldanix.ui;

import com.weldanix.item.ItemDefinition;
import com.weldanix.item.ItemRegistry;
import com.weldanix.item.ItemStack;
import com.weldanix.render.TexturePack;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Comparator;
import java.util.List;

public final class CheatItemMenu {
    /**
     * One slot plus its gap gives a stride of 64 pixels, which every row and column computation
     * uses.
     */
    private static final int SLOT_SIZE = 58;
    private static final int SLOT_GAP = 6;
    private static final int HEADER_HEIGHT = 72;
    private static final int FOOTER_HEIGHT = 48;

    /**
     * Built once when the menu is constructed, so the menu only lists items that are in the
     * registry at that moment.
     */
    private final List<ItemDefinition> items = ItemRegistry.items().values().stream()
        .sorted(Comparator.comparing(ItemDefinition::displayName, String.CASE_INSENSITIVE_ORDER))
        .toList();
    /**
     * Index of the first visible grid row, kept within 0..maximumScroll by the wheel, scrollTo and
     * the clamp in draw.
     */
    private int scrollRow;
    private int mouseX;
    private int mouseY;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the press point, so the thumb keeps the same spot under the
     * cursor while it is dragged.
     */
    private int scrollbarDragOffset;

    public void open() {
        this.scrollRow = 0;
        this.draggingScrollbar = false;
    }

    public Result handleMousePressed(int x, int y, int viewportWidth, int viewportHeight, int mouseButton) {
        this.mouseX = x;
        this.mouseY = y;
        Rectangle panel = panelRect(viewportWidth, viewportHeight);
        // The close button is tested first, so it takes priority over anything beneath it.
        if (closeRect(panel).contains(x, y)) {
            return new Result(null, 0, true);
        }
        Rectangle thumb = scrollbarThumb(panel);
        Rectangle track = scrollbarTrack(panel);
        // The thumb lies within the track's column, so it is tested before the track or track
        // clicks would steal thumb grabs.
        if (thumb != null && thumb.contains(x, y)) {
            this.draggingScrollbar = true;
            this.scrollbarDragOffset = y - thumb.y;
            return Result.NONE;
        }
        if (track != null && track.contains(x, y)) {
            // Centres the thumb on the click point, for example a click at y 300 with a 258-pixel
            // thumb asks for a thumb top of 171.
            scrollTo(panel, y - ((thumb == null ? 0 : thumb.height) / 2));
            return Result.NONE;
        }
        int index = itemAt(x, y, panel);
        // itemAt can return an index past the list end for empty slots on the last row, so the
        // range is checked here.
        if (index < 0 || index >= items.size()) {
            return Result.NONE;
        }
        ItemDefinition item = items.get(index);
        // Mouse button 3 takes a single item and every other button takes a full stack of the
        // item's maxStackSize.
        int count = mouseButton == 3 ? 1 : item.maxStackSize();
        return new Result(item, count, false);
    }

    public void handleMouseMoved(int x, int y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    public void handleMouseDragged(int x, int y, int viewportWidth, int viewportHeight) {
        this.mouseX = x;
        this.mouseY = y;
        if (draggingScrollbar) {
            scrollTo(panelRect(viewportWidth, viewportHeight), y - scrollbarDragOffset);
        }
    }

    public void handleMouseReleased() {
        this.draggingScrollbar = false;
    }

    public void handleWheel(int wheelRotation, int viewportWidth, int viewportHeight) {
        if (wheelRotation == 0) return;
        Rectangle panel = panelRect(viewportWidth, viewportHeight);
        // Only the sign of the rotation counts, so a rotation of 3 still moves one row, clamped to
        // 0..maximumScroll.
        scrollRow = Math.max(0, Math.min(maximumScroll(panel), scrollRow + Integer.signum(wheelRotation)));
    }

    public void draw(Graphics2D graphics, int viewportWidth, int viewportHeight, TexturePack texturePack) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawDimOverlay(graphics, viewportWidth, viewportHeight, 165);

        Rectangle panel = panelRect(viewportWidth, viewportHeight);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.PURPLE);
        VoxelUiTheme.drawTitle(graphics, "All Blocks & Items", panel.x + 24, panel.y + 39, VoxelUiTheme.PURPLE);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
        graphics.setColor(VoxelUiTheme.MUTED_TEXT);
        graphics.drawString("Left click: full stack    Right click: one item", panel.x + 25, panel.y + 59);

        drawCloseButton(graphics, closeRect(panel));

        int columns = columns(panel);
        int rows = visibleRows(panel);
        // A larger viewport can lower maximumScroll between calls, so draw clamps scrollRow before
        // it uses it.
        scrollRow = Math.min(scrollRow, maximumScroll(panel));
        int first = scrollRow * columns;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int index = first + row * columns + column;
                // Later rows have even larger indices, so they also stop at once and the loop
                // draws nothing past the last item.
                if (index >= items.size()) break;
                Rectangle slot = slotRect(panel, row, column);
                boolean hovered = slot.contains(mouseX, mouseY);
                VoxelUiTheme.drawSlot(graphics, slot, hovered);
                texturePack.drawItemIcon(graphics, items.get(index), slot.x + 7, slot.y + 5, 44);
            }
        }

        drawScrollbar(graphics, panel);
        // The tooltip is drawn last so it sits above the grid and the scrollbar.
        int hoveredIndex = itemAt(mouseX, mouseY, panel);
        if (hoveredIndex >= 0 && hoveredIndex < items.size()) {
            ItemTooltipRenderer.draw(graphics, ItemStack.of(items.get(hoveredIndex), 1), mouseX, mouseY, viewportWidth, viewportHeight);
        }
    }

    private void drawScrollbar(Graphics2D graphics, Rectangle panel) {
        Rectangle track = scrollbarTrack(panel);
        Rectangle thumb = scrollbarThumb(panel);
        if (track == null || thumb == null) return;
        VoxelUiTheme.drawScrollbar(graphics, track, thumb, false);
    }

    private static void drawCloseButton(Graphics2D graphics, Rectangle close) {
        VoxelUiTheme.drawButton(graphics, close, "Close", false, true, VoxelUiTheme.ORANGE, 14);
    }

    private int itemAt(int x, int y, Rectangle panel) {
        Rectangle grid = gridRect(panel);
        if (!grid.contains(x, y)) return -1;
        int stride = SLOT_SIZE + SLOT_GAP;
        int column = (x - grid.x) / stride;
        int row = (y - grid.y) / stride;
        // The grid width is rarely a multiple of the stride, so a leftover strip past the last
        // full column or row is rejected.
        if (column >= columns(panel) || row >= visibleRows(panel)) return -1;
        // Clicks in the gap between slots hit no item.
        Rectangle slot = slotRect(panel, row, column);
        if (!slot.contains(x, y)) return -1;
        return (scrollRow + row) * columns(panel) + column;
    }

    private static Rectangle panelRect(int viewportWidth, int viewportHeight) {
        // The size is clamped to 430..980 by 370..700 with 24 pixels of margin per side, for
        // example a 1280-wide viewport gives 980 and an 800-wide one gives 752.
        int width = Math.min(980, Math.max(430, viewportWidth - 48));
        int height = Math.min(700, Math.max(370, viewportHeight - 48));
        return new Rectangle((viewportWidth - width) / 2, (viewportHeight - height) / 2, width, height);
    }

    private static Rectangle closeRect(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 94, panel.y + 18, 70, 30);
    }

    private static Rectangle gridRect(Rectangle panel) {
        // The 38 pixels left of the panel's right edge hold the scrollbar at width minus 26.
        return new Rectangle(panel.x + 24, panel.y + HEADER_HEIGHT, panel.width - 62, panel.height - HEADER_HEIGHT - FOOTER_HEIGHT);
    }

    private static int columns(Rectangle panel) {
        // At least one column, for example a 980-wide panel gives a grid 918 wide, and 918 / 64
        // gives 14 columns.
        return Math.max(1, gridRect(panel).width / (SLOT_SIZE + SLOT_GAP));
    }

    private static int visibleRows(Rectangle panel) {
        return Math.max(1, gridRect(panel).height / (SLOT_SIZE + SLOT_GAP));
    }

    private int maximumScroll(Rectangle panel) {
        // Ceiling division, so 100 items in 14 columns need 8 rows, and with 9 visible rows the
        // maximum scroll is 0.
        int totalRows = (items.size() + columns(panel) - 1) / columns(panel);
        return Math.max(0, totalRows - visibleRows(panel));
    }

    private static Rectangle slotRect(Rectangle panel, int row, int column) {
        Rectangle grid = gridRect(panel);
        int stride = SLOT_SIZE + SLOT_GAP;
        return new Rectangle(grid.x + column * stride, grid.y + row * stride, SLOT_SIZE, SLOT_SIZE);
    }

    private Rectangle scrollbarTrack(Rectangle panel) {
        // Null when all rows fit, and every caller treats null as having no scrollbar.
        if (maximumScroll(panel) == 0) return null;
        Rectangle grid = gridRect(panel);
        return new Rectangle(panel.x + panel.width - 26, grid.y, 10, Math.max(20, grid.height - 6));
    }

    private Rectangle scrollbarThumb(Rectangle panel) {
        Rectangle track = scrollbarTrack(panel);
        if (track == null) return null;
        int totalRows = visibleRows(panel) + maximumScroll(panel);
        // The thumb's height matches the visible share of rows with a minimum of 30, for example a
        // 574 track with 9 of 20 rows gives 258.
        int thumbHeight = Math.max(30, track.height * visibleRows(panel) / totalRows);
        int travel = track.height - thumbHeight;
        // Maps scrollRow linearly over the free travel, for example row 5 of 11 on 316 pixels of
        // travel puts the top 143 pixels down.
        int y = track.y + travel * scrollRow / Math.max(1, maximumScroll(panel));
        return new Rectangle(track.x + 1, y, track.width - 2, thumbHeight);
    }

    private void scrollTo(Rectangle panel, int thumbTop) {
        Rectangle track = scrollbarTrack(panel);
        Rectangle thumb = scrollbarThumb(panel);
        if (track == null || thumb == null) return;
        // Map the thumb position along the track to a scroll row.
        int travel = Math.max(1, track.height - thumb.height);
        int clamped = Math.max(track.y, Math.min(track.y + travel, thumbTop));
        double ratio = (clamped - track.y) / (double) travel;
        // Rounds to the nearest row, for example a ratio of 0.48 with a maximum of 11 gives 5.28,
        // which becomes row 5.
        scrollRow = (int) Math.round(ratio * maximumScroll(panel));
    }

    /**
     * A null item means no item was picked, and close is true only for the close button.
     */
    public record Result(ItemDefinition item, int count, boolean close) {
        private static final Result NONE = new Result(null, 0, false);
    }
}
