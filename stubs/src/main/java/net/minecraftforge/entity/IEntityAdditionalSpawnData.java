// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

/** Extra bytes an entity writes into its spawn packet and reads back on the client copy. */
public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf additionalData);
}
