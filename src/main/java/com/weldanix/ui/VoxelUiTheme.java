/*
 * Static helpers paint a dark, chamfered UI style onto a Graphics2D that the caller supplies. Most
 * shapes start as an eight-point polygon from chamfered and take their colors from blend and
 * withAlpha, which both clamp their inputs. Each helper changes the context's color, paint, font
 * or stroke and does not put them back. The exception is that helpers which widen the stroke reset
 * it to a 1-pixel BasicStroke afterwards, so callers must set their own state after calling.
 */
package com.weldanix.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Shared colors and drawing helpers for the game's menus and overlays.
 */
public final class VoxelUiTheme {
    public static final Color GREEN = new Color(112, 190, 34);
    public static final Color ORANGE = new Color(235, 142, 24);
    public static final Color BLUE = new Color(34, 161, 220);
    public static final Color GOLD = new Color(238, 194, 43);
    public static final Color RED = new Color(222, 76, 68);
    public static final Color PURPLE = new Color(177, 92, 181);
    public static final Color TEXT = new Color(248, 247, 237);
    public static final Color MUTED_TEXT = new Color(177, 190, 198);
    /**
     * The panel gradient ends carry alpha 246 and 250, so panels are slightly see-through over the
     * backdrop.
     */
    public static final Color PANEL_TOP = new Color(19, 27, 32, 246);
    public static final Color PANEL_BOTTOM = new Color(7, 12, 16, 250);

    /**
     * Private so the class cannot be instantiated, since it only holds static members.
     */
    private VoxelUiTheme() {
    }

    /**
     * Alpha is clamped to 0..255 because Color throws IllegalArgumentException for out-of-range
     * components, so 300 becomes 255 and -5 becomes 0.
     */
    public static void drawDimOverlay(Graphics2D graphics, int width, int height, int alpha) {
        graphics.setColor(new Color(1, 4, 7, Math.max(0, Math.min(255, alpha))));
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Paints a vertical gradient first, then a faint grid over it: 2-pixel horizontal lines every
     * 48 px and vertical lines every 64 px. For example, height 200 gives horizontal lines at y =
     * 0, 48, 96, 144 and 192.
     */
    public static void drawBackdrop(Graphics2D graphics, int width, int height) {
        graphics.setPaint(new GradientPaint(0, 0, new Color(18, 50, 68), 0, height, new Color(7, 15, 17)));
        graphics.fillRect(0, 0, width, height);

        graphics.setColor(withAlpha(GREEN, 19));
        for (int y = 0; y < height; y += 48) {
            graphics.fillRect(0, y, width, 2);
        }
        graphics.setColor(withAlpha(BLUE, 14));
        for (int x = 0; x < width; x += 64) {
            graphics.fillRect(x, 0, 2, height);
        }
    }

    /**
     * Uses GOLD as the accent.
     */
    public static void drawPanel(Graphics2D graphics, Rectangle bounds) {
        drawPanel(graphics, bounds, GOLD);
    }

    /**
     * The layers are painted in order, each over the last. The shadow is offset by (6,7) and shows
     * only past the right and bottom edges. Then come the gradient body, a 2-pixel accent border,
     * a faint inner outline inset 4 px with a smaller corner, and finally the corner ticks.
     */
    public static void drawPanel(Graphics2D graphics, Rectangle bounds, Color accent) {
        Polygon shadow = chamfered(new Rectangle(bounds.x + 6, bounds.y + 7, bounds.width, bounds.height), 12);
        graphics.setColor(new Color(0, 0, 0, 150));
        graphics.fillPolygon(shadow);

        Polygon panel = chamfered(bounds, 12);
        graphics.setPaint(new GradientPaint(0, bounds.y, PANEL_TOP, 0, bounds.y + bounds.height, PANEL_BOTTOM));
        graphics.fillPolygon(panel);

        graphics.setStroke(new BasicStroke(2f));
        graphics.setColor(withAlpha(accent, 205));
        graphics.drawPolygon(panel);
        graphics.setStroke(new BasicStroke(1f));

        Polygon inner = chamfered(new Rectangle(bounds.x + 4, bounds.y + 4, bounds.width - 8, bounds.height - 8), 9);
        graphics.setColor(new Color(255, 255, 255, 24));
        graphics.drawPolygon(inner);
        drawCornerPixels(graphics, bounds, accent);
    }

    /**
     * Draws a shadow offset by 2 px, then the text, then an underline 9 px below the baseline. The
     * solid part of the underline is the text width clamped to 38..130, followed by a 42 px
     * translucent tail. For example, text 200 px wide gets a solid line from x to x+130 and a tail
     * from x+130 to x+172.
     */
    public static void drawTitle(Graphics2D graphics, String title, int x, int baseline, Color accent) {
        graphics.setFont(new Font("SansSerif", Font.BOLD, 30));
        graphics.setColor(new Color(0, 0, 0, 185));
        graphics.drawString(title, x + 2, baseline + 2);
        graphics.setColor(TEXT);
        graphics.drawString(title, x, baseline);

        FontMetrics metrics = graphics.getFontMetrics();
        int width = metrics.stringWidth(title);
        graphics.setColor(accent);
        graphics.fillRect(x, baseline + 9, Math.max(38, Math.min(width, 130)), 3);
        graphics.setColor(withAlpha(accent, 90));
        graphics.fillRect(x + Math.max(38, Math.min(width, 130)), baseline + 9, 42, 3);
    }

    /**
     * Hover only matters when enabled; it then lifts the whole button by 1 pixel. A disabled
     * button uses a gray border and much lower alphas.
     */
    public static void drawButton(Graphics2D graphics, Rectangle bounds, String label, boolean hovered, boolean enabled,
            Color accent, int fontSize) {
        Rectangle raised = hovered && enabled ? new Rectangle(bounds.x, bounds.y - 1, bounds.width, bounds.height) : bounds;
        Polygon shadow = chamfered(new Rectangle(raised.x + 3, raised.y + 4, raised.width, raised.height), 7);
        graphics.setColor(new Color(0, 0, 0, 145));
        graphics.fillPolygon(shadow);

        Color border = enabled ? accent : new Color(99, 107, 112);
        Polygon outer = chamfered(raised, 7);
        graphics.setColor(withAlpha(border, enabled ? 230 : 105));
        graphics.fillPolygon(outer);

        Rectangle innerBounds = new Rectangle(raised.x + 3, raised.y + 3, raised.width - 6, raised.height - 6);
        Polygon inner = chamfered(innerBounds, 5);
        // When hovered, the gradient ends mix in 34% and 21% of the accent. Otherwise they mix in
        // 13% and 6% of the border color, dropping to 3% and 2% when disabled.
        Color upper = hovered && enabled ? blend(new Color(27, 37, 43), accent, 0.34)
                : blend(new Color(25, 33, 38), border, enabled ? 0.13 : 0.03);
        Color lower = hovered && enabled ? blend(new Color(8, 14, 18), accent, 0.21)
                : blend(new Color(8, 13, 16), border, enabled ? 0.06 : 0.02);
        graphics.setPaint(new GradientPaint(0, innerBounds.y, upper, 0, innerBounds.y + innerBounds.height, lower));
        graphics.fillPolygon(inner);

        graphics.setColor(withAlpha(border, enabled ? 205 : 62));
        // A 4-pixel bar near the left edge, kept at least 3 px tall so short buttons still show
        // it.
        graphics.fillRect(innerBounds.x + 6, innerBounds.y + 6, 4, Math.max(3, innerBounds.height - 12));
        graphics.setColor(new Color(255, 255, 255, hovered && enabled ? 74 : 28));
        graphics.drawLine(innerBounds.x + 14, innerBounds.y + 3, innerBounds.x + innerBounds.width - 10,
                innerBounds.y + 3);

        graphics.setFont(new Font("SansSerif", Font.BOLD, fontSize));
        int textWidth = graphics.getFontMetrics().stringWidth(label);
        // Text is centered on raised, so the label moves up with the hover lift. Vertically,
        // (height - lineHeight)/2 + ascent centers the line box. For example, height 40, line
        // height 20 and ascent 15 put the baseline at y+25.
        int textX = raised.x + (raised.width - textWidth) / 2;
        int textY = raised.y + (raised.height - graphics.getFontMetrics().getHeight()) / 2
                + graphics.getFontMetrics().getAscent();
        graphics.setColor(new Color(0, 0, 0, 180));
        graphics.drawString(label, textX + 1, textY + 2);
        graphics.setColor(enabled ? TEXT : new Color(137, 145, 150));
        graphics.drawString(label, textX, textY);
    }

    /**
     * A field is a chamfered surface with corner 7.
     */
    public static void drawField(Graphics2D graphics, Rectangle bounds, boolean active, Color accent) {
        drawSurface(graphics, bounds, active, accent, 7);
    }

    /**
     * Selected takes priority over hovered. A selected row also gets a 2-pixel border and a left
     * accent bar.
     */
    public static void drawRow(Graphics2D graphics, Rectangle bounds, boolean selected, boolean hovered, Color accent) {
        Color upper = selected ? blend(new Color(29, 40, 46), accent, 0.28)
                : hovered ? blend(new Color(26, 36, 42), accent, 0.16) : new Color(24, 32, 37, 235);
        Color lower = selected ? blend(new Color(10, 17, 21), accent, 0.14) : new Color(10, 16, 20, 238);
        Polygon shape = chamfered(bounds, 6);
        graphics.setPaint(new GradientPaint(0, bounds.y, upper, 0, bounds.y + bounds.height, lower));
        graphics.fillPolygon(shape);
        graphics.setColor(selected ? withAlpha(accent, 225) : hovered ? withAlpha(accent, 110) : new Color(255, 255, 255, 30));
        graphics.setStroke(new BasicStroke(selected ? 2f : 1f));
        graphics.drawPolygon(shape);
        graphics.setStroke(new BasicStroke(1f));

        if (selected) {
            graphics.setColor(accent);
            graphics.fillRect(bounds.x + 5, bounds.y + 7, 4, Math.max(2, bounds.height - 14));
        }
    }

    /**
     * Unlike the other helpers this draws a plain rectangle, not a chamfered one. A selected slot
     * gets a 3-pixel GOLD border; otherwise it gets a 2-pixel faint white border.
     */
    public static void drawSlot(Graphics2D graphics, Rectangle bounds, boolean selected) {
        Color accent = selected ? GOLD : BLUE;
        Color upper = selected ? new Color(75, 78, 66, 245) : new Color(36, 45, 50, 245);
        Color lower = selected ? new Color(30, 33, 28, 248) : new Color(13, 19, 22, 248);
        graphics.setPaint(new GradientPaint(0, bounds.y, upper, 0, bounds.y + bounds.height, lower));
        graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        graphics.setColor(selected ? accent : new Color(255, 255, 255, 48));
        graphics.setStroke(new BasicStroke(selected ? 3f : 2f));
        graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        graphics.setStroke(new BasicStroke(1f));
        graphics.setColor(new Color(255, 255, 255, 22));
        graphics.drawLine(bounds.x + 3, bounds.y + 3, bounds.x + bounds.width - 3, bounds.y + 3);
    }

    /**
     * Tabs are always enabled 13-point buttons, using the accent only when selected and BLUE
     * otherwise. A selected tab also gets a 3-pixel underline inset 8 px on each side.
     */
    public static void drawTab(Graphics2D graphics, Rectangle bounds, String label, boolean selected, boolean hovered,
            Color accent) {
        drawButton(graphics, bounds, label, hovered, true, selected ? accent : BLUE, 13);
        if (selected) {
            graphics.setColor(accent);
            graphics.fillRect(bounds.x + 8, bounds.y + bounds.height - 5, bounds.width - 16, 3);
        }
    }

    /**
     * A null track or thumb draws nothing. The thumb uses GOLD when active and BLUE otherwise.
     */
    public static void drawScrollbar(Graphics2D graphics, Rectangle track, Rectangle thumb, boolean active) {
        if (track == null || thumb == null) {
            return;
        }
        graphics.setColor(new Color(5, 10, 13, 220));
        graphics.fillRoundRect(track.x, track.y, track.width, track.height, 6, 6);
        graphics.setColor(new Color(255, 255, 255, 35));
        graphics.drawRoundRect(track.x, track.y, track.width, track.height, 6, 6);

        Color accent = active ? GOLD : BLUE;
        graphics.setPaint(new GradientPaint(0, thumb.y, blend(new Color(73, 86, 92), accent, 0.45), 0,
                thumb.y + thumb.height, blend(new Color(20, 29, 34), accent, 0.24)));
        graphics.fillRoundRect(thumb.x, thumb.y, thumb.width, thumb.height, 5, 5);
        graphics.setColor(withAlpha(accent, 205));
        graphics.drawRoundRect(thumb.x, thumb.y, thumb.width, thumb.height, 5, 5);
    }

    public static void drawProgress(Graphics2D graphics, Rectangle bounds, double progress, Color accent) {
        graphics.setColor(new Color(5, 10, 13, 225));
        graphics.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        graphics.setColor(new Color(255, 255, 255, 35));
        graphics.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);

        // Progress is clamped to 0..1, scaled by the width and rounded. For example, width 200 and
        // progress 0.333 gives 66.6, which rounds to 67. At 0 the fill is skipped entirely.
        int filled = (int) Math.round(bounds.width * Math.max(0.0, Math.min(1.0, progress)));
        if (filled > 0) {
            // The gradient spans the full track width, not just the filled part, so a point keeps
            // its shade as the bar grows.
            graphics.setPaint(new GradientPaint(bounds.x, 0, accent.brighter(), bounds.x + bounds.width, 0, accent.darker()));
            graphics.fillRoundRect(bounds.x, bounds.y, filled, bounds.height, 6, 6);
        }
    }

    /**
     * Linear interpolation per RGB channel with the amount clamped to 0..1; the result keeps the
     * base alpha and ignores the tint's. For example, blending (25,33,38) toward (235,142,24) by
     * 0.13 gives red 25*0.87 + 235*0.13 = 52.3, which rounds to 52.
     */
    public static Color blend(Color base, Color tint, double amount) {
        double safeAmount = Math.max(0.0, Math.min(1.0, amount));
        double inverse = 1.0 - safeAmount;
        return new Color(
                (int) Math.round(base.getRed() * inverse + tint.getRed() * safeAmount),
                (int) Math.round(base.getGreen() * inverse + tint.getGreen() * safeAmount),
                (int) Math.round(base.getBlue() * inverse + tint.getBlue() * safeAmount),
                base.getAlpha());
    }

    /**
     * Keeps the RGB values and replaces only the alpha, clamped to 0..255.
     */
    public static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * The vertices run from the top edge around the right, bottom and left edges, cutting each
     * corner diagonally. The corner is clamped to half the shorter side so opposite cuts cannot
     * cross, and to at least 0. For example, a 20x10 rectangle with corner 12 gets cuts of 5, and
     * corner 0 yields a plain rectangle with repeated points.
     */
    public static Polygon chamfered(Rectangle bounds, int corner) {
        int safeCorner = Math.max(0, Math.min(corner, Math.min(bounds.width, bounds.height) / 2));
        return new Polygon(new int[] {
                bounds.x + safeCorner,
                bounds.x + bounds.width - safeCorner,
                bounds.x + bounds.width,
                bounds.x + bounds.width,
                bounds.x + bounds.width - safeCorner,
                bounds.x + safeCorner,
                bounds.x,
                bounds.x
        }, new int[] {
                bounds.y,
                bounds.y,
                bounds.y + safeCorner,
                bounds.y + bounds.height - safeCorner,
                bounds.y + bounds.height,
                bounds.y + bounds.height,
                bounds.y + bounds.height - safeCorner,
                bounds.y + safeCorner
        }, 8);
    }

    /**
     * When active, the top of the gradient mixes in 20% of the accent and the outline is a 2-pixel
     * accent border. When inactive, the top is a fixed dark color and the outline is a faint
     * 1-pixel white border.
     */
    private static void drawSurface(Graphics2D graphics, Rectangle bounds, boolean active, Color accent, int corner) {
        Polygon shape = chamfered(bounds, corner);
        graphics.setPaint(new GradientPaint(0, bounds.y, active ? blend(new Color(26, 37, 43), accent, 0.2)
                : new Color(18, 25, 29, 245), 0, bounds.y + bounds.height, new Color(7, 12, 15, 248)));
        graphics.fillPolygon(shape);
        graphics.setColor(active ? accent : new Color(255, 255, 255, 48));
        graphics.setStroke(new BasicStroke(active ? 2f : 1f));
        graphics.drawPolygon(shape);
        graphics.setStroke(new BasicStroke(1f));
    }

    /**
     * Four 7x3 ticks, each 12 px in from the left or right edge and 7 px in from the top or bottom
     * edge, placed symmetrically.
     */
    private static void drawCornerPixels(Graphics2D graphics, Rectangle bounds, Color accent) {
        graphics.setColor(withAlpha(accent, 185));
        graphics.fillRect(bounds.x + 12, bounds.y + 7, 7, 3);
        graphics.fillRect(bounds.x + bounds.width - 19, bounds.y + 7, 7, 3);
        graphics.fillRect(bounds.x + 12, bounds.y + bounds.height - 10, 7, 3);
        graphics.fillRect(bounds.x + bounds.width - 19, bounds.y + bounds.height - 10, 7, 3);
    }
}
