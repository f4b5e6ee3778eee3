/*
 * Builds the authentication object from the command-line arguments and starts it, then creates and
 * starts the game with it on the AWT event thread.
 */
package com.weldanix;

import com.weldanix.auth.GameAuthentication;
import com.weldanix.game.VoxelGame;

import java.awt.EventQueue;

public final class Voxel2 {
    private Voxel2() {
    }

    public static void main(String[] arguments) {
        GameAuthentication authentication = GameAuthentication.create(arguments);
        authentication.start();

        EventQueue.invokeLater(() -> new VoxelGame(authentication).start());
    }
}
