/*
 * Draws every menu screen with Java2D and turns clicks, keys, wheel turns and drags on them into
 * edits of draft state or a MenuAction for the caller. draw and handleClick both dispatch on the
 * GameScreen and rebuild each screen's rectangles from the current width and height with the same
 * static layout helpers, so a control hit-tests exactly where it was painted. Callers prepare a
 * screen with the matching begin method, pass pointer moves to setMousePosition for hover effects,
 * and read results back through the draft getters after an action such as START_WORLD,
 * SAVE_WORLD_EDIT or APPLY_SETTINGS. The music slider's visibility is worked out while drawing and
 * then read when a click is handled.
 */
package com.weldanix.ui;

import com.weldanix.cosmetic.CapeType;
import com.weldanix.cosmetic.CapeWardrobe;
import com.weldanix.game.GameScreen;
import com.weldanix.input.ControllerBindings;
import com.weldanix.input.ControllerButton;
import com.weldanix.input.InputAction;
import com.weldanix.input.InputBinding;
import com.weldanix.input.KeyBindings;
import com.weldanix.render.AssetPack;
import com.weldanix.render.BlockOutlineMode;
import com.weldanix.render.RendererBackend;
import com.weldanix.render.TexturePack;
import com.weldanix.world.BlockType;
import com.weldanix.world.WorldInfo;
import com.weldanix.world.WorldSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class MenuUi {
    /**
     * Only the first six entries of worlds are drawn and hit-tested, and the list does not scroll.
     * A selection kept by setWorlds can still point past them, and Play, Edit and Delete then act
     * on that unseen world.
     */
    private static final int VISIBLE_WORLD_ROWS = 6;
    private static final int MAIN_BUTTON_WIDTH = 232;
    private static final int MAIN_BUTTON_GAP = 14;
    /**
     * Two buttons plus the gap between them: 232 * 2 + 14 = 478 px. The panel, the error text and
     * the status badge are all centred on this width.
     */
    private static final int MAIN_BUTTON_GRID_WIDTH = MAIN_BUTTON_WIDTH * 2 + MAIN_BUTTON_GAP;
    private static final int MAIN_BUTTON_HEIGHT = 50;
    /**
     * Vertical distance between row tops, which is the 50 px button height plus a 12 px gap.
     */
    private static final int MAIN_BUTTON_STEP = 62;
    /**
     * Indexed by main button position through floorMod, so a sixth button at index 5 would reuse
     * the first colour.
     */
    private static final Color[] MAIN_BUTTON_ACCENTS = {
        new Color(112, 190, 34),
        new Color(235, 142, 24),
        new Color(34, 161, 220),
        new Color(160, 96, 214),
        new Color(238, 194, 43)
    };
    /**
     * Formats lastPlayedMillis in the JVM's default time zone. The pattern puts two spaces between
     * the date and the time.
     */
    private static final DateTimeFormatter WORLD_DATE_FORMAT =
        DateTimeFormatter.ofPattern("MMM d, yyyy  h:mm a").withZone(ZoneId.systemDefault());
    private final TexturePack texturePack;
    private final BufferedImage logo;
    /**
     * Ascending refresh rates followed by a trailing 0 that stands for unlimited.
     * settingsFpsCapIndex always points into this array, and the FPS buttons clamp it to the
     * array's bounds.
     */
    private final int[] supportedFpsCaps;

    /**
     * Draft for the create screen. Its seed is replaced as soon as the typed seed text parses, and
     * worldDraft() replaces it again with randomSeedDraft when the text is blank.
     */
    private WorldSettings worldDraft = WorldSettings.devFlatWorld().withName("New World");
    private WorldSettings editDraft = WorldSettings.devFlatWorld();
    /**
     * Working copy of the open world's settings on the settings screen. Only the clicks on this
     * screen change it, and callers read it back through settingsDraft().
     */
    private WorldSettings settingsDraft = WorldSettings.devFlatWorld();
    /**
     * Always an immutable list, because setWorlds stores List.copyOf of whatever it is given.
     */
    private List<WorldInfo> worlds = List.of();
    private String editWorldId = "";
    /**
     * -1 means nothing is selected. selectedWorld() range-checks this index against worlds, so a
     * stale index yields null rather than an exception.
     */
    private int selectedWorldIndex = -1;
    private int settingsFpsCapIndex;
    private BlockOutlineMode settingsOutlineMode = BlockOutlineMode.FULL_3D;
    private boolean settingsShadowsEnabled = true;
    private boolean settingsFogEnabled = true;
    private RendererBackend settingsRendererBackend = RendererBackend.GPU_OPENGL;
    private boolean settingsParticlesEnabled = true;
    private double settingsGameMusicVolume = 0.55;
    private double settingsSoundEffectsVolume = 0.80;
    /**
     * -1 when no drag is active. Otherwise it holds the row being dragged: 0 for the music row and
     * 1 for the sound effects row, matching the row indices on the Sounds page.
     */
    private int settingsAudioDragging = -1;
    /**
     * When false, the Items on Death and Can Use Cheats rows lose their toggles and clicks on them
     * are ignored.
     */
    private boolean settingsWorldOwner = true;
    /**
     * Fraction of a day in [0, 1). formatWorldTime turns 0.25 into 12:00, so the default shows
     * midday.
     */
    private double settingsDayPhase = 0.25;
    private List<CapeType> settingsOwnedCapes = List.of();
    private Map<CapeType, Integer> settingsCapeEquippedCounts = Map.of();
    /**
     * The cape that will be applied. It changes only when an unlocked carousel entry is equipped.
     */
    private CapeType settingsCape = CapeType.NONE;
    /**
     * The cape currently shown in the carousel, which may be locked. It is separate from
     * settingsCape so the player can browse without equipping anything.
     */
    private CapeType settingsCapeSelection = CapeType.NONE;
    private KeyBindings settingsKeyBindings = KeyBindings.defaults();
    private ControllerBindings settingsControllerBindings = ControllerBindings.defaults();
    /**
     * Non-null while a keyboard row waits for its next key, mouse button or wheel turn. Changing
     * tab, changing page or resetting clears it.
     */
    private InputAction settingsRebindingAction;
    /**
     * Index of the first of the five visible rows on the Controls page. The wheel handler keeps it
     * between 0 and itemCount - 5.
     */
    private int settingsControlScroll;
    private ControlPage settingsControlPage = ControlPage.KEYBOARD_MOUSE;
    private SettingsCategory settingsCategory = SettingsCategory.VIDEO;
    private boolean editingWorldName = true;
    private boolean editingSeed;
    /**
     * The raw seed text as typed. It may be blank, which means a random seed, or a lone "-" that
     * is not yet a number.
     */
    private String seedDraftText = "";
    /**
     * Field initialisers run in order, so worldDraft already exists here. This seed is put back
     * whenever the seed text is erased and is used when the text stays blank.
     */
    private long randomSeedDraft = worldDraft.seed();
    /**
     * Set by the first Delete click. The second click returns DELETE_SELECTED_WORLD. Selecting a
     * row, Back, setWorlds and beginLoadWorlds all disarm it.
     */
    private boolean deleteArmed;
    private String errorMessage = "";
    /**
     * volatile so that a position written through setMousePosition on one thread is seen by
     * drawing code on another thread. The value -1 puts the pointer outside every control, so
     * nothing shows hover.
     */
    private volatile int mouseX = -1;
    private volatile int mouseY = -1;
    private boolean mainMenuMusicMuted;
    private double mainMenuMusicVolume = 0.65;
    /**
     * True from a click on the menu music slider until finishMainMenuMusicDrag. While it is set,
     * drag events move the volume and the slider stays shown.
     */
    private boolean mainMenuMusicDragging;
    /**
     * Written by drawMainMenuMusicControl and read by handleMainMenuClick. A click can only grab
     * the slider if the last frame drawn showed it.
     */
    private boolean mainMenuMusicSliderVisible;

    /**
     * Probes the display modes once here, then starts the FPS choice at the highest detected
     * refresh rate, which is the entry just before the trailing unlimited 0.
     */
    public MenuUi(TexturePack texturePack, AssetPack assetPack) {
        this.texturePack = texturePack;
        this.logo = assetPack.logo();
        this.supportedFpsCaps = detectSupportedFpsCaps();
        this.settingsFpsCapIndex = defaultFpsCapIndex(supportedFpsCaps);
    }

    /**
     * Hover state is sampled from these coordinates on the next draw, so each control lights up
     * according to the last reported position.
     */
    public void setMousePosition(int mouseX, int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /**
     * Resets the create screen to a fresh flat world named "New World" with the name field
     * focused. The seed text is cleared, so the seed falls back to the draft's own seed unless
     * digits are typed.
     */
    public void beginCreateWorld() {
        worldDraft = WorldSettings.devFlatWorld().withName("New World");
        editingWorldName = true;
        editingSeed = false;
        seedDraftText = "";
        randomSeedDraft = worldDraft.seed();
        errorMessage = "";
    }

    /**
     * Keeps the selection on the same world id across reloads. For example, if "b" was selected at
     * index 1 and the new list is [a, c, b], the index becomes 2. If the id is gone the first
     * world is selected, and an empty list leaves -1. selectedWorld() must run before the list is
     * replaced so that it reads the old entry.
     */
    public void setWorlds(List<WorldInfo> worlds) {
        String selectedId = selectedWorld() == null ? "" : selectedWorld().id();
        this.worlds = List.copyOf(worlds);
        selectedWorldIndex = -1;
        for (int i = 0; i < this.worlds.size(); i++) {
            if (this.worlds.get(i).id().equals(selectedId)) {
                selectedWorldIndex = i;
                break;
            }
        }
        if (selectedWorldIndex < 0 && !this.worlds.isEmpty()) {
            selectedWorldIndex = 0;
        }
        deleteArmed = false;
    }

    /**
     * Clears the armed delete and any error, and selects the first world when nothing is selected
     * and the list is not empty.
     */
    public void beginLoadWorlds() {
        deleteArmed = false;
        errorMessage = "";
        if (selectedWorldIndex < 0 && !worlds.isEmpty()) {
            selectedWorldIndex = 0;
        }
    }

    /**
     * Starts editing from the world's stored settings. The seed text is not touched because the
     * edit screen only shows the seed.
     */
    public void beginEditWorld(WorldInfo worldInfo) {
        editWorldId = worldInfo.id();
        editDraft = worldInfo.settings();
        editingWorldName = true;
        editingSeed = false;
        errorMessage = "";
    }

    /**
     * Loads every settings control from the current game values before the screen opens. Volumes
     * are clamped to [0, 1], the day phase is wrapped into [0, 1), an FPS cap that is not
     * supported snaps to the nearest supported one, and null bindings become defaults. The screen
     * always opens on the Video tab and the keyboard page with nothing being rebound.
     */
    public void beginSettings(WorldSettings settings, int currentFpsCap, BlockOutlineMode currentOutlineMode,
                              boolean currentShadowsEnabled, boolean currentFogEnabled,
                              RendererBackend currentRendererBackend, boolean currentParticlesEnabled,
                              double currentGameMusicVolume, double currentSoundEffectsVolume,
                              double currentDayPhase, boolean worldOwner,
                              CapeWardrobe capeWardrobe, KeyBindings keyBindings,
                              ControllerBindings controllerBindings) {
        this.settingsDraft = settings;
        this.settingsFpsCapIndex = nearestFpsCapIndex(currentFpsCap);
        this.settingsOutlineMode = currentOutlineMode;
        this.settingsShadowsEnabled = currentShadowsEnabled;
        this.settingsFogEnabled = currentFogEnabled;
        this.settingsRendererBackend = currentRendererBackend;
        this.settingsParticlesEnabled = currentParticlesEnabled;
        this.settingsGameMusicVolume = clampVolume(currentGameMusicVolume);
        this.settingsSoundEffectsVolume = clampVolume(currentSoundEffectsVolume);
        this.settingsAudioDragging = -1;
        this.settingsWorldOwner = worldOwner;
        // Wraps any phase into [0, 1). For example, -0.25 becomes 0.75.
        this.settingsDayPhase = positiveModulo(currentDayPhase, 1.0);
        // This has to run before the next line, because the carousel opens on the equipped cape
        // that it sets.
        setSettingsCapeWardrobe(capeWardrobe);
        this.settingsCapeSelection = settingsCape;
        this.settingsKeyBindings = keyBindings == null ? KeyBindings.defaults() : keyBindings.copy();
        this.settingsControllerBindings = controllerBindings == null
            ? ControllerBindings.defaults() : controllerBindings.copy();
        this.settingsRebindingAction = null;
        this.settingsControlScroll = 0;
        this.settingsControlPage = ControlPage.KEYBOARD_MOUSE;
        this.settingsCategory = SettingsCategory.VIDEO;
        // Neither text field is focused, so typing does nothing until the create or edit screen
        // focuses one again.
        editingWorldName = false;
        editingSeed = false;
        errorMessage = "";
    }

    /**
     * A blank seed text means the random seed chosen when the draft was started. Otherwise the
     * draft already holds the last value that parsed. A lone "-" keeps the previous seed, but the
     * create click handler refuses to start while the text is incomplete. The name is trimmed, and
     * a blank name becomes "New World".
     */
    public WorldSettings worldDraft() {
        WorldSettings finalized = seedDraftText.isBlank()
            ? worldDraft.withSeed(randomSeedDraft)
            : worldDraft;
        return finalized.withName(cleanWorldName(finalized.name()));
    }

    public WorldSettings settingsDraft() {
        return settingsDraft;
    }

    public CapeType settingsCape() {
        return settingsCape;
    }

    /**
     * Returns copy() of the working bindings, so callers do not receive the object that the
     * settings screen keeps editing.
     */
    public KeyBindings settingsKeyBindings() {
        return settingsKeyBindings.copy();
    }

    public ControllerBindings settingsControllerBindings() {
        return settingsControllerBindings.copy();
    }

    /**
     * Returns true when the key was used for rebinding, so the caller should not treat it as a
     * normal key press. Escape cancels the rebinding without changing the existing binding, and it
     * is still reported as consumed.
     */
    public boolean captureSettingsKeyBinding(int keyCode) {
        if (settingsCategory != SettingsCategory.CONTROLS
            || settingsControlPage != ControlPage.KEYBOARD_MOUSE
            || settingsRebindingAction == null) {
            return false;
        }
        if (keyCode != KeyEvent.VK_ESCAPE) {
            settingsKeyBindings.bind(settingsRebindingAction, InputBinding.key(keyCode));
        }
        settingsRebindingAction = null;
        return true;
    }

    /**
     * Binds whatever mouse button was pressed to the waiting action. It returns false when nothing
     * is waiting, so the click goes on to normal handling.
     */
    public boolean captureSettingsMouseBinding(int button) {
        if (settingsCategory != SettingsCategory.CONTROLS
            || settingsControlPage != ControlPage.KEYBOARD_MOUSE
            || settingsRebindingAction == null) {
            return false;
        }
        settingsKeyBindings.bind(settingsRebindingAction, InputBinding.mouse(button));
        settingsRebindingAction = null;
        return true;
    }

    /**
     * While a keyboard action waits for input, the wheel direction itself becomes the binding: a
     * negative rotation binds wheel up and a positive one binds wheel down. Otherwise each event
     * scrolls one row in the direction of its sign, whatever its size. With 12 actions, for
     * example, the scroll stays within 0..7. The method returns true on the Controls tab even when
     * the scroll is already at a limit.
     */
    public boolean handleSettingsWheel(int rotation) {
        if (settingsCategory != SettingsCategory.CONTROLS || rotation == 0) {
            return false;
        }
        if (settingsControlPage == ControlPage.KEYBOARD_MOUSE && settingsRebindingAction != null) {
            settingsKeyBindings.bind(settingsRebindingAction,
                rotation < 0 ? InputBinding.wheelUp() : InputBinding.wheelDown());
            settingsRebindingAction = null;
            return true;
        }
        int itemCount = settingsControlPage == ControlPage.KEYBOARD_MOUSE
            ? InputAction.values().length : ControllerButton.values().length;
        // Five rows fit on the page, so the last scroll position shows the last five items. Lists
        // of five or fewer items cannot scroll.
        int maximumScroll = Math.max(0, itemCount - 5);
        settingsControlScroll = Math.max(0,
            Math.min(maximumScroll, settingsControlScroll + Integer.signum(rotation)));
        return true;
    }

    /**
     * A null wardrobe is treated as empty, so the owned list, the equipped cape and the equip
     * counts all come from CapeWardrobe.empty().
     */
    public void setSettingsCapeWardrobe(CapeWardrobe capeWardrobe) {
        CapeWardrobe wardrobe = capeWardrobe == null ? CapeWardrobe.empty() : capeWardrobe;
        settingsOwnedCapes = wardrobe.ownedCapes();
        settingsCape = wardrobe.equippedCape();
        settingsCapeEquippedCounts = wardrobe.equippedCounts();
    }

    /**
     * Applies the same name cleanup as worldDraft(), so a blank edited name is saved as "New
     * World".
     */
    public WorldSettings editDraft() {
        return editDraft.withName(cleanWorldName(editDraft.name()));
    }

    public String editWorldId() {
        return editWorldId;
    }

    public WorldInfo selectedWorld() {
        if (selectedWorldIndex < 0 || selectedWorldIndex >= worlds.size()) {
            return null;
        }
        return worlds.get(selectedWorldIndex);
    }

    public int settingsFpsCap() {
        // This is the FPS cap value, not the index. A result of 0 means unlimited.
        return supportedFpsCaps[settingsFpsCapIndex];
    }

    public BlockOutlineMode settingsOutlineMode() {
        return settingsOutlineMode;
    }

    public boolean settingsShadowsEnabled() {
        return settingsShadowsEnabled;
    }

    public boolean settingsFogEnabled() {
        return settingsFogEnabled;
    }

    public RendererBackend settingsRendererBackend() {
        return settingsRendererBackend;
    }

    public boolean settingsParticlesEnabled() {
        return settingsParticlesEnabled;
    }

    public double settingsGameMusicVolume() {
        return settingsGameMusicVolume;
    }

    public double settingsSoundEffectsVolume() {
        return settingsSoundEffectsVolume;
    }

    /**
     * Only acts after a click on a volume slider has started a drag on the Sounds tab. width and
     * height are the screen size, which is used to rebuild the slider position under the pointer.
     */
    public boolean handleSettingsAudioDrag(int x, int width, int height) {
        if (settingsCategory != SettingsCategory.SOUNDS || settingsAudioDragging < 0) {
            return false;
        }
        updateSettingsAudioVolume(x, width, height, settingsAudioDragging);
        return true;
    }

    /**
     * Returns whether a drag was in progress, so the caller can tell that a release ended a slider
     * drag.
     */
    public boolean finishSettingsAudioDrag() {
        boolean wasDragging = settingsAudioDragging >= 0;
        settingsAudioDragging = -1;
        return wasDragging;
    }

    public double settingsDayPhase() {
        return settingsDayPhase;
    }

    public int defaultFpsCap() {
        // The highest detected refresh rate, or the only entry if the array has one.
        return supportedFpsCaps[defaultFpsCapIndex(supportedFpsCaps)];
    }

    /**
     * Maps any requested cap to a supported one. With caps [30, 60, 144, 0], a request for 100
     * gives 60, because its distance of 40 beats 144's distance of 44. A request for 0 gives 0.
     */
    public int supportedFpsCap(int fpsCap) {
        return supportedFpsCaps[nearestFpsCapIndex(fpsCap)];
    }

    public void setErrorMessage(String errorMessage) {
        // A null message is stored as an empty string, which every screen treats as no error.
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    public void clearErrorMessage() {
        errorMessage = "";
    }

    public void setMainMenuMusicState(boolean muted, double volume) {
        mainMenuMusicMuted = muted;
        // Out-of-range values are clamped. For example, 1.4 is stored as 1.0.
        mainMenuMusicVolume = Math.max(0.0, Math.min(1.0, volume));
    }

    public boolean mainMenuMusicMuted() {
        return mainMenuMusicMuted;
    }

    public double mainMenuMusicVolume() {
        return mainMenuMusicVolume;
    }

    /**
     * Only the horizontal position matters: the volume follows x across the slider, and y is
     * ignored once a drag has started.
     */
    public boolean handleMainMenuMusicDrag(int x, int y, int width) {
        if (!mainMenuMusicDragging) {
            return false;
        }
        updateMainMenuMusicVolume(x, width);
        return true;
    }

    public boolean finishMainMenuMusicDrag() {
        boolean wasDragging = mainMenuMusicDragging;
        mainMenuMusicDragging = false;
        return wasDragging;
    }

    /**
     * Sets antialiasing on the caller's graphics and leaves it on. A screen with no branch here
     * draws nothing, and the caller is expected to have painted the world or background
     * underneath.
     */
    public void draw(Graphics2D graphics, GameScreen screen, int width, int height, boolean hasWorld,
                     boolean authenticated, String authenticationStatus, String username) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (screen == GameScreen.MAIN_MENU) {
            drawMainMenu(graphics, width, height, authenticated, authenticationStatus, username);
        } else if (screen == GameScreen.LOAD_WORLD) {
            drawLoadWorldMenu(graphics, width, height);
        } else if (screen == GameScreen.CREATE_WORLD) {
            drawEditor(graphics, width, height, "Create World", worldDraft, EditorMode.CREATE);
        } else if (screen == GameScreen.EDIT_WORLD) {
            drawEditor(graphics, width, height, "Edit World", editDraft, EditorMode.WORLD_EDIT);
        } else if (screen == GameScreen.PAUSED) {
            drawPauseMenu(graphics, width, height);
        } else if (screen == GameScreen.DEAD) {
            drawDeathMenu(graphics, width, height);
        } else if (screen == GameScreen.SETTINGS) {
            drawSettingsMenu(graphics, width, height);
        }
    }

    /**
     * Uses the same screen order as draw. Screens without a click handler always get NONE.
     */
    public MenuAction handleClick(GameScreen screen, int x, int y, int width, int height, boolean hasWorld,
                                  boolean authenticated) {
        if (screen == GameScreen.MAIN_MENU) {
            return handleMainMenuClick(x, y, width, height, authenticated);
        }
        if (screen == GameScreen.LOAD_WORLD) {
            return handleLoadWorldClick(x, y, width, height);
        }
        if (screen == GameScreen.CREATE_WORLD) {
            return handleCreateWorldClick(x, y, width, height);
        }
        if (screen == GameScreen.EDIT_WORLD) {
            return handleEditWorldClick(x, y, width, height);
        }
        if (screen == GameScreen.PAUSED) {
            return handlePauseClick(x, y, width, height);
        }
        if (screen == GameScreen.DEAD) {
            return handleDeathClick(x, y, width, height);
        }
        if (screen == GameScreen.SETTINGS) {
            return handleSettingsClick(x, y, width, height);
        }
        return MenuAction.NONE;
    }

    /**
     * Handles Backspace only. Printable characters go through handleKeyTyped. The seed is edited
     * only on the create screen. After a deletion, a complete number becomes the seed and an empty
     * field restores the random seed. A lone "-" left behind does not change the seed: "-12"
     * becomes "-1" and sets -1, and then "-" leaves -1 in place.
     */
    public void handleKeyPressed(GameScreen screen, KeyEvent event) {
        if (screen != GameScreen.CREATE_WORLD && screen != GameScreen.EDIT_WORLD) {
            return;
        }

        WorldSettings draft = screen == GameScreen.CREATE_WORLD ? worldDraft : editDraft;
        if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE
            && screen == GameScreen.CREATE_WORLD
            && editingSeed
            && !seedDraftText.isEmpty()) {
            seedDraftText = seedDraftText.substring(0, seedDraftText.length() - 1);
            if (isCompleteSeed(seedDraftText)) {
                worldDraft = worldDraft.withSeed(Long.parseLong(seedDraftText));
            } else if (seedDraftText.isBlank()) {
                worldDraft = worldDraft.withSeed(randomSeedDraft);
            }
            errorMessage = "";
            return;
        }
        // Name deletion needs the name field to be focused. Clicking the seed row turns name focus
        // off, so Backspace while editing an empty seed does not reach the name.
        if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE && editingWorldName && !draft.name().isEmpty()) {
            draft = draft.withName(draft.name().substring(0, draft.name().length() - 1));
            if (screen == GameScreen.CREATE_WORLD) {
                worldDraft = draft;
            } else {
                editDraft = draft;
            }
        }
    }

    /**
     * The seed accepts digits anywhere and a minus sign only as the first character, with at most
     * 20 characters, which is enough for a sign and the 19 digits of a long. Each new candidate
     * must parse as a long. A digit that would overflow, as in 9223372036854775808, is simply
     * dropped.
     */
    public void handleKeyTyped(GameScreen screen, KeyEvent event) {
        if (screen == GameScreen.CREATE_WORLD && editingSeed) {
            char keyChar = event.getKeyChar();
            boolean validCharacter = Character.isDigit(keyChar)
                || (keyChar == '-' && seedDraftText.isEmpty());
            if (!validCharacter || seedDraftText.length() >= 20) {
                return;
            }
            String candidate = seedDraftText + keyChar;
            // A lone minus is kept as text but cannot be parsed yet, so the draft seed stays as it
            // was.
            if (candidate.equals("-")) {
                seedDraftText = candidate;
                return;
            }
            try {
                long seed = Long.parseLong(candidate);
                seedDraftText = candidate;
                worldDraft = worldDraft.withSeed(seed);
                errorMessage = "";
            } catch (NumberFormatException ignored) {
            }
            return;
        }

        // Name typing needs a world editor with the name field focused. Seed typing on the create
        // screen has already returned above.
        if ((screen != GameScreen.CREATE_WORLD && screen != GameScreen.EDIT_WORLD) || !editingWorldName) {
            return;
        }

        WorldSettings draft = screen == GameScreen.CREATE_WORLD ? worldDraft : editDraft;
        char keyChar = event.getKeyChar();
        // Accepts printable ASCII only, from space (32) up to tilde (126), and stops at 28
        // characters.
        if (keyChar >= 32 && keyChar < 127 && draft.name().length() < 28) {
            draft = draft.withName(draft.name() + keyChar);
            if (screen == GameScreen.CREATE_WORLD) {
                worldDraft = draft;
            } else {
                editDraft = draft;
            }
        }
    }

    /**
     * Paints in layers from back to front: shading, logo, music control, button panel, buttons,
     * then the error line and status badge above the panel. When not authenticated the first four
     * buttons are drawn disabled, and handleMainMenuClick ignores them, while Quit stays active.
     */
    private void drawMainMenu(Graphics2D graphics, int width, int height, boolean authenticated,
                              String authenticationStatus, String username) {
        drawMainMenuBackdrop(graphics, width, height);
        drawMainMenuLogo(graphics, width, height);
        drawMainMenuMusicControl(graphics, width);

        int buttonX = mainButtonX(width);
        int buttonY = mainButtonStartY(height);
        drawMainMenuButtonPanel(graphics, buttonX, buttonY);
        drawMainMenuButton(graphics, mainButton(buttonX, buttonY, 0), "Load World", 0, authenticated);
        drawMainMenuButton(graphics, mainButton(buttonX, buttonY, 1), "Create World", 1, authenticated);
        drawMainMenuButton(graphics, mainButton(buttonX, buttonY, 2), "Social", 2, authenticated);
        drawMainMenuButton(graphics, mainButton(buttonX, buttonY, 3), "Servers", 3, authenticated);
        drawMainMenuButton(graphics, mainButton(buttonX, buttonY, 4), "Quit", 4, true);
        // A reason set on the way back to the main menu, such as a lost connection, shows above
        // the status badge; the sign-in status itself is already on the badge.
        if (!errorMessage.isBlank() && !errorMessage.equals(authenticationStatus)) {
            graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
            graphics.setColor(new Color(255, 118, 108));
            int errorWidth = graphics.getFontMetrics().stringWidth(errorMessage);
            graphics.drawString(errorMessage, buttonX + (MAIN_BUTTON_GRID_WIDTH - errorWidth) / 2, buttonY - 40);
        }

        // A signed-in user with a non-blank name is shown by name. Otherwise the caller's status
        // text is shown as is, and no badge is drawn when that text is null or blank.
        String status = authenticated && username != null && !username.isBlank()
            ? "Authenticated as " + username
            : authenticationStatus;
        if (status == null || status.isBlank()) {
            return;
        }
        graphics.setFont(new Font("SansSerif", Font.BOLD, 15));
        // Green when signed in, amber while the status begins with "Authenticating", and red for
        // any other status such as a failure.
        Color statusColor = authenticated ? new Color(112, 232, 159)
            : status.startsWith("Authenticating") ? new Color(255, 224, 127)
            : new Color(255, 138, 128);
        int textWidth = graphics.getFontMetrics().stringWidth(status);
        // The badge is the text width plus 17 px padding on each side, capped at 456 px, and it is
        // centred over the 478 px grid just above the panel.
        int badgeWidth = Math.min(456, textWidth + 34);
        int badgeX = buttonX + (MAIN_BUTTON_GRID_WIDTH - badgeWidth) / 2;
        int badgeY = buttonY - 29;
        Polygon badge = chamferedRectangle(new Rectangle(badgeX, badgeY, badgeWidth, 24), 6);
        graphics.setColor(new Color(10, 14, 18, 218));
        graphics.fillPolygon(badge);
        graphics.setColor(new Color(statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue(), 178));
        graphics.drawPolygon(badge);
        graphics.setColor(statusColor);
        graphics.drawString(status, badgeX + (badgeWidth - textWidth) / 2, badgeY + 17);
    }

    /**
     * Adds four translucent gradients over whatever is already drawn: a top fade over the upper
     * half, a darkening from two fifths of the height down, and a side vignette on each edge. For
     * a 1280 px window each vignette is max(120, 256) = 256 px wide.
     */
    private void drawMainMenuBackdrop(Graphics2D graphics, int width, int height) {
        GradientPaint topShade = new GradientPaint(0, 0, new Color(4, 8, 12, 170),
            0, Math.max(1, height / 2), new Color(4, 8, 12, 0));
        graphics.setPaint(topShade);
        graphics.fillRect(0, 0, width, Math.max(1, height / 2));

        GradientPaint bottomShade = new GradientPaint(0, Math.max(1, height * 2 / 5), new Color(4, 7, 10, 0),
            0, height, new Color(3, 5, 7, 205));
        graphics.setPaint(bottomShade);
        graphics.fillRect(0, height * 2 / 5, width, height - height * 2 / 5);

        int sideWidth = Math.max(120, width / 5);
        graphics.setPaint(new GradientPaint(0, 0, new Color(1, 4, 6, 118),
            sideWidth, 0, new Color(1, 4, 6, 0)));
        graphics.fillRect(0, 0, sideWidth, height);
        graphics.setPaint(new GradientPaint(width - sideWidth, 0, new Color(1, 4, 6, 0),
            width, 0, new Color(1, 4, 6, 118)));
        graphics.fillRect(width - sideWidth, 0, sideWidth, height);
    }

    /**
     * Without a logo image a text title is drawn instead. Otherwise the logo keeps its aspect
     * ratio and fits within 68% of the width and 66% of the height. For a 1000x500 logo on a
     * 1280x720 window the scale is min(0.8704, 0.9504), giving 870x435 centred horizontally.
     */
    private void drawMainMenuLogo(Graphics2D graphics, int width, int height) {
        if (logo == null) {
            graphics.setFont(new Font("SansSerif", Font.BOLD, Math.max(44, height / 10)));
            graphics.setColor(new Color(247, 202, 48));
            drawCenteredText(graphics, "VOXEL 2", width / 2, Math.max(90, height / 4));
            return;
        }

        double scale = Math.min(width * 0.68 / logo.getWidth(), height * 0.66 / logo.getHeight());
        int drawWidth = Math.max(1, (int) Math.round(logo.getWidth() * scale));
        int drawHeight = Math.max(1, (int) Math.round(logo.getHeight() * scale));
        int drawX = (width - drawWidth) / 2;
        int drawY = Math.max(12, height / 40);
        // Bilinear filtering smooths the resized logo. The previous interpolation hint is put back
        // afterwards, but only if one had been set.
        Object previousInterpolation = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(logo, drawX, drawY, drawWidth, drawHeight, null);
        if (previousInterpolation != null) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previousInterpolation);
        }
    }

    /**
     * Three rows span 2 * 62 + 50 = 174 px. The panel extends 23 px past the grid on each side, 37
     * px above it to hold the status badge, and 20 px below it, so it is 524 x 231.
     */
    private void drawMainMenuButtonPanel(Graphics2D graphics, int buttonX, int buttonY) {
        int groupHeight = 2 * MAIN_BUTTON_STEP + MAIN_BUTTON_HEIGHT;
        Rectangle shadowBounds = new Rectangle(
            buttonX - 23, buttonY - 37, MAIN_BUTTON_GRID_WIDTH + 46, groupHeight + 57);
        // The drop shadow is the same chamfered shape moved 5 px right and 6 px down, and it is
        // filled before the panel so the panel covers most of it.
        Polygon shadow = chamferedRectangle(new Rectangle(
            shadowBounds.x + 5, shadowBounds.y + 6, shadowBounds.width, shadowBounds.height), 13);
        graphics.setColor(new Color(0, 0, 0, 118));
        graphics.fillPolygon(shadow);

        Polygon panel = chamferedRectangle(shadowBounds, 13);
        graphics.setPaint(new GradientPaint(0, shadowBounds.y, new Color(17, 24, 29, 226),
            0, shadowBounds.y + shadowBounds.height, new Color(7, 11, 15, 238)));
        graphics.fillPolygon(panel);
        graphics.setColor(new Color(238, 194, 43, 128));
        graphics.setStroke(new BasicStroke(1.4f));
        graphics.drawPolygon(panel);
        // The stroke is reset to 1 px so later outlines drawn with the same graphics are not
        // thickened.
        graphics.setStroke(new BasicStroke(1.0f));
    }

    /**
     * A hovered button is drawn 2 px higher. A disabled button uses a grey accent, never shows
     * hover, and draws every accent element with lower alpha. Layers go from shadow to outer
     * accent fill, inner gradient, left accent bar, top highlight line, two corner squares, and
     * finally the label with a 2 px drop shadow.
     */
    private void drawMainMenuButton(Graphics2D graphics, Rectangle button, String label, int accentIndex,
                                    boolean enabled) {
        boolean hovered = enabled && button.contains(mouseX, mouseY);
        Color accent = enabled
            ? MAIN_BUTTON_ACCENTS[Math.floorMod(accentIndex, MAIN_BUTTON_ACCENTS.length)]
            : new Color(100, 108, 112);
        Rectangle raised = hovered
            ? new Rectangle(button.x, button.y - 2, button.width, button.height)
            : button;

        Polygon shadow = chamferedRectangle(new Rectangle(
            raised.x + 4, raised.y + 5, raised.width, raised.height), 9);
        graphics.setColor(new Color(0, 0, 0, 155));
        graphics.fillPolygon(shadow);

        Polygon outer = chamferedRectangle(raised, 9);
        graphics.setColor(new Color(
            accent.getRed(), accent.getGreen(), accent.getBlue(), enabled ? 235 : 120));
        graphics.fillPolygon(outer);

        Rectangle innerBounds = new Rectangle(raised.x + 3, raised.y + 3,
            raised.width - 6, raised.height - 6);
        Polygon inner = chamferedRectangle(innerBounds, 7);
        // The inner gradient mixes dark greys with the accent: 34% and 21% when hovered, 15% and
        // 7% when idle, and only 4% and 2% when disabled.
        Color upper = hovered ? blend(new Color(23, 31, 37), accent, 0.34)
            : blend(new Color(22, 29, 34), accent, enabled ? 0.15 : 0.04);
        Color lower = hovered ? blend(new Color(8, 13, 17), accent, 0.21)
            : blend(new Color(7, 11, 14), accent, enabled ? 0.07 : 0.02);
        graphics.setPaint(new GradientPaint(0, innerBounds.y, upper,
            0, innerBounds.y + innerBounds.height, lower));
        graphics.fillPolygon(inner);

        graphics.setColor(new Color(
            accent.getRed(), accent.getGreen(), accent.getBlue(), enabled ? 220 : 75));
        graphics.fillRect(innerBounds.x + 8, innerBounds.y + 7,
            5, innerBounds.height - 14);
        graphics.setColor(new Color(255, 255, 255, hovered ? 86 : 38));
        graphics.drawLine(innerBounds.x + 18, innerBounds.y + 3,
            innerBounds.x + innerBounds.width - 12, innerBounds.y + 3);

        graphics.setColor(new Color(
            accent.getRed(), accent.getGreen(), accent.getBlue(), enabled ? 185 : 54));
        graphics.fillRect(innerBounds.x + innerBounds.width - 22, innerBounds.y + 13, 6, 6);
        graphics.fillRect(innerBounds.x + innerBounds.width - 16, innerBounds.y + 19, 4, 4);

        graphics.setFont(new Font("SansSerif", Font.BOLD, 18));
        int textWidth = graphics.getFontMetrics().stringWidth(label);
        // Centred horizontally on the raised rectangle. The baseline sits 32 px below its top,
        // which centres 18 pt text in the 50 px button.
        int textX = raised.x + (raised.width - textWidth) / 2;
        int textY = raised.y + 32;
        graphics.setColor(new Color(0, 0, 0, 185));
        graphics.drawString(label, textX + 2, textY + 2);
        graphics.setColor(enabled ? new Color(250, 247, 231) : new Color(143, 149, 151));
        graphics.drawString(label, textX, textY);
    }

    /**
     * Slider visibility is sticky. Hovering the speaker button reveals the slider, it stays while
     * the pointer is inside the wider hover area or a drag is active, and it hides otherwise. The
     * visibility is stored during drawing, so a click on the slider works only if the slider was
     * on screen in the last frame drawn.
     */
    private void drawMainMenuMusicControl(Graphics2D graphics, int width) {
        Rectangle button = mainMenuMusicButton();
        boolean buttonHovered = button.contains(mouseX, mouseY);
        if (buttonHovered) {
            mainMenuMusicSliderVisible = true;
        } else if (!mainMenuMusicHoverArea(width).contains(mouseX, mouseY)
            && !mainMenuMusicDragging) {
            mainMenuMusicSliderVisible = false;
        }
        boolean revealSlider = mainMenuMusicSliderVisible || mainMenuMusicDragging;
        VoxelUiTheme.drawButton(graphics, button, "", buttonHovered, true, VoxelUiTheme.GOLD, 12);
        drawMusicSpeakerIcon(graphics, button, mainMenuMusicMuted);

        if (!revealSlider) {
            return;
        }

        Rectangle panel = mainMenuMusicSliderPanel(width);
        Rectangle slider = mainMenuMusicSlider(width);
        VoxelUiTheme.drawField(graphics, panel, mainMenuMusicDragging, VoxelUiTheme.GOLD);
        // The knob sits at the fill edge. For a 128 px slider at volume 0.5 it is drawn 64 px from
        // the left end.
        int fillWidth = (int) Math.round(slider.width * mainMenuMusicVolume);
        VoxelUiTheme.drawProgress(graphics, slider, mainMenuMusicVolume, VoxelUiTheme.GOLD);
        int knobX = slider.x + fillWidth;
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.fillRect(knobX - 3, slider.y - 3, 6, slider.height + 6);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 11));
        graphics.setColor(VoxelUiTheme.TEXT);
        String volume = Math.round(mainMenuMusicVolume * 100.0) + "%";
        int textWidth = graphics.getFontMetrics().stringWidth(volume);
        graphics.drawString(volume, panel.x + panel.width - textWidth - 12, panel.y + 29);
    }

    /**
     * Draws the speaker body, a trapezoid cone, and then either a red X when muted or two
     * sound-wave arcs centred on the right side.
     */
    private static void drawMusicSpeakerIcon(Graphics2D graphics, Rectangle button, boolean muted) {
        int centerX = button.x + button.width / 2;
        int centerY = button.y + button.height / 2;
        graphics.setColor(VoxelUiTheme.TEXT);
        graphics.fillRect(centerX - 13, centerY - 4, 7, 8);
        Polygon speaker = new Polygon(
            new int[] {centerX - 6, centerX + 2, centerX + 2, centerX - 6},
            new int[] {centerY - 4, centerY - 11, centerY + 11, centerY + 4}, 4);
        graphics.fillPolygon(speaker);
        graphics.setStroke(new BasicStroke(2.0f));
        if (muted) {
            graphics.setColor(new Color(255, 112, 103));
            graphics.drawLine(centerX + 6, centerY - 8, centerX + 14, centerY + 8);
            graphics.drawLine(centerX + 14, centerY - 8, centerX + 6, centerY + 8);
        } else {
            graphics.drawArc(centerX - 2, centerY - 10, 12, 20, -55, 110);
            graphics.drawArc(centerX - 1, centerY - 14, 18, 28, -55, 110);
        }
        graphics.setStroke(new BasicStroke(1.0f));
    }

    /**
     * Draws each visible world with its name and a line of game mode, world type and last-played
     * time. The selected index is highlighted even when it lies beyond the six visible rows.
     */
    private void drawLoadWorldMenu(Graphics2D graphics, int width, int height) {
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 112);
        Rectangle panel = centeredPanel(width, height, 780, 570);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.GREEN);
        VoxelUiTheme.drawTitle(graphics, "Load World", panel.x + 34, panel.y + 52, VoxelUiTheme.GREEN);
        if (worlds.isEmpty()) {
            graphics.setFont(new Font("SansSerif", Font.PLAIN, 18));
            graphics.setColor(new Color(205, 212, 218));
            graphics.drawString("No saved worlds yet. Create one from the main menu.", panel.x + 44, panel.y + 126);
        } else {
            int visibleCount = Math.min(VISIBLE_WORLD_ROWS, worlds.size());
            for (int i = 0; i < visibleCount; i++) {
                WorldInfo worldInfo = worlds.get(i);
                Rectangle row = worldRow(panel, i);
                boolean selected = i == selectedWorldIndex;
                boolean hovered = row.contains(mouseX, mouseY);
                VoxelUiTheme.drawRow(graphics, row, selected, hovered, VoxelUiTheme.GREEN);
                graphics.setFont(new Font("SansSerif", Font.BOLD, 17));
                graphics.setColor(new Color(245, 245, 245));
                graphics.drawString(worldInfo.settings().name(), row.x + 16, row.y + 24);
                graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
                graphics.setColor(new Color(188, 198, 204));
                String details = worldInfo.settings().gameMode().displayName() + "  •  "
                    + worldInfo.settings().worldType().name() + "  •  "
                    + WORLD_DATE_FORMAT.format(Instant.ofEpochMilli(worldInfo.lastPlayedMillis()));
                graphics.drawString(details, row.x + 16, row.y + 45);
            }
        }

        WorldInfo selected = selectedWorld();
        // The label becomes "Play Selected" only when a world is selected. Without one, the click
        // handler ignores Play, Edit and Delete.
        drawButton(graphics, loadPlayButton(panel), selected == null ? "Play" : "Play Selected");
        drawButton(graphics, loadEditButton(panel), "Edit");
        // The label reflects the two-click delete: after the first click the same button reads
        // "Confirm Delete".
        drawButton(graphics, loadDeleteButton(panel), deleteArmed ? "Confirm Delete" : "Delete");
        drawButton(graphics, loadBackButton(panel), "Back");
        if (!errorMessage.isBlank()) {
            graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
            graphics.setColor(new Color(255, 118, 108));
            graphics.drawString(errorMessage, panel.x + 40, panel.y + panel.height - 88);
        }
    }

    private void drawPauseMenu(Graphics2D graphics, int width, int height) {
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 156);
        // The pause and death menus compute their panels with the same sizes their click handlers
        // use, so the button rectangles match.
        Rectangle panel = centeredPanel(width, height, 440, 424);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.BLUE);
        VoxelUiTheme.drawTitle(graphics, "Paused", panel.x + 36, panel.y + 54, VoxelUiTheme.BLUE);
        drawButton(graphics, pauseButton(panel, 0), "Continue");
        drawButton(graphics, pauseButton(panel, 1), "Social");
        drawButton(graphics, pauseButton(panel, 2), "Settings");
        drawButton(graphics, pauseButton(panel, 3), "Quit to Main Menu");
    }

    private void drawDeathMenu(Graphics2D graphics, int width, int height) {
        // A full-screen red-to-dark gradient replaces the dim overlay used on the other screens.
        graphics.setPaint(new GradientPaint(0, 0, new Color(75, 5, 8, 178),
            0, height, new Color(10, 1, 3, 210)));
        graphics.fillRect(0, 0, width, height);
        Rectangle panel = centeredPanel(width, height, 460, 310);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.RED);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 38));
        graphics.setColor(new Color(255, 104, 104));
        String title = "You Died";
        int titleWidth = graphics.getFontMetrics().stringWidth(title);
        graphics.drawString(title, panel.x + (panel.width - titleWidth) / 2, panel.y + 70);

        graphics.setFont(new Font("SansSerif", Font.PLAIN, 16));
        graphics.setColor(new Color(210, 216, 222));
        String subtitle = "Respawn and continue building your world.";
        int subtitleWidth = graphics.getFontMetrics().stringWidth(subtitle);
        graphics.drawString(subtitle, panel.x + (panel.width - subtitleWidth) / 2, panel.y + 106);

        drawButton(graphics, deathButton(panel, 0), "Respawn");
        drawButton(graphics, deathButton(panel, 1), "Quit to Main Menu");
    }

    /**
     * Lays out the rows in a fixed order, and the click handlers depend on that order: valueRow 1
     * is Game Mode, 2 is World Type, 3 is Render Distance, 4 is Load Distance, 5 is World Radius
     * and 6 is Seed. Rows from 7 on hold the generation settings. In edit mode only the two
     * distance rows keep their buttons, and properties fixed at creation are marked as such.
     */
    private void drawEditor(Graphics2D graphics, int width, int height, String title,
                            WorldSettings settings, EditorMode mode) {
        boolean createMode = mode == EditorMode.CREATE;
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 130);
        Rectangle panel = editorPanel(width, height, mode);
        Color editorAccent = createMode ? VoxelUiTheme.ORANGE : VoxelUiTheme.BLUE;
        VoxelUiTheme.drawPanel(graphics, panel, editorAccent);
        VoxelUiTheme.drawTitle(graphics, title, panel.x + 34, panel.y + 52, editorAccent);

        Rectangle field = nameField(panel);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 15));
        graphics.setColor(new Color(218, 224, 230));
        graphics.drawString("World Name", panel.x + 40, field.y - 10);
        VoxelUiTheme.drawField(graphics, field, editingWorldName, editorAccent);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 18));
        graphics.setColor(new Color(245, 245, 245));
        graphics.drawString(settings.name() + (editingWorldName ? "_" : ""), field.x + 14, field.y + 26);

        // valueRow 0 would overlap the name field, so the numbered rows start at 1.
        int row = 1;
        String gameModeValue = createMode
            ? settings.gameMode().displayName()
            : settings.gameMode().displayName() + " (set when created)";
        drawValueRow(graphics, panel, row++, "Game Mode", gameModeValue,
            createMode ? RowControl.TOGGLE : RowControl.NONE);

        String worldTypeValue = createMode
            ? settings.worldType().name()
            : settings.worldType().name() + " (set when created)";
        drawValueRow(graphics, panel, row++, "World Type", worldTypeValue,
            createMode ? RowControl.TOGGLE : RowControl.NONE);
        drawValueRow(graphics, panel, row++, "Render Distance",
            settings.renderDistanceChunks() + " chunks", RowControl.STEPPER);
        drawValueRow(graphics, panel, row++, "Load Distance",
            settings.loadDistanceChunks() + " chunks", RowControl.STEPPER);
        drawValueRow(graphics, panel, row++, "World Radius",
            createMode
                ? settings.worldRadiusDisplayValue()
                : settings.worldRadiusDisplayValue() + " (set when created)",
            createMode ? RowControl.STEPPER : RowControl.NONE);

        // On the create screen a blank seed is shown as "Random", and a caret is added while the
        // seed has focus. The edit screen shows the stored seed, which cannot be changed.
        String seedValue = createMode
            ? ((seedDraftText.isBlank() ? "Random" : seedDraftText) + (editingSeed ? "_" : ""))
            : settings.seed() + " (set when created)";
        drawValueRow(graphics, panel, row++, "Seed", seedValue, RowControl.NONE);

        // Generated worlds get three stepper rows (7 to 9) on the create screen. Every other case
        // gets one generation row at 7, which is a stepper only for a flat world being created.
        if (createMode && settings.worldType() == WorldSettings.WorldType.GENERATED) {
            drawValueRow(graphics, panel, row++, "Sea Level",
                "Y " + settings.seaLevel(), RowControl.STEPPER);
            drawValueRow(graphics, panel, row++, "Biome Size",
                settings.biomeSizeDisplayValue(), RowControl.STEPPER);
            drawValueRow(graphics, panel, row++, "Terrain Height",
                settings.terrainScalePercent() + "%", RowControl.STEPPER);
        } else {
            String generationLabel;
            String generationValue;
            if (settings.worldType() == WorldSettings.WorldType.FLAT) {
                generationLabel = "Flat Surface";
                generationValue = createMode
                    ? "Y " + settings.flatSurfaceY()
                    : "Y " + settings.flatSurfaceY() + " (set when created)";
            } else {
                generationLabel = "Biome Size";
                generationValue = settings.biomeSizeDisplayValue() + " (set when created)";
            }
            drawValueRow(graphics, panel, row++, generationLabel,
                generationValue, createMode ? RowControl.STEPPER : RowControl.NONE);
        }

        // A switch over the enum with no default, so adding an EditorMode constant fails to
        // compile until it gets a label here.
        String primaryLabel = switch (mode) {
            case CREATE -> "Create World";
            case WORLD_EDIT -> "Save Changes";
        };
        if (!errorMessage.isBlank()) {
            graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
            graphics.setColor(new Color(255, 118, 108));
            graphics.drawString(errorMessage, panel.x + 220, panel.y + panel.height - 82);
        }
        drawButton(graphics, editorPrimaryButton(panel), primaryLabel);
        drawButton(graphics, editorBackButton(panel), "Back");
    }

    /**
     * Tabs follow the SettingsCategory declaration order. Each category draws its rows at the same
     * settingsValueRow indices that handleSettingsClick tests, so a row added here also needs a
     * matching branch there.
     */
    private void drawSettingsMenu(Graphics2D graphics, int width, int height) {
        VoxelUiTheme.drawDimOverlay(graphics, width, height, 142);
        Rectangle panel = centeredPanel(width, height, 820, 560);
        VoxelUiTheme.drawPanel(graphics, panel, VoxelUiTheme.BLUE);
        VoxelUiTheme.drawTitle(graphics, "Settings", panel.x + 34, panel.y + 52, VoxelUiTheme.BLUE);
        for (SettingsCategory category : SettingsCategory.values()) {
            drawSettingsCategoryButton(graphics, settingsCategoryButton(panel, category.ordinal()),
                category.displayName, settingsCategory == category);
        }
        graphics.setFont(new Font("SansSerif", Font.BOLD, 21));
        graphics.setColor(new Color(242, 242, 242));
        graphics.drawString(settingsCategory.displayName, panel.x + 252, panel.y + 102);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
        graphics.setColor(new Color(181, 190, 198));
        graphics.drawString(settingsCategory.description, panel.x + 252, panel.y + 124);

        if (settingsCategory == SettingsCategory.VIDEO) {
        drawValueRow(graphics, settingsValueRow(panel, 0), "Render Distance",
            settingsDraft.renderDistanceChunks() + " chunks", RowControl.STEPPER);
        drawValueRow(graphics, settingsValueRow(panel, 1), "Load Distance",
            settingsDraft.loadDistanceChunks() + " chunks", RowControl.STEPPER);
        // The trailing 0 entry is shown as "Unlimited".
        int fpsCap = supportedFpsCaps[settingsFpsCapIndex];
        drawValueRow(graphics, settingsValueRow(panel, 2), "FPS Limit",
            fpsCap == 0 ? "Unlimited" : fpsCap + " FPS", RowControl.STEPPER);
        drawValueRow(graphics, settingsValueRow(panel, 3), "Directional Shadows",
            settingsShadowsEnabled ? "Enabled" : "Disabled", RowControl.TOGGLE);
        drawValueRow(graphics, settingsValueRow(panel, 4), "Fog",
            settingsFogEnabled ? "Enabled" : "Disabled", RowControl.TOGGLE);
        drawValueRow(graphics, settingsValueRow(panel, 5), "World Renderer",
            settingsRendererBackend.displayName(), RowControl.STEPPER);
        } else if (settingsCategory == SettingsCategory.SOUNDS) {
            drawVolumeRow(graphics, settingsValueRow(panel, 0),
                "In-Game Music", settingsGameMusicVolume);
            drawVolumeRow(graphics, settingsValueRow(panel, 1),
                "Sound Effects", settingsSoundEffectsVolume);
        } else if (settingsCategory == SettingsCategory.INTERFACE) {
            drawValueRow(graphics, settingsValueRow(panel, 0), "Block Outlines",
                settingsOutlineMode.displayName(), RowControl.STEPPER);
        } else if (settingsCategory == SettingsCategory.CONTROLS) {
            drawControlBindings(graphics, panel);
        } else if (settingsCategory == SettingsCategory.WORLD) {
            // In Survival the time rows lose their buttons and show the values as locked. The
            // click handler skips the same rows when the game mode is Survival.
            boolean survival = settingsDraft.gameMode() == WorldSettings.GameMode.SURVIVAL;
            drawValueRow(graphics, settingsValueRow(panel, 0), "Time Mode",
                survival ? "Day/night cycle (locked in Survival)" : settingsDraft.timeMode().displayName(),
                survival ? RowControl.NONE : RowControl.STEPPER);
            drawValueRow(graphics, settingsValueRow(panel, 1), "Day Length",
                survival ? settingsDraft.dayLengthMinutes() + " real minutes (locked)"
                    : settingsDraft.dayLengthMinutes() + " real minutes",
                survival ? RowControl.NONE : RowControl.STEPPER);
            drawValueRow(graphics, settingsValueRow(panel, 2), "Current Time",
                survival ? formatWorldTime(settingsDayPhase, settingsDraft.timeMode())
                    + " (beds skip night)" : formatWorldTime(settingsDayPhase, settingsDraft.timeMode()),
                survival ? RowControl.NONE : RowControl.STEPPER);
            drawValueRow(graphics, settingsValueRow(panel, 3), "World Type",
                settingsDraft.worldType().name() + " (set when created)", RowControl.NONE);
            drawValueRow(graphics, settingsValueRow(panel, 4), "World Radius",
                settingsDraft.worldRadiusDisplayValue() + " (set when created)", RowControl.NONE);
            // Only generated worlds have a biome size row, so other world types leave the sixth
            // row empty.
            if (settingsDraft.worldType() == WorldSettings.WorldType.GENERATED) {
                drawValueRow(graphics, settingsValueRow(panel, 5), "Biome Size",
                    settingsDraft.biomeSizeDisplayValue() + " (set when created)", RowControl.NONE);
            }
        } else if (settingsCategory == SettingsCategory.GAMEPLAY) {
            // Players who do not own the world see the host's values with a note and no toggle.
            // Particles stay toggleable by anyone because they are a local setting.
            drawValueRow(graphics, settingsValueRow(panel, 0), "Items on Death",
                (settingsDraft.keepInventoryOnDeath() ? "Keep Items" : "Drop Items")
                    + (settingsWorldOwner ? "" : " (Host Controlled)"),
                settingsWorldOwner ? RowControl.TOGGLE : RowControl.NONE);
            drawValueRow(graphics, settingsValueRow(panel, 1), "Can Use Cheats",
                (settingsDraft.canUseCheats() ? "Enabled" : "Disabled")
                    + (settingsWorldOwner ? "" : " (Host Controlled)"),
                settingsWorldOwner ? RowControl.TOGGLE : RowControl.NONE);
            drawValueRow(graphics, settingsValueRow(panel, 2), "World Particles",
                settingsParticlesEnabled ? "Enabled" : "Disabled", RowControl.TOGGLE);
        } else if (settingsCategory == SettingsCategory.MULTIPLAYER) {
            drawValueRow(graphics, settingsValueRow(panel, 0), "World Access",
                settingsDraft.multiplayerMode().displayName(), RowControl.STEPPER);
            drawValueRow(graphics, settingsValueRow(panel, 1), "Invitations",
                settingsDraft.multiplayerMode() == WorldSettings.MultiplayerMode.OFFLINE
                    ? "Disabled" : "Managed from Social", RowControl.NONE);
        } else if (settingsCategory == SettingsCategory.CAPES) {
            drawCapeCarousel(graphics, panel);
        }
        // The reset button sits where the editor Back button would normally be offset to and
        // resets only the bindings on the current page.
        if (settingsCategory == SettingsCategory.CONTROLS) {
            drawButton(graphics, settingsControlsResetButton(panel),
                settingsControlPage == ControlPage.KEYBOARD_MOUSE
                    ? "Reset Keyboard" : "Reset Controller");
        }
        drawButton(graphics, editorPrimaryButton(panel), "Apply Settings");
        drawButton(graphics, editorBackButton(panel), "Back");
    }

    /**
     * Page tabs come first, then up to five rows starting at the scroll offset, then a scrollbar
     * when the list is longer than five. On the keyboard page the row waiting for input is
     * highlighted.
     */
    private void drawControlBindings(Graphics2D graphics, Rectangle panel) {
        drawControlPageButton(graphics, settingsControlPageButton(panel, 0),
            "Keyboard & Mouse", settingsControlPage == ControlPage.KEYBOARD_MOUSE);
        drawControlPageButton(graphics, settingsControlPageButton(panel, 1),
            "Controller", settingsControlPage == ControlPage.CONTROLLER);
        if (settingsControlPage == ControlPage.KEYBOARD_MOUSE) {
            InputAction[] actions = InputAction.values();
            int visibleRows = Math.min(5, actions.length - settingsControlScroll);
            for (int row = 0; row < visibleRows; row++) {
                InputAction action = actions[settingsControlScroll + row];
                drawKeyboardBindingRow(graphics, settingsControlRow(panel, row),
                    action, action == settingsRebindingAction);
            }
            drawControlScrollbar(graphics, panel, actions.length);
            return;
        }
        ControllerButton[] buttons = ControllerButton.values();
        int visibleRows = Math.min(5, buttons.length - settingsControlScroll);
        for (int row = 0; row < visibleRows; row++) {
            ControllerButton button = buttons[settingsControlScroll + row];
            drawControllerBindingRow(graphics, settingsControlRow(panel, row), button);
        }
        drawControlScrollbar(graphics, panel, buttons.length);
    }

    /**
     * The category name is drawn small above the action name. The binding box on the right shows
     * either the current binding or a prompt while the row waits for input, and its text is
     * shortened with an ellipsis to fit.
     */
    private void drawKeyboardBindingRow(Graphics2D graphics, Rectangle row,
                                        InputAction action, boolean rebinding) {
        drawControlRowBackground(graphics, row, rebinding);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 10));
        graphics.setColor(new Color(164, 177, 186));
        graphics.drawString(action.category().displayName().toUpperCase(), row.x + 14, row.y + 15);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
        graphics.setColor(new Color(230, 234, 237));
        graphics.drawString(fitText(graphics, action.displayName(), row.width - 218), row.x + 14, row.y + 35);

        Rectangle binding = settingsKeyboardBindingButton(row);
        graphics.setColor(rebinding ? new Color(89, 79, 38, 245) : new Color(29, 37, 43, 245));
        graphics.fillRoundRect(binding.x, binding.y, binding.width, binding.height, 6, 6);
        graphics.setColor(rebinding ? new Color(255, 232, 128) : new Color(255, 255, 255, 55));
        graphics.drawRoundRect(binding.x, binding.y, binding.width, binding.height, 6, 6);
        String value = rebinding
            ? "Press an input..."
            : settingsKeyBindings.binding(action).displayName();
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        String fitted = fitText(graphics, value, binding.width - 18);
        int textWidth = graphics.getFontMetrics().stringWidth(fitted);
        graphics.setColor(new Color(245, 245, 245));
        graphics.drawString(fitted, binding.x + (binding.width - textWidth) / 2, binding.y + 23);
    }

    /**
     * Each controller button row shows the assigned action between minus and plus buttons. A
     * button with no action shows "Unassigned".
     */
    private void drawControllerBindingRow(Graphics2D graphics, Rectangle row,
                                          ControllerButton button) {
        drawControlRowBackground(graphics, row, false);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 14));
        graphics.setColor(new Color(230, 234, 237));
        graphics.drawString(fitText(graphics, button.displayName(), row.width - 306), row.x + 14, row.y + 29);

        drawSmallButton(graphics, settingsControllerMinusButton(row), "-");
        drawSmallButton(graphics, settingsControllerPlusButton(row), "+");
        Rectangle valueBox = settingsControllerValueBox(row);
        graphics.setColor(new Color(29, 37, 43, 245));
        graphics.fillRoundRect(valueBox.x, valueBox.y, valueBox.width, valueBox.height, 6, 6);
        graphics.setColor(new Color(255, 255, 255, 55));
        graphics.drawRoundRect(valueBox.x, valueBox.y, valueBox.width, valueBox.height, 6, 6);
        InputAction action = settingsControllerBindings.action(button);
        String value = action == null ? "Unassigned" : action.displayName();
        graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
        String fitted = fitText(graphics, value, valueBox.width - 14);
        int textWidth = graphics.getFontMetrics().stringWidth(fitted);
        graphics.setColor(new Color(245, 245, 245));
        graphics.drawString(fitted, valueBox.x + (valueBox.width - textWidth) / 2, valueBox.y + 22);
    }

    private void drawControlRowBackground(Graphics2D graphics, Rectangle row, boolean selected) {
        VoxelUiTheme.drawRow(
            graphics, row, selected, row.contains(mouseX, mouseY), VoxelUiTheme.GOLD);
    }

    private void drawControlPageButton(Graphics2D graphics, Rectangle button,
                                       String label, boolean selected) {
        boolean hovered = button.contains(mouseX, mouseY);
        VoxelUiTheme.drawTab(graphics, button, label, selected, hovered, VoxelUiTheme.BLUE);
    }

    /**
     * The thumb is sized to the visible share of the list, with a minimum of 42 px. With 20 items
     * on the 262 px track, the thumb is 65 px, travel is 197 px, and scroll 3 of a maximum of 15
     * puts the thumb 39 px down.
     */
    private void drawControlScrollbar(Graphics2D graphics, Rectangle panel, int itemCount) {
        if (itemCount <= 5) {
            return;
        }
        Rectangle track = settingsControlsScrollTrack(panel);
        int maximumScroll = itemCount - 5;
        int thumbHeight = Math.max(42, track.height * 5 / itemCount);
        int travel = track.height - thumbHeight;
        int thumbY = track.y + travel * settingsControlScroll / maximumScroll;
        VoxelUiTheme.drawScrollbar(
            graphics, track, new Rectangle(track.x, thumbY, track.width, thumbHeight), false);
    }

    /**
     * A cape counts as unlocked when it is the no-cape entry or is in the owned list. A locked
     * cape can still be previewed, but the action button is disabled. The button is enabled only
     * for an unlocked cape that differs from the one currently set to be equipped.
     */
    private void drawCapeCarousel(Graphics2D graphics, Rectangle panel) {
        Rectangle preview = settingsCapePreview(panel);
        boolean unlocked = settingsCapeSelection == CapeType.NONE
            || settingsOwnedCapes.contains(settingsCapeSelection);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 19));
        graphics.setColor(new Color(244, 244, 244));
        String name = settingsCapeSelection.displayName();
        int nameWidth = graphics.getFontMetrics().stringWidth(name);
        graphics.drawString(name, preview.x + (preview.width - nameWidth) / 2, panel.y + 160);

        VoxelUiTheme.drawPanel(
            graphics, preview, unlocked ? VoxelUiTheme.GREEN : VoxelUiTheme.RED);
        drawCapePreview(graphics, preview, settingsCapeSelection);
        drawCapeLockBadge(graphics, preview.x + preview.width - 34, preview.y + 10, unlocked);

        drawSmallButton(graphics, settingsCapePreviousButton(panel), "<");
        drawSmallButton(graphics, settingsCapeNextButton(panel), ">");

        graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
        graphics.setColor(new Color(154, 211, 224));
        // The count uses the singular only for exactly one player. A cape missing from the counts
        // map counts as 0.
        String equippedCount = settingsCapeSelection == CapeType.NONE
            ? "Cape hidden"
            : settingsCapeEquippedCounts.getOrDefault(settingsCapeSelection, 0) + " player"
            + (settingsCapeEquippedCounts.getOrDefault(settingsCapeSelection, 0) == 1 ? "" : "s")
            + " currently equipped";
        drawCenteredText(graphics, equippedCount, preview.x + preview.width / 2, panel.y + 345);

        String status = !unlocked
            ? "LOCKED - Preview only"
            : settingsCapeSelection == settingsCape
            ? "UNLOCKED - Currently equipped"
            : "UNLOCKED - Available to equip";
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.setColor(unlocked ? new Color(112, 232, 159) : new Color(255, 153, 140));
        drawCenteredText(graphics, status, preview.x + preview.width / 2, panel.y + 365);

        graphics.setFont(new Font("SansSerif", Font.PLAIN, 13));
        graphics.setColor(new Color(207, 215, 220));
        drawCenteredWrappedText(graphics, settingsCapeSelection.awardDescription(),
            panel.x + 254, panel.x + panel.width - 40, panel.y + 386, 18, 2);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 12));
        graphics.setColor(new Color(255, 218, 116));
        drawCenteredWrappedText(graphics,
            "Capes should never be requested. Staff apply them only when they deem an award appropriate.",
            panel.x + 254, panel.x + panel.width - 40, panel.y + 420, 17, 2);

        boolean actionEnabled = unlocked && settingsCapeSelection != settingsCape;
        String actionLabel = !unlocked ? "Locked"
            : settingsCapeSelection == settingsCape ? "Equipped"
            : settingsCapeSelection == CapeType.NONE ? "Unequip Cape" : "Equip Cape";
        drawButton(graphics, settingsCapeActionButton(panel), actionLabel, actionEnabled);
    }

    /**
     * With no cape or no texture, a grey cape silhouette is drawn with a red slash through it.
     * Otherwise the texture is scaled to 132 px high with its aspect kept, so a 10x16 texture
     * becomes 82 px wide through integer division. Nearest-neighbour filtering keeps the texture's
     * pixels sharp, and the previous hint is put back afterwards.
     */
    private static void drawCapePreview(Graphics2D graphics, Rectangle preview, CapeType cape) {
        if (cape == CapeType.NONE || cape.texture() == null) {
            Polygon silhouette = new Polygon(
                new int[] {preview.x + preview.width / 2 - 34, preview.x + preview.width / 2 + 34,
                    preview.x + preview.width / 2 + 27, preview.x + preview.width / 2,
                    preview.x + preview.width / 2 - 27},
                new int[] {preview.y + 33, preview.y + 33, preview.y + 126,
                    preview.y + 139, preview.y + 126}, 5);
            graphics.setColor(new Color(78, 88, 96));
            graphics.fillPolygon(silhouette);
            graphics.setColor(new Color(151, 161, 168));
            graphics.drawPolygon(silhouette);
            graphics.setColor(new Color(216, 105, 98));
            graphics.setStroke(new BasicStroke(6.0f));
            graphics.drawLine(preview.x + 43, preview.y + 42,
                preview.x + preview.width - 43, preview.y + preview.height - 35);
            graphics.setStroke(new BasicStroke(1.0f));
            return;
        }
        int drawHeight = 132;
        int drawWidth = drawHeight * cape.texture().getWidth() / cape.texture().getHeight();
        int drawX = preview.x + (preview.width - drawWidth) / 2;
        int drawY = preview.y + (preview.height - drawHeight) / 2;
        Object previousInterpolation = graphics.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(cape.texture(), drawX, drawY, drawWidth, drawHeight, null);
        if (previousInterpolation != null) {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, previousInterpolation);
        }
    }

    /**
     * Draws a small padlock. The unlocked version moves its shackle arc right and opens it to one
     * side, while the locked version draws a closed half circle over the body.
     */
    private static void drawCapeLockBadge(Graphics2D graphics, int x, int y, boolean unlocked) {
        Color color = unlocked ? new Color(94, 222, 145) : new Color(238, 118, 105);
        graphics.setColor(new Color(7, 10, 12, 220));
        graphics.fillRoundRect(x, y, 24, 28, 7, 7);
        graphics.setColor(color);
        graphics.setStroke(new BasicStroke(2.0f));
        if (unlocked) {
            graphics.drawArc(x + 8, y + 3, 12, 14, 30, 210);
        } else {
            graphics.drawArc(x + 6, y + 3, 12, 14, 0, 180);
        }
        graphics.fillRoundRect(x + 5, y + 12, 14, 11, 3, 3);
        graphics.setColor(new Color(15, 20, 23));
        graphics.fillOval(x + 11, y + 16, 3, 4);
        graphics.setStroke(new BasicStroke(1.0f));
    }

    /**
     * Centres the text horizontally on centerX using the current font. baselineY is the text
     * baseline, not its top.
     */
    private static void drawCenteredText(Graphics2D graphics, String text, int centerX, int baselineY) {
        int width = graphics.getFontMetrics().stringWidth(text);
        graphics.drawString(text, centerX - width / 2, baselineY);
    }

    /**
     * Greedy word wrap: words are added to a line until the next one would go past the width. A
     * single word wider than the width still gets a line of its own. When more lines exist than
     * maximumLines, the last line drawn gets "..." added and is trimmed to fit. Blank input
     * produces one empty line.
     */
    private static void drawCenteredWrappedText(Graphics2D graphics, String text, int left, int right,
                                                int firstBaseline, int lineHeight, int maximumLines) {
        String[] words = text.strip().split("\\s+");
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && graphics.getFontMetrics().stringWidth(candidate) > right - left) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        int count = Math.min(maximumLines, lines.size());
        int centerX = (left + right) / 2;
        for (int index = 0; index < count; index++) {
            String value = lines.get(index);
            if (index == maximumLines - 1 && lines.size() > maximumLines) {
                value = fitText(graphics, value + "...", right - left);
            }
            drawCenteredText(graphics, value, centerX, firstBaseline + index * lineHeight);
        }
    }

    /**
     * Unlike the main menu logo, the image is scaled to cover the whole window, with overflow
     * cropped evenly on both sides. For a 1000x500 image on 1280x1024 the scale is max(1.28,
     * 2.048), giving 2048x1024 drawn at x = -384. Three block icons sit along the bottom edge,
     * sized between 54 and 82 px from a tenth of the height.
     */
    private void drawStandaloneBackground(Graphics2D graphics, int width, int height) {
        graphics.setColor(new Color(8, 10, 12));
        graphics.fillRect(0, 0, width, height);
        if (logo != null) {
            double scale = Math.max(width / (double) logo.getWidth(), height / (double) logo.getHeight());
            int drawWidth = (int) Math.ceil(logo.getWidth() * scale);
            int drawHeight = (int) Math.ceil(logo.getHeight() * scale);
            int drawX = (width - drawWidth) / 2;
            int drawY = (height - drawHeight) / 2;
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(logo, drawX, drawY, drawWidth, drawHeight, null);
        } else {
            GradientPaint sky = new GradientPaint(0, 0, new Color(45, 93, 139),
                0, height, new Color(90, 145, 105));
            graphics.setPaint(sky);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.setColor(new Color(0, 0, 0, 58));
        graphics.fillRect(0, 0, width, height);

        int cubeSize = Math.max(54, Math.min(82, height / 10));
        texturePack.drawBlockIcon(graphics, BlockType.GRASS, 24, height - cubeSize - 22, cubeSize);
        texturePack.drawBlockIcon(graphics, BlockType.DIRT, width - cubeSize * 2 - 38, height - cubeSize - 18, cubeSize);
        texturePack.drawBlockIcon(graphics, BlockType.STONE, width - cubeSize - 18, height - cubeSize - 34, cubeSize);
    }

    private void drawPanel(Graphics2D graphics, Rectangle panel) {
        VoxelUiTheme.drawPanel(graphics, panel);
    }

    private void drawButton(Graphics2D graphics, Rectangle button, String label) {
        drawButton(graphics, button, label, true);
    }

    /**
     * Colour comes from the label text through buttonAccent, and hover from the last reported
     * pointer position.
     */
    private void drawButton(Graphics2D graphics, Rectangle button, String label, boolean enabled) {
        VoxelUiTheme.drawButton(graphics, button, label, button.contains(mouseX, mouseY), enabled,
            buttonAccent(label), 17);
    }

    private void drawValueRow(Graphics2D graphics, Rectangle panel, int row, String label,
                              String value, RowControl control) {
        drawValueRow(graphics, valueRow(panel, row), label, value, control);
    }

    /**
     * The label is drawn at 18 px and the value at 238 px from the row's left edge. Stepper and
     * toggle buttons are drawn at the right end, at the same rectangles the click handlers test.
     */
    private void drawValueRow(Graphics2D graphics, Rectangle rowRect, String label, String value,
                              RowControl control) {
        VoxelUiTheme.drawRow(
            graphics, rowRect, false, rowRect.contains(mouseX, mouseY), VoxelUiTheme.BLUE);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 15));
        graphics.setColor(new Color(220, 225, 230));
        graphics.drawString(label, rowRect.x + 18, rowRect.y + 32);
        graphics.setFont(new Font("SansSerif", Font.PLAIN, 16));
        graphics.setColor(new Color(245, 245, 245));
        graphics.drawString(value, rowRect.x + 238, rowRect.y + 32);

        if (control == RowControl.STEPPER) {
            drawSmallButton(graphics, minusButton(rowRect), "-");
            drawSmallButton(graphics, plusButton(rowRect), "+");
        } else if (control == RowControl.TOGGLE) {
            drawSmallButton(graphics, toggleButton(rowRect), "Toggle");
        }
    }

    /**
     * The fill and the thumb position come from the clamped volume, and the percentage is rounded.
     * For example, 0.555 is shown as 56%.
     */
    private void drawVolumeRow(Graphics2D graphics, Rectangle rowRect, String label,
                               double volume) {
        VoxelUiTheme.drawRow(
            graphics, rowRect, false, rowRect.contains(mouseX, mouseY), VoxelUiTheme.BLUE);
        graphics.setFont(new Font("SansSerif", Font.BOLD, 15));
        graphics.setColor(new Color(220, 225, 230));
        graphics.drawString(label, rowRect.x + 18, rowRect.y + 31);

        Rectangle slider = settingsVolumeSlider(rowRect);
        int filledWidth = (int) Math.round(slider.width * clampVolume(volume));
        graphics.setColor(new Color(18, 25, 30, 220));
        graphics.fillRoundRect(slider.x, slider.y, slider.width, slider.height, 7, 7);
        graphics.setColor(new Color(255, 220, 92));
        graphics.fillRoundRect(slider.x, slider.y, filledWidth, slider.height, 7, 7);
        graphics.setColor(new Color(246, 246, 246));
        int thumbX = slider.x + filledWidth;
        graphics.fillOval(thumbX - 7, slider.y - 4, 14, slider.height + 8);
        drawSmallButton(graphics, settingsVolumeMinusButton(rowRect), "-");
        drawSmallButton(graphics, settingsVolumePlusButton(rowRect), "+");
        String percentage = (int) Math.round(clampVolume(volume) * 100.0) + "%";
        graphics.setFont(new Font("SansSerif", Font.BOLD, 13));
        graphics.drawString(percentage,
            rowRect.x + rowRect.width - 18 - graphics.getFontMetrics().stringWidth(percentage),
            rowRect.y + 31);
    }

    private void drawSettingsCategoryButton(Graphics2D graphics, Rectangle button,
                                            String label, boolean selected) {
        boolean hovered = button.contains(mouseX, mouseY);
        VoxelUiTheme.drawTab(graphics, button, label, selected, hovered, VoxelUiTheme.BLUE);
    }

    /**
     * Minus buttons are orange and all other small buttons green. Labels longer than two
     * characters, such as "Toggle", use a 12 pt font so they fit.
     */
    private void drawSmallButton(Graphics2D graphics, Rectangle button, String label) {
        boolean hovered = button.contains(mouseX, mouseY);
        VoxelUiTheme.drawButton(graphics, button, label, hovered, true,
            label.equals("-") ? VoxelUiTheme.ORANGE : VoxelUiTheme.GREEN,
            label.length() > 2 ? 12 : 18);
    }

    /**
     * Matches substrings in the lower-cased label, and the order of the checks decides conflicts.
     * "Confirm Delete" and "Quit to Main Menu" come out red, "Apply Settings" comes out green
     * because apply is tested before settings, and labels with no match, such as "Reset Keyboard"
     * or "Equip Cape", fall back to gold.
     */
    private static Color buttonAccent(String label) {
        String normalized = label.toLowerCase();
        if (normalized.contains("delete") || normalized.contains("quit")) {
            return VoxelUiTheme.RED;
        }
        if (normalized.contains("create") || normalized.contains("save")
            || normalized.contains("apply") || normalized.contains("respawn")
            || normalized.contains("play")) {
            return VoxelUiTheme.GREEN;
        }
        if (normalized.contains("back") || normalized.contains("close")) {
            return VoxelUiTheme.ORANGE;
        }
        if (normalized.contains("social") || normalized.contains("settings")
            || normalized.contains("edit")) {
            return VoxelUiTheme.BLUE;
        }
        return VoxelUiTheme.GOLD;
    }

    /**
     * The music button and slider work even when the player is not signed in. Buttons 0 to 3 react
     * only when authenticated, and Quit always reacts.
     */
    private MenuAction handleMainMenuClick(int x, int y, int width, int height, boolean authenticated) {
        if (mainMenuMusicButton().contains(x, y)) {
            mainMenuMusicMuted = !mainMenuMusicMuted;
            return MenuAction.UPDATE_MENU_MUSIC;
        }
        // Clicking the slider starts a drag and sets the volume from this x right away, so a
        // single click without moving also changes the volume.
        if (mainMenuMusicSliderVisible && mainMenuMusicSlider(width).contains(x, y)) {
            mainMenuMusicDragging = true;
            updateMainMenuMusicVolume(x, width);
            return MenuAction.UPDATE_MENU_MUSIC;
        }

        int buttonX = mainButtonX(width);
        int buttonY = mainButtonStartY(height);
        if (authenticated && mainButton(buttonX, buttonY, 0).contains(x, y)) {
            return MenuAction.OPEN_LOAD_WORLD;
        }
        if (authenticated && mainButton(buttonX, buttonY, 1).contains(x, y)) {
            return MenuAction.OPEN_CREATE_WORLD;
        }
        if (authenticated && mainButton(buttonX, buttonY, 2).contains(x, y)) {
            return MenuAction.OPEN_SOCIAL;
        }
        if (authenticated && mainButton(buttonX, buttonY, 3).contains(x, y)) {
            return MenuAction.OPEN_SERVERS;
        }
        if (mainButton(buttonX, buttonY, 4).contains(x, y)) {
            return MenuAction.QUIT_GAME;
        }
        return MenuAction.NONE;
    }

    /**
     * Maps x linearly across the slider and clamps the result to [0, 1]. For a slider at x = 88
     * that is 128 px wide, a pointer at x = 120 gives 0.25. Dragging to the left end mutes, and
     * any value above 0 unmutes.
     */
    private void updateMainMenuMusicVolume(int mouseX, int width) {
        Rectangle slider = mainMenuMusicSlider(width);
        mainMenuMusicVolume = Math.max(0.0, Math.min(1.0, (mouseX - slider.x) / (double) slider.width));
        mainMenuMusicMuted = mainMenuMusicVolume <= 0.0;
    }

    /**
     * A click on a row only selects that row. Back works with or without a selection, and the
     * other buttons need a selected world. Delete needs two clicks in a row. The first click arms
     * it and returns NONE, and clicking another row or Back disarms it.
     */
    private MenuAction handleLoadWorldClick(int x, int y, int width, int height) {
        Rectangle panel = centeredPanel(width, height, 780, 570);
        int visibleCount = Math.min(VISIBLE_WORLD_ROWS, worlds.size());
        for (int i = 0; i < visibleCount; i++) {
            if (worldRow(panel, i).contains(x, y)) {
                selectedWorldIndex = i;
                deleteArmed = false;
                errorMessage = "";
                return MenuAction.NONE;
            }
        }
        if (loadBackButton(panel).contains(x, y)) {
            deleteArmed = false;
            return MenuAction.BACK;
        }
        if (selectedWorld() == null) {
            return MenuAction.NONE;
        }
        if (loadPlayButton(panel).contains(x, y)) {
            return MenuAction.LOAD_SELECTED_WORLD;
        }
        if (loadEditButton(panel).contains(x, y)) {
            return MenuAction.OPEN_EDIT_WORLD;
        }
        if (loadDeleteButton(panel).contains(x, y)) {
            if (deleteArmed) {
                deleteArmed = false;
                return MenuAction.DELETE_SELECTED_WORLD;
            }
            deleteArmed = true;
        }
        return MenuAction.NONE;
    }

    private MenuAction handlePauseClick(int x, int y, int width, int height) {
        Rectangle panel = centeredPanel(width, height, 440, 424);
        if (pauseButton(panel, 0).contains(x, y)) {
            return MenuAction.RESUME;
        }
        if (pauseButton(panel, 1).contains(x, y)) {
            return MenuAction.OPEN_SOCIAL;
        }
        if (pauseButton(panel, 2).contains(x, y)) {
            return MenuAction.OPEN_SETTINGS;
        }
        if (pauseButton(panel, 3).contains(x, y)) {
            return MenuAction.QUIT_TO_MENU;
        }
        return MenuAction.NONE;
    }

    private MenuAction handleDeathClick(int x, int y, int width, int height) {
        Rectangle panel = centeredPanel(width, height, 460, 310);
        if (deathButton(panel, 0).contains(x, y)) {
            return MenuAction.RESPAWN;
        }
        if (deathButton(panel, 1).contains(x, y)) {
            return MenuAction.QUIT_TO_MENU;
        }
        return MenuAction.NONE;
    }

    /**
     * Checks in this order: name field, then the whole Seed row (valueRow 6) to focus the seed,
     * then the value controls, then the buttons. Any other click removes focus from both text
     * fields. Adjustments are detected by reference: handleCreateEditorAdjustment returns the same
     * instance when no control was hit.
     */
    private MenuAction handleCreateWorldClick(int x, int y, int width, int height) {
        Rectangle panel = editorPanel(width, height, EditorMode.CREATE);
        if (nameField(panel).contains(x, y)) {
            editingWorldName = true;
            editingSeed = false;
            return MenuAction.NONE;
        }
        if (valueRow(panel, 6).contains(x, y)) {
            editingWorldName = false;
            editingSeed = true;
            errorMessage = "";
            return MenuAction.NONE;
        }
        WorldSettings updated = handleCreateEditorAdjustment(worldDraft, x, y, panel);
        if (updated != worldDraft) {
            worldDraft = updated;
            return MenuAction.NONE;
        }
        if (editorPrimaryButton(panel).contains(x, y)) {
            // Blocks starting with an incomplete seed such as a lone "-". A blank seed is allowed
            // and means random.
            if (!seedDraftText.isBlank() && !isCompleteSeed(seedDraftText)) {
                errorMessage = "Enter a whole number seed, or leave it blank for random.";
                return MenuAction.NONE;
            }
            return MenuAction.START_WORLD;
        }
        if (editorBackButton(panel).contains(x, y)) {
            return MenuAction.BACK;
        }
        editingWorldName = false;
        editingSeed = false;
        return MenuAction.NONE;
    }

    /**
     * Same flow as create, but only the name and the two distance steppers can change.
     * handleEditorAdjustment returns the draft unchanged for clicks anywhere else.
     */
    private MenuAction handleEditWorldClick(int x, int y, int width, int height) {
        Rectangle panel = editorPanel(width, height, EditorMode.WORLD_EDIT);
        if (nameField(panel).contains(x, y)) {
            editingWorldName = true;
            editingSeed = false;
            return MenuAction.NONE;
        }
        WorldSettings updated = handleEditorAdjustment(editDraft, x, y, panel);
        if (updated != editDraft) {
            editDraft = updated;
            return MenuAction.NONE;
        }
        if (editorPrimaryButton(panel).contains(x, y)) {
            return MenuAction.SAVE_WORLD_EDIT;
        }
        if (editorBackButton(panel).contains(x, y)) {
            return MenuAction.BACK;
        }
        editingWorldName = false;
        editingSeed = false;
        return MenuAction.NONE;
    }

    /**
     * A tab click switches category and also cancels any rebinding or volume drag so that state
     * does not carry into another tab. Only the active tab's controls are tested. Any click that
     * falls through reaches the shared Apply and Back buttons, which sit at the editor button
     * positions on this panel.
     */
    private MenuAction handleSettingsClick(int x, int y, int width, int height) {
        Rectangle panel = centeredPanel(width, height, 820, 560);
        for (SettingsCategory category : SettingsCategory.values()) {
            if (settingsCategoryButton(panel, category.ordinal()).contains(x, y)) {
                settingsCategory = category;
                settingsRebindingAction = null;
                settingsAudioDragging = -1;
                return MenuAction.NONE;
            }
        }
        if (settingsCategory == SettingsCategory.VIDEO) {
        Rectangle renderRow = settingsValueRow(panel, 0);
        if (minusButton(renderRow).contains(x, y) || plusButton(renderRow).contains(x, y)) {
            int direction = plusButton(renderRow).contains(x, y) ? 1 : -1;
            settingsDraft = settingsDraft.withRenderDistanceChunks(
                settingsDraft.renderDistanceChunks() + direction);
            return MenuAction.NONE;
        }
        Rectangle loadRow = settingsValueRow(panel, 1);
        if (minusButton(loadRow).contains(x, y) || plusButton(loadRow).contains(x, y)) {
            int direction = plusButton(loadRow).contains(x, y) ? 1 : -1;
            settingsDraft = settingsDraft.withLoadDistanceChunks(
                settingsDraft.loadDistanceChunks() + direction);
            return MenuAction.NONE;
        }
        Rectangle fpsRow = settingsValueRow(panel, 2);
        if (minusButton(fpsRow).contains(x, y)) {
            // The FPS index is clamped rather than wrapped, so minus stops at the lowest rate and
            // plus stops at unlimited.
            settingsFpsCapIndex = Math.max(0, settingsFpsCapIndex - 1);
            return MenuAction.NONE;
        }
        if (plusButton(fpsRow).contains(x, y)) {
            settingsFpsCapIndex = Math.min(supportedFpsCaps.length - 1, settingsFpsCapIndex + 1);
            return MenuAction.NONE;
        }
        if (toggleButton(settingsValueRow(panel, 3)).contains(x, y)) {
            settingsShadowsEnabled = !settingsShadowsEnabled;
            return MenuAction.NONE;
        }
        if (toggleButton(settingsValueRow(panel, 4)).contains(x, y)) {
            settingsFogEnabled = !settingsFogEnabled;
            return MenuAction.NONE;
        }
        Rectangle rendererRow = settingsValueRow(panel, 5);
        if (minusButton(rendererRow).contains(x, y) || plusButton(rendererRow).contains(x, y)) {
            int direction = plusButton(rendererRow).contains(x, y) ? 1 : -1;
            // The renderer backend, like the outline mode below, moves by offset(direction).
            // Whether it wraps at the ends is decided by that enum's offset method.
            settingsRendererBackend = settingsRendererBackend.offset(direction);
            return MenuAction.NONE;
        }
        } else if (settingsCategory == SettingsCategory.SOUNDS) {
            // Each volume row has ±0.05 step buttons, and the area around the slider starts a
            // drag. Each of these returns UPDATE_SOUND_SETTINGS so the caller can apply the
            // volumes immediately.
            for (int row = 0; row < 2; row++) {
                Rectangle valueRow = settingsValueRow(panel, row);
                if (settingsVolumeMinusButton(valueRow).contains(x, y)) {
                    adjustSettingsAudioVolume(row, -0.05);
                    return MenuAction.UPDATE_SOUND_SETTINGS;
                }
                if (settingsVolumePlusButton(valueRow).contains(x, y)) {
                    adjustSettingsAudioVolume(row, 0.05);
                    return MenuAction.UPDATE_SOUND_SETTINGS;
                }
                if (settingsVolumeHitArea(valueRow).contains(x, y)) {
                    settingsAudioDragging = row;
                    updateSettingsAudioVolume(x, width, height, row);
                    return MenuAction.UPDATE_SOUND_SETTINGS;
                }
            }
        } else if (settingsCategory == SettingsCategory.INTERFACE) {
            Rectangle outlineRow = settingsValueRow(panel, 0);
            if (minusButton(outlineRow).contains(x, y) || plusButton(outlineRow).contains(x, y)) {
                int direction = plusButton(outlineRow).contains(x, y) ? 1 : -1;
                settingsOutlineMode = settingsOutlineMode.offset(direction);
                return MenuAction.NONE;
            }
        } else if (settingsCategory == SettingsCategory.CONTROLS) {
            // Switching page resets the scroll, since the two lists have different lengths, and
            // cancels any rebinding.
            for (int index = 0; index < 2; index++) {
                if (settingsControlPageButton(panel, index).contains(x, y)) {
                    settingsControlPage = index == 0
                        ? ControlPage.KEYBOARD_MOUSE : ControlPage.CONTROLLER;
                    settingsRebindingAction = null;
                    settingsControlScroll = 0;
                    return MenuAction.NONE;
                }
            }
            if (settingsControlPage == ControlPage.KEYBOARD_MOUSE) {
                InputAction[] actions = InputAction.values();
                // Clicking anywhere on a visible keyboard row makes that action wait for input.
                // Clicking another row switches the waiting action instead of binding anything.
                for (int row = 0; row < 5 && settingsControlScroll + row < actions.length; row++) {
                    if (settingsControlRow(panel, row).contains(x, y)) {
                        settingsRebindingAction = actions[settingsControlScroll + row];
                        return MenuAction.NONE;
                    }
                }
            } else {
                ControllerButton[] buttons = ControllerButton.values();
                for (int row = 0; row < 5 && settingsControlScroll + row < buttons.length; row++) {
                    Rectangle rowRect = settingsControlRow(panel, row);
                    ControllerButton button = buttons[settingsControlScroll + row];
                    if (settingsControllerMinusButton(rowRect).contains(x, y)) {
                        // Each press moves the button's assigned action back or forward through
                        // ControllerBindings.offset, which works directly on the working bindings.
                        settingsControllerBindings.offset(button, -1);
                        return MenuAction.NONE;
                    }
                    if (settingsControllerPlusButton(rowRect).contains(x, y)) {
                        settingsControllerBindings.offset(button, 1);
                        return MenuAction.NONE;
                    }
                }
            }
            // The reset applies only to the current page and leaves the other page's bindings as
            // they are.
            if (settingsControlsResetButton(panel).contains(x, y)) {
                if (settingsControlPage == ControlPage.KEYBOARD_MOUSE) {
                    settingsKeyBindings.resetDefaults();
                } else {
                    settingsControllerBindings.resetDefaults();
                }
                settingsRebindingAction = null;
                settingsControlScroll = 0;
                return MenuAction.NONE;
            }
        } else if (settingsCategory == SettingsCategory.WORLD) {
            // Survival worlds skip all three time controls, matching the rows drawn without
            // buttons.
            if (settingsDraft.gameMode() != WorldSettings.GameMode.SURVIVAL) {
                Rectangle modeRow = settingsValueRow(panel, 0);
                if (minusButton(modeRow).contains(x, y) || plusButton(modeRow).contains(x, y)) {
                    int direction = plusButton(modeRow).contains(x, y) ? 1 : -1;
                    settingsDraft = settingsDraft.withTimeMode(settingsDraft.timeMode().offset(direction));
                    // Fixed time modes also pin the phase so the Current Time row agrees with
                    // them: 0.25 formats as 12:00 and 0.75 formats as 00:00.
                    if (settingsDraft.timeMode() == WorldSettings.TimeMode.ALWAYS_DAY) {
                        settingsDayPhase = 0.25;
                    } else if (settingsDraft.timeMode() == WorldSettings.TimeMode.ALWAYS_NIGHT) {
                        settingsDayPhase = 0.75;
                    }
                    return MenuAction.NONE;
                }
                Rectangle dayLengthRow = settingsValueRow(panel, 1);
                if (minusButton(dayLengthRow).contains(x, y) || plusButton(dayLengthRow).contains(x, y)) {
                    int direction = plusButton(dayLengthRow).contains(x, y) ? 1 : -1;
                    // Day length moves in steps of 5 minutes. Any limits are left to
                    // withDayLengthMinutes.
                    settingsDraft = settingsDraft.withDayLengthMinutes(
                        settingsDraft.dayLengthMinutes() + direction * 5);
                    return MenuAction.NONE;
                }
                Rectangle currentTimeRow = settingsValueRow(panel, 2);
                // The current time can only be stepped while the day/night cycle runs. Fixed modes
                // show a pinned time.
                if (settingsDraft.timeMode() == WorldSettings.TimeMode.CYCLE
                    && (minusButton(currentTimeRow).contains(x, y)
                    || plusButton(currentTimeRow).contains(x, y))) {
                    int direction = plusButton(currentTimeRow).contains(x, y) ? 1 : -1;
                    // Each step is 1/48 of a day, which is 30 minutes, and the phase wraps around
                    // midnight. For example, 0.99 + 1/48 gives about 0.0108.
                    settingsDayPhase = positiveModulo(settingsDayPhase + direction / 48.0, 1.0);
                    return MenuAction.NONE;
                }
            }
        } else if (settingsCategory == SettingsCategory.GAMEPLAY) {
            // Owner-only rows ignore clicks from non-owners, matching the rows that are drawn
            // without a toggle.
            if (settingsWorldOwner && toggleButton(settingsValueRow(panel, 0)).contains(x, y)) {
                settingsDraft = settingsDraft.withKeepInventoryOnDeath(
                    !settingsDraft.keepInventoryOnDeath());
                return MenuAction.NONE;
            }
            if (settingsWorldOwner && toggleButton(settingsValueRow(panel, 1)).contains(x, y)) {
                settingsDraft = settingsDraft.withCanUseCheats(!settingsDraft.canUseCheats());
                return MenuAction.NONE;
            }
            if (toggleButton(settingsValueRow(panel, 2)).contains(x, y)) {
                settingsParticlesEnabled = !settingsParticlesEnabled;
                return MenuAction.NONE;
            }
        } else if (settingsCategory == SettingsCategory.MULTIPLAYER) {
            Rectangle accessRow = settingsValueRow(panel, 0);
            if (minusButton(accessRow).contains(x, y) || plusButton(accessRow).contains(x, y)) {
                int direction = plusButton(accessRow).contains(x, y) ? 1 : -1;
                settingsDraft = settingsDraft.withMultiplayerMode(
                    settingsDraft.multiplayerMode().offset(direction));
                return MenuAction.NONE;
            }
        } else if (settingsCategory == SettingsCategory.CAPES) {
            // The carousel covers every CapeType in declaration order and wraps in both directions
            // through floorMod, so going back from the first entry shows the last one.
            CapeType[] capes = CapeType.values();
            if (settingsCapePreviousButton(panel).contains(x, y)) {
                settingsCapeSelection = capes[Math.floorMod(
                    settingsCapeSelection.ordinal() - 1, capes.length)];
                return MenuAction.NONE;
            }
            if (settingsCapeNextButton(panel).contains(x, y)) {
                settingsCapeSelection = capes[Math.floorMod(
                    settingsCapeSelection.ordinal() + 1, capes.length)];
                return MenuAction.NONE;
            }
            // Only an unlocked selection can be equipped, and it is only recorded in settingsCape.
            // The caller reads it through settingsCape() after Apply, because this click returns
            // NONE.
            if (settingsCapeActionButton(panel).contains(x, y)
                    && (settingsCapeSelection == CapeType.NONE
                    || settingsOwnedCapes.contains(settingsCapeSelection))) {
                settingsCape = settingsCapeSelection;
                return MenuAction.NONE;
            }
        }
        if (editorPrimaryButton(panel).contains(x, y)) {
            return MenuAction.APPLY_SETTINGS;
        }
        if (editorBackButton(panel).contains(x, y)) {
            return MenuAction.BACK;
        }
        return MenuAction.NONE;
    }

    /**
     * Only the edit screen's two stepper rows react. Loop values 1 and 2 map to valueRow 3 (Render
     * Distance) and valueRow 4 (Load Distance). The same settings instance is returned when no
     * button was hit, which is what handleEditWorldClick checks for.
     */
    private WorldSettings handleEditorAdjustment(WorldSettings settings, int x, int y, Rectangle panel) {
        for (int row = 1; row <= 2; row++) {
            Rectangle rowRect = valueRow(panel, row + 2);
            if (minusButton(rowRect).contains(x, y) || plusButton(rowRect).contains(x, y)) {
                int direction = plusButton(rowRect).contains(x, y) ? 1 : -1;
                return adjustSetting(settings, row, direction);
            }
        }
        return settings;
    }

    /**
     * Maps 1 to render distance and 2 to load distance. Any other row returns the settings
     * unchanged.
     */
    private WorldSettings adjustSetting(WorldSettings settings, int row, int direction) {
        return switch (row) {
            case 1 -> settings.withRenderDistanceChunks(settings.renderDistanceChunks() + direction);
            case 2 -> settings.withLoadDistanceChunks(settings.loadDistanceChunks() + direction);
            default -> settings;
        };
    }

    /**
     * Follows drawEditor's create-mode layout. Row 1 moves the game mode forward, row 2 switches
     * between flat and generated, rows 3 to 5 step render distance, load distance and the radius
     * preset, and rows 7 and up depend on the world type. Terrain height moves in 10 percent
     * steps. When nothing is hit the same instance is returned.
     */
    private WorldSettings handleCreateEditorAdjustment(WorldSettings settings, int x, int y, Rectangle panel) {
        Rectangle gameModeRow = valueRow(panel, 1);
        if (toggleButton(gameModeRow).contains(x, y)) {
            return settings.withGameMode(settings.gameMode().offset(1));
        }
        Rectangle worldTypeRow = valueRow(panel, 2);
        if (toggleButton(worldTypeRow).contains(x, y)) {
            WorldSettings.WorldType type = settings.worldType() == WorldSettings.WorldType.FLAT
                ? WorldSettings.WorldType.GENERATED
                : WorldSettings.WorldType.FLAT;
            return settings.withWorldType(type);
        }
        for (int row = 3; row <= 5; row++) {
            Rectangle rowRect = valueRow(panel, row);
            if (minusButton(rowRect).contains(x, y) || plusButton(rowRect).contains(x, y)) {
                int direction = plusButton(rowRect).contains(x, y) ? 1 : -1;
                return switch (row) {
                    case 3 -> settings.withRenderDistanceChunks(settings.renderDistanceChunks() + direction);
                    case 4 -> settings.withLoadDistanceChunks(settings.loadDistanceChunks() + direction);
                    case 5 -> settings.offsetWorldRadiusPreset(direction);
                    default -> settings;
                };
            }
        }
        // A flat world has only the surface height row at 7. Returning here keeps the
        // generated-world rows 8 and 9 from reacting while they are not drawn.
        if (settings.worldType() == WorldSettings.WorldType.FLAT) {
            Rectangle flatRow = valueRow(panel, 7);
            if (minusButton(flatRow).contains(x, y) || plusButton(flatRow).contains(x, y)) {
                int direction = plusButton(flatRow).contains(x, y) ? 1 : -1;
                return settings.withFlatSurfaceY(settings.flatSurfaceY() + direction);
            }
            return settings;
        }
        for (int row = 7; row <= 9; row++) {
            Rectangle rowRect = valueRow(panel, row);
            if (minusButton(rowRect).contains(x, y) || plusButton(rowRect).contains(x, y)) {
                int direction = plusButton(rowRect).contains(x, y) ? 1 : -1;
                return switch (row) {
                    case 7 -> settings.withSeaLevel(settings.seaLevel() + direction);
                    case 8 -> settings.offsetBiomeSizePreset(direction);
                    case 9 -> settings.withTerrainScalePercent(
                        settings.terrainScalePercent() + direction * 10);
                    default -> settings;
                };
            }
        }
        return settings;
    }

    /**
     * Keeps at least 30 px of margin on every side by shrinking the panel to fit the window. For
     * example, an 820x560 panel on an 800x600 window becomes 740x540 at (30, 30).
     */
    private static Rectangle centeredPanel(int width, int height, int panelWidth, int panelHeight) {
        int safeWidth = Math.min(panelWidth, width - 60);
        int safeHeight = Math.min(panelHeight, height - 60);
        return new Rectangle((width - safeWidth) / 2, (height - safeHeight) / 2, safeWidth, safeHeight);
    }

    private static Rectangle editorPanel(int width, int height, EditorMode mode) {
        // The create panel is 100 px taller so it can hold the extra generation rows up to
        // valueRow 9.
        return centeredPanel(width, height, 700, mode == EditorMode.CREATE ? 660 : 560);
    }

    /**
     * Indices 0 to 3 form a 2x2 grid filled row by row. For example, index 3 is column 1, row 1,
     * placed at x + 246 and y + 62. Index 4 spans the full grid width on the third row.
     */
    private static Rectangle mainButton(int x, int y, int index) {
        if (index == 4) {
            return new Rectangle(x, y + MAIN_BUTTON_STEP * 2,
                MAIN_BUTTON_GRID_WIDTH, MAIN_BUTTON_HEIGHT);
        }
        int column = index % 2;
        int row = index / 2;
        return new Rectangle(x + column * (MAIN_BUTTON_WIDTH + MAIN_BUTTON_GAP),
            y + row * MAIN_BUTTON_STEP, MAIN_BUTTON_WIDTH, MAIN_BUTTON_HEIGHT);
    }

    private static int mainButtonX(int width) {
        return (width - MAIN_BUTTON_GRID_WIDTH) / 2;
    }

    /**
     * A fixed 48 px square in the top-left corner, whatever the window size.
     */
    private static Rectangle mainMenuMusicButton() {
        return new Rectangle(18, 18, 48, 48);
    }

    /**
     * Starts 8 px to the right of the music button (18 + 48 + 8 = 74) and is 120 to 194 px wide,
     * depending on the window width.
     */
    private static Rectangle mainMenuMusicSliderPanel(int width) {
        return new Rectangle(74, 18, Math.min(194, Math.max(120, width - 92)), 48);
    }

    /**
     * Leaves 52 px on the right inside the panel for the percentage text. A 194 px panel gives a
     * 128 px slider.
     */
    private static Rectangle mainMenuMusicSlider(int width) {
        Rectangle panel = mainMenuMusicSliderPanel(width);
        return new Rectangle(panel.x + 14, panel.y + 19, panel.width - 66, 10);
    }

    /**
     * One region covering both the button and the slider panel, from (14, 14) to the panel's right
     * edge and 56 px down, so the pointer can move from the button to the slider without the
     * slider hiding.
     */
    private static Rectangle mainMenuMusicHoverArea(int width) {
        Rectangle panel = mainMenuMusicSliderPanel(width);
        return new Rectangle(14, 14, panel.x + panel.width - 14, 56);
    }

    /**
     * Places the three rows near the bottom: the later of three fifths of the height and 28 px
     * above the bottom edge. At 720 px that gives max(432, 518) = 518.
     */
    private static int mainButtonStartY(int height) {
        int groupHeight = MAIN_BUTTON_STEP * 2 + MAIN_BUTTON_HEIGHT;
        return Math.max(height * 3 / 5, height - groupHeight - 28);
    }

    /**
     * An eight-point polygon with 45-degree cut corners. The cut is limited to half the shorter
     * side, so small rectangles still give a valid shape.
     */
    private static Polygon chamferedRectangle(Rectangle bounds, int corner) {
        int safeCorner = Math.max(0, Math.min(corner,
            Math.min(bounds.width, bounds.height) / 2));
        return new Polygon(
            new int[] {
                bounds.x + safeCorner, bounds.x + bounds.width - safeCorner,
                bounds.x + bounds.width, bounds.x + bounds.width,
                bounds.x + bounds.width - safeCorner, bounds.x + safeCorner,
                bounds.x, bounds.x
            },
            new int[] {
                bounds.y, bounds.y,
                bounds.y + safeCorner, bounds.y + bounds.height - safeCorner,
                bounds.y + bounds.height, bounds.y + bounds.height,
                bounds.y + bounds.height - safeCorner, bounds.y + safeCorner
            },
            8);
    }

    /**
     * Linear mix per channel, clamped to [0, 1], that keeps the base colour's alpha. Blending (20,
     * 30, 40) with (120, 130, 140) at 0.5 gives (70, 80, 90).
     */
    private static Color blend(Color base, Color tint, double amount) {
        double safeAmount = Math.max(0.0, Math.min(1.0, amount));
        double inverse = 1.0 - safeAmount;
        return new Color(
            (int) Math.round(base.getRed() * inverse + tint.getRed() * safeAmount),
            (int) Math.round(base.getGreen() * inverse + tint.getGreen() * safeAmount),
            (int) Math.round(base.getBlue() * inverse + tint.getBlue() * safeAmount),
            base.getAlpha());
    }

    private static Rectangle worldRow(Rectangle panel, int index) {
        // Rows are 54 px tall and spaced 61 px apart. The first row starts 80 px below the panel
        // top, under the title.
        return new Rectangle(panel.x + 40, panel.y + 80 + index * 61, panel.width - 80, 54);
    }

    private static Rectangle loadPlayButton(Rectangle panel) {
        // The four load buttons share one bottom bar 70 px above the panel's bottom edge. Back is
        // aligned to the right edge, so it moves when the panel shrinks.
        return new Rectangle(panel.x + 40, panel.y + panel.height - 70, 176, 44);
    }

    private static Rectangle loadEditButton(Rectangle panel) {
        return new Rectangle(panel.x + 228, panel.y + panel.height - 70, 116, 44);
    }

    private static Rectangle loadDeleteButton(Rectangle panel) {
        return new Rectangle(panel.x + 356, panel.y + panel.height - 70, 170, 44);
    }

    private static Rectangle loadBackButton(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 164, panel.y + panel.height - 70, 124, 44);
    }

    private static Rectangle pauseButton(Rectangle panel, int index) {
        // Pause and death buttons are stacked every 66 px, which is a 48 px button plus an 18 px
        // gap.
        return new Rectangle(panel.x + 56, panel.y + 96 + index * 66, panel.width - 112, 48);
    }

    private static Rectangle deathButton(Rectangle panel, int index) {
        return new Rectangle(panel.x + 66, panel.y + 142 + index * 66, panel.width - 132, 48);
    }

    private static Rectangle editorPrimaryButton(Rectangle panel) {
        // Shared by the world editors and the settings screen. Primary sits at the bottom right
        // and Back at the bottom left.
        return new Rectangle(panel.x + panel.width - 244, panel.y + panel.height - 72, 198, 46);
    }

    private static Rectangle editorBackButton(Rectangle panel) {
        return new Rectangle(panel.x + 42, panel.y + panel.height - 72, 150, 46);
    }

    private static Rectangle nameField(Rectangle panel) {
        return new Rectangle(panel.x + 40, panel.y + 92, panel.width - 80, 38);
    }

    private static Rectangle valueRow(Rectangle panel, int row) {
        // Rows are 40 px tall and spaced 45 px apart. Row 0 would share its y with the name field,
        // so callers start at row 1.
        return new Rectangle(panel.x + 40, panel.y + 92 + row * 45, panel.width - 80, 40);
    }

    private static Rectangle minusButton(Rectangle row) {
        // Minus and plus are 38 px wide near the right end. The toggle button covers roughly the
        // same span, so a row uses either the stepper pair or the toggle, never both.
        return new Rectangle(row.x + row.width - 112, row.y + 8, 38, 32);
    }

    private static Rectangle plusButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 58, row.y + 8, 38, 32);
    }

    private static Rectangle toggleButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 116, row.y + 8, 96, 32);
    }

    private static Rectangle settingsCategoryButton(Rectangle panel, int index) {
        return new Rectangle(panel.x + 38, panel.y + 92 + index * 50, 174, 40);
    }

    private static Rectangle settingsValueRow(Rectangle panel, int row) {
        // Settings rows start to the right of the 174 px tab column, 244 px in, and are 58 px
        // apart.
        return new Rectangle(panel.x + 244, panel.y + 142 + row * 58, panel.width - 284, 48);
    }

    private static Rectangle settingsVolumeSlider(Rectangle row) {
        // The slider starts 248 px into the row, after the label and the minus button, and leaves
        // 132 px on the right for the plus button and the percentage.
        return new Rectangle(row.x + 248, row.y + 18, row.width - 380, 12);
    }

    private static Rectangle settingsVolumeHitArea(Rectangle row) {
        // Extends 7 px past each end of the slider, which is the thumb's radius, so a press on the
        // thumb at 0% or 100% still starts a drag.
        Rectangle slider = settingsVolumeSlider(row);
        return new Rectangle(slider.x - 7, row.y + 5, slider.width + 14, row.height - 10);
    }

    private static Rectangle settingsVolumeMinusButton(Rectangle row) {
        return new Rectangle(row.x + 202, row.y + 8, 32, 32);
    }

    private static Rectangle settingsVolumePlusButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 118, row.y + 8, 32, 32);
    }

    /**
     * Rebuilds the settings layout from the screen size to find the slider, so width and height
     * must match the last draw. x maps linearly onto the slider and is clamped to [0, 1].
     */
    private void updateSettingsAudioVolume(int mouseX, int width, int height, int row) {
        Rectangle panel = centeredPanel(width, height, 820, 560);
        Rectangle slider = settingsVolumeSlider(settingsValueRow(panel, row));
        double volume = clampVolume((mouseX - slider.x) / (double) slider.width);
        if (row == 0) {
            settingsGameMusicVolume = volume;
        } else {
            settingsSoundEffectsVolume = volume;
        }
    }

    /**
     * Steps the chosen row's volume and clamps it, so repeated presses stop at 0 and 1.
     */
    private void adjustSettingsAudioVolume(int row, double amount) {
        if (row == 0) {
            settingsGameMusicVolume = clampVolume(settingsGameMusicVolume + amount);
        } else {
            settingsSoundEffectsVolume = clampVolume(settingsSoundEffectsVolume + amount);
        }
    }

    private static double clampVolume(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static Rectangle settingsControlPageButton(Rectangle panel, int index) {
        // The two page tabs sit side by side, 188 px apart, just above the first control row.
        return new Rectangle(panel.x + 244 + index * 188, panel.y + 136, 180, 34);
    }

    private static Rectangle settingsControlRow(Rectangle panel, int row) {
        // Five 46 px rows spaced 54 px apart fill the 262 px scroll track that starts at the same
        // y.
        return new Rectangle(panel.x + 244, panel.y + 180 + row * 54, panel.width - 284, 46);
    }

    private static Rectangle settingsKeyboardBindingButton(Rectangle row) {
        // The controller row places the minus button, the value box and the plus button from right
        // to left with 4 px gaps between them.
        return new Rectangle(row.x + row.width - 188, row.y + 6, 174, 34);
    }

    private static Rectangle settingsControllerMinusButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 280, row.y + 7, 34, 32);
    }

    private static Rectangle settingsControllerValueBox(Rectangle row) {
        return new Rectangle(row.x + row.width - 238, row.y + 7, 184, 32);
    }

    private static Rectangle settingsControllerPlusButton(Rectangle row) {
        return new Rectangle(row.x + row.width - 44, row.y + 7, 34, 32);
    }

    private static Rectangle settingsControlsScrollTrack(Rectangle panel) {
        return new Rectangle(panel.x + panel.width - 30, panel.y + 180, 10, 262);
    }

    private static Rectangle settingsControlsResetButton(Rectangle panel) {
        // Placed at the left end of the content column on the bottom bar, clear of the Apply
        // button on the right.
        return new Rectangle(panel.x + 244, panel.y + panel.height - 72, 170, 46);
    }

    private static Rectangle settingsCapePreview(Rectangle panel) {
        // Centres a 150x160 preview within the settings content column, which starts 244 px in and
        // leaves a 40 px right margin.
        int contentLeft = panel.x + 244;
        int contentWidth = panel.width - 284;
        return new Rectangle(contentLeft + (contentWidth - 150) / 2, panel.y + 170, 150, 160);
    }

    private static Rectangle settingsCapePreviousButton(Rectangle panel) {
        Rectangle preview = settingsCapePreview(panel);
        return new Rectangle(preview.x - 72, panel.y + 225, 48, 48);
    }

    private static Rectangle settingsCapeNextButton(Rectangle panel) {
        Rectangle preview = settingsCapePreview(panel);
        return new Rectangle(preview.x + preview.width + 24, panel.y + 225, 48, 48);
    }

    private static Rectangle settingsCapeActionButton(Rectangle panel) {
        int contentLeft = panel.x + 244;
        int contentWidth = panel.width - 284;
        return new Rectangle(contentLeft + (contentWidth - 210) / 2, panel.y + 442, 210, 36);
    }

    /**
     * Removes one character at a time from the end until the rest plus "..." fits, then strips
     * trailing spaces before adding the suffix. Text that already fits is returned as is, and if
     * nothing fits only "..." is returned. A null value counts as an empty string.
     */
    private static String fitText(Graphics2D graphics, String text, int maximumWidth) {
        String value = text == null ? "" : text;
        if (graphics.getFontMetrics().stringWidth(value) <= maximumWidth) {
            return value;
        }
        String suffix = "...";
        int suffixWidth = graphics.getFontMetrics().stringWidth(suffix);
        int end = value.length();
        while (end > 0
            && graphics.getFontMetrics().stringWidth(value.substring(0, end)) + suffixWidth
            > maximumWidth) {
            end--;
        }
        return end == 0 ? suffix : value.substring(0, end).stripTrailing() + suffix;
    }

    /**
     * Trims surrounding whitespace, and a null or blank name becomes "New World".
     */
    private static String cleanWorldName(String name) {
        String trimmed = name == null ? "" : name.trim();
        return trimmed.isEmpty() ? "New World" : trimmed;
    }

    /**
     * True only when the text parses as a long, so blank text, a lone "-" and overflowing digits
     * are all rejected.
     */
    private static boolean isCompleteSeed(String value) {
        if (value == null || value.isBlank() || value.equals("-")) {
            return false;
        }
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * A phase of 0 is 06:00, so 0.25 is noon, 0.5 is 18:00 and 0.75 is midnight. For example, 0.3
     * gives (7.2 + 6) * 60 = 792 minutes, shown as 13:12. floorMod 1440 turns a rounded 24:00 into
     * 00:00.
     */
    private static String formatWorldTime(double dayPhase, WorldSettings.TimeMode timeMode) {
        if (timeMode == WorldSettings.TimeMode.ALWAYS_DAY) {
            return "Always Day (12:00)";
        }
        if (timeMode == WorldSettings.TimeMode.ALWAYS_NIGHT) {
            return "Always Night (00:00)";
        }
        int totalMinutes = Math.floorMod((int) Math.round((positiveModulo(dayPhase, 1.0) * 24.0 + 6.0) * 60.0), 1440);
        return String.format("%02d:%02d", totalMinutes / 60, totalMinutes % 60);
    }

    /**
     * Java's % keeps the sign of the value, so negatives are shifted up by one divisor. For
     * example, -0.25 % 1.0 is -0.25, which becomes 0.75.
     */
    private static double positiveModulo(double value, double divisor) {
        double result = value % divisor;
        return result < 0.0 ? result + divisor : result;
    }

    /**
     * An exact match wins at once, and a request for 0 returns the trailing unlimited entry.
     * Otherwise the closest non-zero cap is chosen, and on a tie the lower cap wins because the
     * comparison is strict.
     */
    private int nearestFpsCapIndex(int fpsCap) {
        int nearestIndex = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < supportedFpsCaps.length; i++) {
            if (supportedFpsCaps[i] == fpsCap) {
                return i;
            }
            if (supportedFpsCaps[i] == 0 || fpsCap == 0) {
                continue;
            }
            int distance = Math.abs(supportedFpsCaps[i] - fpsCap);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestIndex = i;
            }
        }
        return fpsCap == 0 ? supportedFpsCaps.length - 1 : nearestIndex;
    }

    /**
     * Collects every refresh rate from 30 to 500 Hz in the default device's display modes and its
     * current mode. Unknown rates, which are reported as 0, are left out. A runtime failure such
     * as a headless environment, or an empty result, falls back to 60. 30 and 60 are added when
     * the highest rate reaches them, the TreeSet keeps the list sorted without duplicates, and 0
     * is added last. Display modes of 60 and 144 Hz give [30, 60, 144, 0].
     */
    private static int[] detectSupportedFpsCaps() {
        TreeSet<Integer> refreshRates = new TreeSet<>();
        try {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            for (DisplayMode displayMode : device.getDisplayModes()) {
                int refreshRate = displayMode.getRefreshRate();
                if (refreshRate >= 30 && refreshRate <= 500) {
                    refreshRates.add(refreshRate);
                }
            }
            int currentRefreshRate = device.getDisplayMode().getRefreshRate();
            if (currentRefreshRate >= 30 && currentRefreshRate <= 500) {
                refreshRates.add(currentRefreshRate);
            }
        } catch (RuntimeException ignored) {
            refreshRates.add(60);
        }
        if (refreshRates.isEmpty()) {
            refreshRates.add(60);
        }
        int highestRefreshRate = refreshRates.last();
        if (highestRefreshRate >= 60) {
            refreshRates.add(60);
        }
        if (highestRefreshRate >= 30) {
            refreshRates.add(30);
        }
        // One extra slot holds the trailing 0 that stands for unlimited.
        int[] caps = new int[refreshRates.size() + 1];
        int index = 0;
        for (int refreshRate : refreshRates) {
            caps[index++] = refreshRate;
        }
        caps[index] = 0;
        return caps;
    }

    private static int defaultFpsCapIndex(int[] fpsCaps) {
        // Picks the entry just before the trailing 0, which is the highest refresh rate. max(0,
        // ...) guards a one-element array.
        return Math.max(0, fpsCaps.length - 2);
    }

    /**
     * Chooses which buttons drawValueRow adds at the right end of a row. NONE draws a read-only
     * row.
     */
    private enum RowControl {
        NONE,
        STEPPER,
        TOGGLE
    }

    /**
     * Selects the create or edit layout: panel height, accent colour, which rows are editable, and
     * the primary button label.
     */
    private enum EditorMode {
        CREATE,
        WORLD_EDIT
    }

    /**
     * The two pages of the Controls tab. Each page has its own row list and reset target.
     */
    private enum ControlPage {
        KEYBOARD_MOUSE,
        CONTROLLER
    }

    /**
     * Declaration order sets each tab's position, because tabs are drawn and hit-tested by
     * ordinal. Reordering the constants moves the tabs and their click areas together, and each
     * added constant makes the tab column 50 px taller.
     */
    private enum SettingsCategory {
        VIDEO("Video", "Rendering, chunk visibility, and frame pacing."),
        SOUNDS("Sounds", "Set in-game music and world sound effect volume."),
        INTERFACE("Interface", "Choose how targeted and placeable blocks are highlighted."),
        CONTROLS("Controls", "Remap keyboard, mouse, Xbox, and PlayStation controls."),
        WORLD("World", "Control this world's clock; creation properties stay locked."),
        GAMEPLAY("Gameplay", "Control survival rules and owner-only command access."),
        MULTIPLAYER("Multiplayer", "Choose whether friends need invitations or can join directly."),
        CAPES("Capes", "Preview every cape and equip the awards owned by this account.");

        private final String displayName;
        private final String description;

        SettingsCategory(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
    }
}
