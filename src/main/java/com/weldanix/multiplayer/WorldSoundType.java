/*
 * Names three world sound kinds: block break, pig hurt, cow hurt.
 */
package com.weldanix.multiplayer;

public enum WorldSoundType {
    BLOCK_BREAK,
    PIG_HURT,
    COW_HURT
}
