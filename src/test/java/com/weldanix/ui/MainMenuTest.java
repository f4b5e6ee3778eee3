/*
 * Draws the main menu signed in and signed out, then compares pixels and click results on the same
 * buttons. Signed in, each button returns its own action, and Settings opens from the pause
 * screen. Signed out, four buttons return NONE and look different, while Quit still works and
 * looks the same. The button rectangles are fixed screen coordinates for a 1280x720 window.
 */
package com.weldanix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldanix.game.GameScreen;
import com.weldanix.render.AssetPack;
import com.weldanix.render.TexturePack;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class MainMenuTest {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    // The main buttons as drawn in a 1280x720 window: a 478 px grid centred, rows 62 px apart from
    // y 518 (28 px above the bottom), Quit spanning the whole grid.
    private static final Rectangle LOAD_WORLD = new Rectangle(401, 518, 232, 50);
    private static final Rectangle CREATE_WORLD = new Rectangle(647, 518, 232, 50);
    private static final Rectangle SOCIAL = new Rectangle(401, 580, 232, 50);
    private static final Rectangle SERVERS = new Rectangle(647, 580, 232, 50);
    private static final Rectangle QUIT = new Rectangle(401, 642, 478, 50);

    @Test
    void signedInMenuOpensEveryScreenWhileSignedOutOnlyQuits() {
        MenuUi menu = new MenuUi(new TexturePack(), new AssetPack());
        BufferedImage signedIn = draw(menu, true, "Signed in as Aster.");
        // Both images come from the same MenuUi, so any difference between them comes from the
        // signed-in state and the status text.
        BufferedImage signedOut = draw(menu, false, "Could not reach the account service.");

        assertEquals(MenuAction.OPEN_LOAD_WORLD, click(menu, GameScreen.MAIN_MENU, LOAD_WORLD, true));
        assertEquals(MenuAction.OPEN_CREATE_WORLD, click(menu, GameScreen.MAIN_MENU, CREATE_WORLD, true));
        assertEquals(MenuAction.OPEN_SOCIAL, click(menu, GameScreen.MAIN_MENU, SOCIAL, true));
        assertEquals(MenuAction.OPEN_SERVERS, click(menu, GameScreen.MAIN_MENU, SERVERS, true));
        assertEquals(MenuAction.QUIT_GAME, click(menu, GameScreen.MAIN_MENU, QUIT, true));
        // Settings opens from the pause menu, third of its buttons.
        assertEquals(MenuAction.OPEN_SETTINGS,
                click(menu, GameScreen.PAUSED, new Rectangle(476, 376, 328, 48), true));

        // Signed out, each of these four buttons ignores clicks and must be drawn differently from
        // its signed-in look.
        for (Rectangle locked : new Rectangle[] {LOAD_WORLD, CREATE_WORLD, SOCIAL, SERVERS}) {
            assertEquals(MenuAction.NONE, click(menu, GameScreen.MAIN_MENU, locked, false));
            assertTrue(differs(signedIn, signedOut, locked), "a locked button is drawn as locked");
        }
        // Quit works and looks identical whether or not the player is signed in.
        assertEquals(MenuAction.QUIT_GAME, click(menu, GameScreen.MAIN_MENU, QUIT, false));
        assertFalse(differs(signedIn, signedOut, QUIT));
    }

    private static BufferedImage draw(MenuUi menu, boolean authenticated, String status) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        menu.draw(graphics, GameScreen.MAIN_MENU, WIDTH, HEIGHT, false, authenticated, status, "Aster");
        graphics.dispose();
        return image;
    }

    private static MenuAction click(MenuUi menu, GameScreen screen, Rectangle button, boolean authenticated) {
        // Clicks land on the integer centre of the button, for example 517,543 for Load World.
        return menu.handleClick(screen, (int) button.getCenterX(), (int) button.getCenterY(),
                WIDTH, HEIGHT, false, authenticated);
    }

    private static boolean differs(BufferedImage first, BufferedImage second, Rectangle area) {
        // Scans the area row by row and returns at the first differing pixel. An empty area
        // returns false.
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                if (first.getRGB(x, y) != second.getRGB(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
