// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.syncher;

/** Id of one synched value within an entity class hierarchy. */
public final class EntityDataAccessor<T> {
    private final int id;

    public EntityDataAccessor(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
