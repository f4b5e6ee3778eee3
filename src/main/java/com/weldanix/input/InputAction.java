/*
 * Declares each bindable gameplay action with its on-screen label, its settings group and the
 * input it starts on. Key defaults are AWT virtual key codes and mouse defaults are AWT button
 * numbers, wrapped in InputBinding records. Because InputBinding is a record, any binding compares
 * equal to defaultBinding() exactly when its kind and code match. The accessors only read fields
 * that are fixed at construction.
 */
package com.weldanix.input;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Every gameplay action that can be bound. Declaration order is the order of the Controls list in
 * settings, and each default binding is distinct so that no two actions start on the same input.
 */
public enum InputAction {
    /**
     * Ordinals follow declaration order, so inserting an action here shifts every later action
     * down the Controls list.
     */
    MOVE_FORWARD("Move Forward", Category.MOVEMENT, InputBinding.key(KeyEvent.VK_W)),
    MOVE_BACKWARD("Move Backward", Category.MOVEMENT, InputBinding.key(KeyEvent.VK_S)),
    MOVE_LEFT("Strafe Left", Category.MOVEMENT, InputBinding.key(KeyEvent.VK_A)),
    MOVE_RIGHT("Strafe Right", Category.MOVEMENT, InputBinding.key(KeyEvent.VK_D)),
    JUMP_FLY_UP("Jump / Fly Up", Category.MOVEMENT, InputBinding.key(KeyEvent.VK_SPACE)),
    /**
     * VK_SHIFT and VK_CONTROL carry no left or right side, so either physical Shift or Ctrl key
     * yields the same code.
     */
    FLY_DOWN("Fly Down", Category.MOVEMENT, InputBinding.key(KeyEvent.VK_SHIFT)),
    SPRINT("Sprint", Category.MOVEMENT, InputBinding.key(KeyEvent.VK_CONTROL)),
    /**
     * BUTTON1 is AWT button number 1, which InputBinding.displayName labels "Left Mouse". BUTTON3
     * on the next line is labelled "Right Mouse".
     */
    BREAK_ATTACK("Break / Attack", Category.INTERACTION, InputBinding.mouse(MouseEvent.BUTTON1)),
    USE_PLACE("Use / Place", Category.INTERACTION, InputBinding.mouse(MouseEvent.BUTTON3)),
    DROP_ITEM("Drop Item", Category.INTERACTION, InputBinding.key(KeyEvent.VK_Q)),
    OPEN_INVENTORY("Inventory", Category.INVENTORY, InputBinding.key(KeyEvent.VK_TAB)),
    /**
     * VK_1 to VK_9 are the main-row digit keys. The numeric keypad sends separate VK_NUMPAD codes
     * and does not match these.
     */
    HOTBAR_SLOT_1("Hotbar Slot 1", Category.INVENTORY, InputBinding.key(KeyEvent.VK_1)),
    HOTBAR_SLOT_2("Hotbar Slot 2", Category.INVENTORY, InputBinding.key(KeyEvent.VK_2)),
    HOTBAR_SLOT_3("Hotbar Slot 3", Category.INVENTORY, InputBinding.key(KeyEvent.VK_3)),
    HOTBAR_SLOT_4("Hotbar Slot 4", Category.INVENTORY, InputBinding.key(KeyEvent.VK_4)),
    HOTBAR_SLOT_5("Hotbar Slot 5", Category.INVENTORY, InputBinding.key(KeyEvent.VK_5)),
    HOTBAR_SLOT_6("Hotbar Slot 6", Category.INVENTORY, InputBinding.key(KeyEvent.VK_6)),
    HOTBAR_SLOT_7("Hotbar Slot 7", Category.INVENTORY, InputBinding.key(KeyEvent.VK_7)),
    HOTBAR_SLOT_8("Hotbar Slot 8", Category.INVENTORY, InputBinding.key(KeyEvent.VK_8)),
    HOTBAR_SLOT_9("Hotbar Slot 9", Category.INVENTORY, InputBinding.key(KeyEvent.VK_9)),
    // Wheel up is negative AWT rotation, which Inventory.scroll treats as the previous slot.
    HOTBAR_PREVIOUS("Previous Hotbar Slot", Category.INVENTORY, InputBinding.wheelUp()),
    /**
     * Wheel down is positive AWT rotation, the next slot. wheelDown returns one shared instance,
     * though equality goes by kind and code either way.
     */
    HOTBAR_NEXT("Next Hotbar Slot", Category.INVENTORY, InputBinding.wheelDown()),
    // The movement keys also drive a truck; the arrow keys are the separate vehicle alternates.
    VEHICLE_ACCELERATE("Accelerate", Category.VEHICLE, InputBinding.key(KeyEvent.VK_UP)),
    /**
     * These arrow keys do not overlap the W, A, S and D movement defaults, so both sets can be
     * held at once.
     */
    VEHICLE_REVERSE("Brake / Reverse", Category.VEHICLE, InputBinding.key(KeyEvent.VK_DOWN)),
    VEHICLE_STEER_LEFT("Steer Left", Category.VEHICLE, InputBinding.key(KeyEvent.VK_LEFT)),
    VEHICLE_STEER_RIGHT("Steer Right", Category.VEHICLE, InputBinding.key(KeyEvent.VK_RIGHT)),
    TOGGLE_VEHICLE_LIGHTS("Toggle Headlights", Category.VEHICLE, InputBinding.key(KeyEvent.VK_H)),
    EXIT_VEHICLE("Exit Vehicle", Category.VEHICLE, InputBinding.key(KeyEvent.VK_F)),
    OPEN_CHAT("Open Chat", Category.INTERFACE, InputBinding.key(KeyEvent.VK_T)),
    PAUSE("Pause / Close", Category.INTERFACE, InputBinding.key(KeyEvent.VK_ESCAPE)),
    /**
     * The interface and debug toggles use function keys F4, F3, F6 and F7, so they stay clear of
     * the letter and digit defaults above.
     */
    CYCLE_CAMERA("Cycle Camera", Category.INTERFACE, InputBinding.key(KeyEvent.VK_F4)),
    TOGGLE_DEBUG("Debug Overlay", Category.DEBUG, InputBinding.key(KeyEvent.VK_F3)),
    TOGGLE_RAYCAST("Raycast Debug", Category.DEBUG, InputBinding.key(KeyEvent.VK_F6)),
    TOGGLE_HITBOXES("Show Hitboxes", Category.DEBUG, InputBinding.key(KeyEvent.VK_F7));

    /**
     * All three fields are set once from the constant's arguments and never change afterwards.
     */
    private final String displayName;
    private final Category category;
    private final InputBinding defaultBinding;

    InputAction(String displayName, Category category, InputBinding defaultBinding) {
        this.displayName = displayName;
        this.category = category;
        this.defaultBinding = defaultBinding;
    }

    public String displayName() {
        return displayName;
    }

    public Category category() {
        return category;
    }

    public InputBinding defaultBinding() {
        return defaultBinding;
    }

    /**
     * The group an action is listed under in the Controls settings.
     */
    public enum Category {
        MOVEMENT("Movement"),
        INTERACTION("Interaction"),
        INVENTORY("Inventory"),
        VEHICLE("Vehicle"),
        INTERFACE("Interface"),
        DEBUG("Debug");

        /**
         * This is the heading text for the group. It is separate from the constant's name, which
         * stays upper case.
         */
        private final String displayName;

        Category(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }
}
