/*
 * Holds loading progress for one world and paints it as a square grid of chunk cells, plus a stage
 * label and a count. begin, setStage and updateChunks each replace an immutable Snapshot in a
 * volatile field. Because draw reads that field once, it always paints one consistent set of
 * values even if updates arrive from another thread. begin should be called first, since it sets
 * the radius and the total; the other two updaters copy the fields they do not change from the
 * current snapshot.
 */
package com.weldanix.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public final class WorldLoadingUi {
    /**
     * The starting value (radius 0, total 1) lets draw work before begin: it shows a single cell.
     */
    private volatile Snapshot snapshot = new Snapshot("World", "Preparing world", 0, 1, 0);

    /**
     * The grid has side 2r+1, so radius 3 gives 7x7 = 49 chunks. The completed count is reset to
     * 0.
     */
    public void begin(String worldName, int radius) {
        int side = radius * 2 + 1;
        snapshot = new Snapshot(worldName, "Preparing world", radius, side * side, 0);
    }

    public void setStage(String stage) {
        Snapshot current = snapshot;
        snapshot = new Snapshot(current.worldName(), stage, current.radius(), current.totalChunks(),
                current.completedChunks());
    }

    /**
     * The completed count is clamped into 0..totalChunks, so (60, 49) is stored as 49.
     */
    public void updateChunks(int completedChunks, int totalChunks) {
        Snapshot current = snapshot;
        snapshot = new Snapshot(current.worldName(), current.stage(), current.radius(), totalChunks,
                Math.max(0, Math.min(totalChunks, completedChunks)));
    }

    public void draw(Graphics2D graphics, int width, int height) {
        Snapshot current = snapshot;
        VoxelUiTheme.drawBackdrop(graphics, width, height);

        // The panel is at most 620 px wide and keeps a 20 px margin on each side; it is centered,
        // and its height is capped at 520.
        Rectangle panel = new Rectangle((width - Math.min(620, width - 40)) / 2,
                Math.max(24, height / 2 - 250),
                Math.min(620, width - 40),
                Math.min(520, height - 48));
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.GREEN);

        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 30));
        graphics.setColor(new Color(245, 245, 245));
        String title = "Building " + current.worldName();
        int titleWidth = graphics.getFontMetrics().stringWidth(title);
        graphics.drawString(title, (width - titleWidth) / 2, Math.max(70, height / 2 - 185));

        int side = current.radius() * 2 + 1;
        // The target grid size is 150..250 px. Cells are at least 5 px, so large radii can
        // overflow the target. For example, radius 3 and target 250 give cells of (250-18)/7 = 33
        // px and an actual grid of 249 px.
        int gridSize = Math.max(150, Math.min(250, Math.min(width, height) / 3));
        int gap = side <= 9 ? 3 : 2;
        int cellSize = Math.max(5, (gridSize - gap * (side - 1)) / side);
        int actualGridSize = cellSize * side + gap * (side - 1);
        int gridX = (width - actualGridSize) / 2;
        int gridY = (height - actualGridSize) / 2 - 10;

        // Antialiasing is turned off for crisp cell edges and turned back on after the loop.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        for (int z = -current.radius(); z <= current.radius(); z++) {
            for (int x = -current.radius(); x <= current.radius(); x++) {
                // Cells whose center-out index is below completedChunks show as done, the cell at
                // exactly that index is highlighted as the current one, and the rest stay dim.
                int order = centerOutOrder(x, z, current.radius());
                int cellX = gridX + (x + current.radius()) * (cellSize + gap);
                int cellY = gridY + (z + current.radius()) * (cellSize + gap);

                // Completed chunks keep a tiny deterministic grass variation instead of becoming flat.
                if (order < current.completedChunks()) {
                    // floorMod keeps negative coordinates in 0..21. For example, x=-1, z=0 gives
                    // 13, so the green channel is 155.
                    int variation = Math.floorMod(x * 31 + z * 17, 22);
                    graphics.setColor(new Color(77 + variation / 3, 142 + variation, 82 + variation / 2));
                } else if (order == current.completedChunks()) {
                    graphics.setColor(new Color(225, 202, 92));
                } else {
                    graphics.setColor(new Color(41, 59, 66));
                }
                graphics.fillRect(cellX, cellY, cellSize, cellSize);
            }
        }

        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(new Color(225, 225, 225, 125));
        graphics.setStroke(new BasicStroke(2f));
        graphics.drawRect(gridX - 5, gridY - 5, actualGridSize + 10, actualGridSize + 10);

        // Integer division truncates the percentage, so 24 of 49 shows 48%. A zero total shows 0
        // instead of dividing by zero.
        int percentage = current.totalChunks() == 0 ? 0
                : current.completedChunks() * 100 / current.totalChunks();
        graphics.setFont(new Font("SansSerif", Font.BOLD, 18));
        graphics.setColor(new Color(237, 237, 237));
        String stage = current.stage() + "  " + percentage + "%";
        int stageWidth = graphics.getFontMetrics().stringWidth(stage);
        graphics.drawString(stage, (width - stageWidth) / 2, gridY + actualGridSize + 48);

        graphics.setFont(new Font("Monospaced", Font.PLAIN, 14));
        graphics.setColor(new Color(178, 191, 199));
        String chunks = current.completedChunks() + " / " + current.totalChunks() + " chunks ready";
        int chunksWidth = graphics.getFontMetrics().stringWidth(chunks);
        graphics.drawString(chunks, (width - chunksWidth) / 2, gridY + actualGridSize + 73);
    }

    // Position of the target chunk when walking square (Chebyshev) rings outward from the center.
    private static int centerOutOrder(int targetX, int targetZ, int radius) {
        // Rings are scanned row by row from their top. With radius 1, the center is 0 and ring 1
        // numbers (-1,-1) through (1,1) as 1 to 8, skipping the center. A target outside the
        // radius returns the full count (2r+1)^2.
        int order = 0;
        for (int ring = 0; ring <= radius; ring++) {
            for (int z = -ring; z <= ring; z++) {
                for (int x = -ring; x <= ring; x++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) {
                        continue;
                    }
                    if (x == targetX && z == targetZ) {
                        return order;
                    }
                    order++;
                }
            }
        }
        return order;
    }

    /**
     * Immutable, so a writer swaps in a whole new snapshot and a reader never sees a mix of old
     * and new fields.
     */
    private record Snapshot(String worldName, String stage, int radius, int totalChunks,
                             int completedChunks) {
    }
}
