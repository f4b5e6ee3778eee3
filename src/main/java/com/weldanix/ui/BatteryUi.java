/*
 * Draws a modal status panel for the currently open battery position and hit-tests its Close
 * button. open() sets the battery, and draw() renders only while one is set. handleMousePressed()
 * reports clicks on Close but does not clear the battery, so the caller decides whether to call
 * close(). The stored mouse position drives the Close button's hover state on the next draw.
 */
package com.weldanix.ui;

import com.weldanix.world.BatteryStatus;
import com.weldanix.world.BlockPosition;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public final class BatteryUi {
    /**
     * A null value means the panel is closed, and draw() then returns without painting.
     */
    private BlockPosition battery;
    private int mouseX;
    private int mouseY;

    public void open(BlockPosition battery) {
        this.battery = battery;
    }

    public void close() {
        battery = null;
    }

    public BlockPosition battery() {
        return battery;
    }

    public void setMousePosition(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /**
     * Uses the same panelRect and closeRect geometry as draw(), so the hit test matches what was
     * painted. It returns true only for points inside Close.
     */
    public boolean handleMousePressed(int x, int y, int width, int height) {
        setMousePosition(x, y);
        Rectangle panel = panelRect(width, height);
        return closeRect(panel).contains(x, y);
    }

    public void draw(Graphics2D graphics, int width, int height, BatteryStatus status) {
        if (battery == null) {
            return;
        }

        // A null status is drawn as BatteryStatus.empty(), so the panel still renders.
        BatteryStatus safeStatus = status == null ? BatteryStatus.empty() : status;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 175);

        Rectangle panel = panelRect(width, height);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.BLUE);
        VoxelUiTheme.drawTitle(graphics, "Power Battery", panel.x + 28, panel.y + 45, VoxelUiTheme.BLUE);
        Rectangle close = closeRect(panel);
        VoxelUiTheme.drawButton(graphics, close, "Close", close.contains(mouseX, mouseY), true, VoxelUiTheme.ORANGE, 13);

        // The fraction is scaled and rounded, for example 0.456 becomes 46.
        int percentage = (int) Math.round(safeStatus.chargeFraction() * 100.0);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        // Output is checked before input, so a battery with both shows DISCHARGING in green.
        graphics.setColor(safeStatus.outputPower() > 0 ? new Color(105, 235, 143)
            : safeStatus.inputPower() > 0 ? VoxelUiTheme.BLUE : VoxelUiTheme.GOLD);
        String state = safeStatus.outputPower() > 0 ? "DISCHARGING"
            : safeStatus.inputPower() > 0 ? "CHARGING" : "STANDBY";
        graphics.drawString(state, panel.x + 29, panel.y + 76);

        Rectangle meter = new Rectangle(panel.x + 29, panel.y + 92, panel.width - 58, 22);
        // A charge of 15 or less is red, 16 to 40 is orange and anything above is green. For
        // example, 40 is drawn orange.
        Color chargeColor = percentage <= 15 ? VoxelUiTheme.RED
            : percentage <= 40 ? VoxelUiTheme.ORANGE : VoxelUiTheme.GREEN;
        VoxelUiTheme.drawProgress(graphics, meter, safeStatus.chargeFraction(), chargeColor);
        String meterText = percentage + "% stored";
        graphics.setColor(VoxelUiTheme.TEXT);
        // Centres the label horizontally inside the meter using the current bold font's width.
        int meterTextX = meter.x + (meter.width - graphics.getFontMetrics().stringWidth(meterText)) / 2;
        graphics.drawString(meterText, meterTextX, meter.y + 16);

        drawStatusRow(graphics, panel, 0, "Stored energy",
            Math.round(safeStatus.storedPower()) + " / " + Math.round(safeStatus.capacity()), VoxelUiTheme.GOLD);
        drawStatusRow(graphics, panel, 1, "Charging input",
            safeStatus.inputPower() + " units", VoxelUiTheme.BLUE);
        drawStatusRow(graphics, panel, 2, "Current output",
            safeStatus.outputPower() + " units", VoxelUiTheme.GREEN);
        drawStatusRow(graphics, panel, 3, "Maximum output",
            safeStatus.maximumOutput() + " units", VoxelUiTheme.PURPLE);
        // A negative value means no discharge estimate, so a text label is shown instead of a
        // duration.
        String remaining = safeStatus.secondsRemaining() < 0
            ? "Not discharging" : formatDuration(safeStatus.secondsRemaining());
        drawStatusRow(graphics, panel, 4, "Estimated runtime", remaining, VoxelUiTheme.ORANGE);
    }

    /**
     * Minutes are not wrapped into hours, for example 3725 seconds gives "62m 5s".
     */
    private static String formatDuration(long totalSeconds) {
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return minutes + "m " + seconds + "s";
    }

    private static void drawStatusRow(
        Graphics2D graphics,
        Rectangle panel,
        int index,
        String label,
        String value,
        Color accent
    ) {
        // Rows are stacked 43 px apart starting 130 px below the panel top. Index 4 therefore
        // spans 302 to 336, inside the 370 px panel.
        Rectangle row = new Rectangle(panel.x + 29, panel.y + 130 + index * 43, panel.width - 58, 34);
        VoxelUiTheme.drawRow(graphics, row, false, false, accent);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.drawString(label, row.x + 15, row.y + 22);
        graphics.setFont(new Font("Monospaced", Font.BOLD, 13));
        graphics.setColor(accent);
        int valueWidth = graphics.getFontMetrics().stringWidth(value);
        // Right-aligns the value 15 px from the row's right edge, measured with the monospaced
        // font set just above.
        graphics.drawString(value, row.x + row.width - valueWidth - 15, row.y + 22);
    }

    private static Rectangle panelRect(int width, int height) {
        // Width is the window minus 80, clamped to 560 to 650. For example, 700 gives 620 and 1000
        // gives 650.
        int panelWidth = Math.min(650, Math.max(560, width - 80));
        int panelHeight = 370;
        // The panel is vertically centred but kept at least 20 px from the top. Its height shrinks
        // to the window height minus 40 on short windows.
        return new Rectangle((width - panelWidth) / 2, Math.max(20, (height - panelHeight) / 2),
            panelWidth, Math.min(panelHeight, height - 40));
    }

    private static Rectangle closeRect(Rectangle panel) {
        // Places the 76 by 32 button 28 px in from the right edge (104 minus 76) and 20 px below
        // the panel top.
        return new Rectangle(panel.x + panel.width - 104, panel.y + 20, 76, 32);
    }
}
