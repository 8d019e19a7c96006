// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;

/**
 * An entity's synched values: defined with defaults, set on the server (marking them dirty), and carried to the
 * client copy with {@link #packDirty()} + {@link #assignValues(List)}.
 */
public class SynchedEntityData {
    private static final Map<Class<? extends Entity>, Integer> ID_COUNTS = new HashMap<>();

    private final Map<Integer, DataItem<?>> items = new TreeMap<>();

    /** A new accessor for clazz: ids continue after those of its superclasses. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            Integer count = ID_COUNTS.get(c);
            if (count != null) {
                id = count;
                break;
            }
        }
        ID_COUNTS.put(clazz, id + 1);
        return new EntityDataAccessor<>(id);
    }

    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        this.items.put(accessor.getId(), new DataItem<>(accessor, value));
    }

    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = item(accessor);
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            item.dirty = true;
        }
    }

    /** Server side: the changed values, clearing their dirty marks. */
    public List<DataValue<?>> packDirty() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : this.items.values()) {
            if (item.dirty) {
                item.dirty = false;
                values.add(item.value());
            }
        }
        return values;
    }

    /** The values that differ from their defaults (sent along with a spawn). */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : this.items.values()) {
            if (!Objects.equals(item.value, item.initialValue)) {
                values.add(item.value());
            }
        }
        return values;
    }

    /** Client side: applies values taken from the server copy. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            assign(value);
        }
    }

    private <T> void assign(DataValue<T> value) {
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) this.items.get(value.id());
        item.value = value.value();
    }

    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        @SuppressWarnings("unchecked")
        DataItem<T> item = (DataItem<T>) this.items.get(accessor.getId());
        return item;
    }

    /** One value in transit. */
    public record DataValue<T>(int id, T value) {
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initialValue;
        private T value;
        private boolean dirty;

        private DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        private DataValue<T> value() {
            return new DataValue<>(this.accessor.getId(), this.value);
        }
    }
}
