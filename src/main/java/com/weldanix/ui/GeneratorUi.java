/*
 * Shows a read-only power status panel for the generator at a given block position. open stores
 * the position, and the caller passes a fresh GeneratorStatus to every draw. The only interaction
 * is the close button, and handleMousePressed returns true exactly when a press lands on it.
 */
package com.weldanix.ui;

import com.weldanix.world.BlockPosition;
import com.weldanix.world.GeneratorStatus;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public final class GeneratorUi {
    private BlockPosition generator;
    private int mouseX;
    private int mouseY;

    public void open(BlockPosition generator) {
        this.generator = generator;
    }

    public void close() {
        this.generator = null;
    }

    public boolean isOpen() {
        return generator != null;
    }

    public BlockPosition generator() {
        return generator;
    }

    public void setMousePosition(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public boolean handleMousePressed(int x, int y, int viewportWidth, int viewportHeight) {
        // The press position also becomes the hover position, which draw uses for the close button
        // highlight.
        setMousePosition(x, y);
        return closeRect(panelRect(viewportWidth, viewportHeight)).contains(x, y);
    }

    public void draw(
        Graphics2D graphics,
        int viewportWidth,
        int viewportHeight,
        GeneratorStatus status
    ) {
        // Nothing is drawn while no generator is open.
        if (generator == null) return;
        // A null status is replaced by GeneratorStatus.idle(), so the fields below are always read
        // from a real object.
        GeneratorStatus safeStatus = status == null ? GeneratorStatus.idle() : status;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawDimOverlay(graphics, viewportWidth, viewportHeight, 175);

        Rectangle panel = panelRect(viewportWidth, viewportHeight);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.GOLD);
        VoxelUiTheme.drawTitle(graphics, "Generator Control Panel", panel.x + 28, panel.y + 45, VoxelUiTheme.GOLD);
        VoxelUiTheme.drawButton(graphics, closeRect(panel), "Close", closeRect(panel).contains(mouseX, mouseY),
            true, VoxelUiTheme.ORANGE, 13);

        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        // The heading is green while output is positive and amber when it is zero or below.
        graphics.setColor(safeStatus.currentOutput() > 0 ? new Color(105, 235, 143) : new Color(235, 194, 43));
        graphics.drawString(
            safeStatus.currentOutput() > 0 ? "ONLINE - SUPPLYING POWER" : "ONLINE - NO ACTIVE LOAD",
            panel.x + 29,
            panel.y + 76
        );

        Rectangle meter = new Rectangle(panel.x + 29, panel.y + 92, panel.width - 58, 22);
        // The minimum of 1 keeps a zero maximum from dividing by zero, and the bar turns red once
        // output reaches the maximum.
        VoxelUiTheme.drawProgress(graphics, meter, safeStatus.currentOutput() / (double) Math.max(1, safeStatus.maxOutput()),
            safeStatus.currentOutput() >= safeStatus.maxOutput() ? VoxelUiTheme.RED : VoxelUiTheme.GREEN);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.setColor(VoxelUiTheme.TEXT);
        String meterText = safeStatus.currentOutput() + " / " + safeStatus.maxOutput() + " power units";
        // Centres the text by its measured width, for example a 180-pixel string on a 534-pixel
        // meter starts 177 pixels in.
        int meterTextX = meter.x + (meter.width - graphics.getFontMetrics().stringWidth(meterText)) / 2;
        graphics.drawString(meterText, meterTextX, meter.y + 16);

        drawStatusRow(graphics, panel, 0, "Current usage", safeStatus.currentUsage() + " units", VoxelUiTheme.GREEN);
        drawStatusRow(graphics, panel, 1, "Maximum output", safeStatus.maxOutput() + " units", VoxelUiTheme.GOLD);
        drawStatusRow(graphics, panel, 2, "Current output", safeStatus.currentOutput() + " units", VoxelUiTheme.BLUE);
        drawStatusRow(graphics, panel, 3, "Connected output", safeStatus.connectedOutput() + " units requested", VoxelUiTheme.ORANGE);
        drawStatusRow(graphics, panel, 4, "Connected devices", Integer.toString(safeStatus.connectedDevices()), VoxelUiTheme.PURPLE);
        drawStatusRow(graphics, panel, 5, "Spare capacity", safeStatus.spareCapacity() + " units", VoxelUiTheme.GREEN);
    }

    private static void drawStatusRow(
        Graphics2D graphics,
        Rectangle panel,
        int index,
        String label,
        String value,
        Color accent
    ) {
        // Rows are 34 high and 43 apart starting 130 below the panel top, so index 5 begins at
        // panel.y + 345.
        Rectangle row = new Rectangle(panel.x + 29, panel.y + 130 + index * 43, panel.width - 58, 34);
        VoxelUiTheme.drawRow(graphics, row, false, false, accent);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString(label, row.x + 15, row.y + 22);
        graphics.setFont(new Font("Monospaced", Font.BOLD, 13));
        graphics.setColor(accent);
        int valueWidth = graphics.getFontMetrics().stringWidth(value);
        // The value is right-aligned 15 pixels from the row edge using the width measured in the
        // monospaced font.
        graphics.drawString(value, row.x + row.width - valueWidth - 15, row.y + 22);
    }

    private static Rectangle panelRect(int viewportWidth, int viewportHeight) {
        int width = Math.min(650, Math.max(560, viewportWidth - 80));
        int height = 410;
        // On short viewports the top stays at least 20 and the height shrinks to fit, for example
        // a 400-high viewport gives y 20 and height 360.
        return new Rectangle((viewportWidth - width) / 2, Math.max(20, (viewportHeight - height) / 2), width, Math.min(height, viewportHeight - 40));
    }

    private static Rectangle closeRect(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 104, panel.y + 20, 76, 32);
    }
}
