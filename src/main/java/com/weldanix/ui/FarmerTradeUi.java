/*
 * Shows a trade dialog for one NPC, whose offers come from FarmerTradeTable using that NPC's trade
 * seed. The dialog counts as open while farmer is non-null. handleMousePressed only reports which
 * trade button or close button was hit, and the caller carries out the trade and may report back
 * through setStatus. draw shows each offer's cost, how much the player owns, and the reward, in
 * rows stacked at a fixed spacing from the panel's top.
 */
package com.weldanix.ui;

import com.weldanix.entity.FarmerTradeOffer;
import com.weldanix.entity.FarmerTradeTable;
import com.weldanix.entity.NpcEntitySnapshot;
import com.weldanix.render.TexturePack;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;

public final class FarmerTradeUi {
    private NpcEntitySnapshot farmer;
    private List<FarmerTradeOffer> offers = List.of();
    private int mouseX;
    private int mouseY;
    /**
     * open replaces this text and close sets it to empty.
     */
    private String status = "Choose one of Farmer Joe's current offers.";

    public void open(NpcEntitySnapshot farmer) {
        this.farmer = farmer;
        this.offers = FarmerTradeTable.offers(farmer.tradeSeed());
        this.status = "Trade ore for useful settlement supplies.";
    }

    public void close() {
        this.farmer = null;
        this.offers = List.of();
        this.status = "";
    }

    /**
     * Returns -1 while closed.
     */
    public long farmerId() { return farmer == null ? -1L : farmer.id(); }
    public boolean isOpen() { return farmer != null; }

    public void setMousePosition(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public void setStatus(String status) {
        // Null becomes empty because Graphics2D.drawString rejects a null string.
        this.status = status == null ? "" : status;
    }

    /**
     * Affordability and the tradingEnabled flag are not checked here, and draw only shows the
     * button as disabled, so the caller must check both before trading.
     */
    public Result handleMousePressed(int x, int y, int viewportWidth, int viewportHeight) {
        mouseX = x;
        mouseY = y;
        Rectangle panel = panelRect(viewportWidth, viewportHeight);
        if (closeRect(panel).contains(x, y)) return new Result(-1, true);
        for (int index = 0; index < offers.size(); index++) {
            // Only the trade button selects an offer, and a click elsewhere in the row returns
            // NONE.
            if (tradeButton(panel, index).contains(x, y)) return new Result(index, false);
        }
        return Result.NONE;
    }

    public void draw(
        Graphics2D graphics,
        int viewportWidth,
        int viewportHeight,
        TexturePack texturePack,
        SurvivalInventory inventory,
        boolean tradingEnabled
    ) {
        if (farmer == null) return;
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        VoxelUiTheme.drawDimOverlay(graphics, viewportWidth, viewportHeight, 175);

        Rectangle panel = panelRect(viewportWidth, viewportHeight);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.GOLD);
        VoxelUiTheme.drawTitle(graphics, "Trading with " + farmer.name(), panel.x + 28, panel.y + 43, VoxelUiTheme.GOLD);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
        graphics.setColor(new Color(191, 201, 190));
        graphics.drawString("Higher-tier ores unlock larger and more valuable trades.", panel.x + 29, panel.y + 65);
        drawButton(graphics, closeRect(panel), "Close", false, true);

        for (int index = 0; index < offers.size(); index++) {
            FarmerTradeOffer offer = offers.get(index);
            Rectangle row = offerRow(panel, index);
            boolean hovered = row.contains(mouseX, mouseY);
            VoxelUiTheme.drawRow(graphics, row, false, hovered, VoxelUiTheme.GOLD);

            texturePack.drawItemIcon(graphics, offer.costItem(), row.x + 18, row.y + 12, 48);
            texturePack.drawItemIcon(graphics, offer.rewardItem(), row.x + 300, row.y + 12, 48);
            graphics.setFont(new Font("SansSerif", Font.BOLD, 15));
            graphics.setColor(new Color(240, 236, 215));
            graphics.drawString(offer.costCount() + " x " + offer.costItem().displayName(), row.x + 76, row.y + 31);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
            // A null inventory counts as owning zero, which shows the count in red and disables
            // every trade button.
            int owned = inventory == null ? 0 : inventory.count(offer.costItem());
            graphics.setColor(owned >= offer.costCount() ? new Color(116, 226, 153) : new Color(224, 135, 126));
            graphics.drawString("You have " + owned, row.x + 76, row.y + 51);
            graphics.setColor(new Color(213, 186, 91));
            graphics.setFont(new Font("SansSerif", Font.BOLD, 22));
            graphics.drawString("→", row.x + 262, row.y + 42);
            graphics.setColor(new Color(240, 236, 215));
            graphics.setFont(new Font("SansSerif", Font.BOLD, 15));
            graphics.drawString(offer.rewardCount() + " x " + offer.rewardItem().displayName(), row.x + 358, row.y + 31);
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 12));
            graphics.setColor(new Color(181, 192, 184));
            graphics.drawString(offer.tierName() + " tier offer", row.x + 358, row.y + 51);
            // A button is enabled only when trading is allowed and the player owns enough, and the
            // label changes only with tradingEnabled.
            boolean enabled = tradingEnabled && owned >= offer.costCount();
            drawButton(graphics, tradeButton(panel, index), tradingEnabled ? "Trade" : "Survival Only", hovered, enabled);
        }

        graphics.setColor(new Color(190, 201, 192));
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
        graphics.drawString(status, panel.x + 29, panel.y + panel.height - 22);
    }

    private static void drawButton(Graphics2D graphics, Rectangle button, String text, boolean hovered, boolean enabled) {
        // The colour follows the label text, orange for "Close" and green for any other label.
        VoxelUiTheme.drawButton(graphics, button, text, hovered, enabled,
            text.equals("Close") ? VoxelUiTheme.ORANGE : VoxelUiTheme.GREEN, 13);
    }

    private static Rectangle panelRect(int viewportWidth, int viewportHeight) {
        // Width is clamped to 650..820 and height is fixed at 520, so a 1280-wide viewport gives
        // 820.
        int width = Math.min(820, Math.max(650, viewportWidth - 80));
        int height = 520;
        return new Rectangle((viewportWidth - width) / 2, (viewportHeight - height) / 2, width, height);
    }

    private static Rectangle closeRect(Rectangle panel) { return new Rectangle(panel.x + panel.width - 100, panel.y + 22, 72, 30); }
    /**
     * Rows are 82 high and 94 apart, starting 84 below the panel top, so the row at index 2 starts
     * at panel.y + 272.
     */
    private static Rectangle offerRow(Rectangle panel, int index) { return new Rectangle(panel.x + 26, panel.y + 84 + index * 94, panel.width - 52, 82); }
    /**
     * A 96x40 button sits 20 pixels in from the row's right edge, and 21 + 40 + 21 = 82 centres it
     * vertically.
     */
    private static Rectangle tradeButton(Rectangle panel, int index) { Rectangle row = offerRow(panel, index); return new Rectangle(row.x + row.width - 116, row.y + 21, 96, 40); }

    /**
     * offerIndex is -1 whenever no trade button was hit.
     */
    public record Result(int offerIndex, boolean closeRequested) {
        public static final Result NONE = new Result(-1, false);
    }
}
