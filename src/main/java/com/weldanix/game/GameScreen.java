/*
 * Enumerates eleven screen states, from the main menu through playing to servers.
 */
package com.weldanix.game;

public enum GameScreen {
    MAIN_MENU,
    LOAD_WORLD,
    CREATE_WORLD,
    EDIT_WORLD,
    LOADING,
    PLAYING,
    DEAD,
    PAUSED,
    SETTINGS,
    SOCIAL,
    SERVERS
}
