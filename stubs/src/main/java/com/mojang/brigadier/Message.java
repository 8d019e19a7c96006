// Stand-in for brigadier, written from this mod's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
