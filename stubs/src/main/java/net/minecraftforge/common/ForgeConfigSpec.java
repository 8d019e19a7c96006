// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

/** A list of typed values at dotted paths, loaded from and written to a TOML file (night-config). */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /**
     * Internal (the launcher calls it): reads the file's values when it exists (a value it lacks keeps its default);
     * writes the defaults with their comments when it is missing.
     */
    public void loadOrCreate(Path file) {
        Path absolute = file.toAbsolutePath();
        try {
            Files.createDirectories(absolute.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean existed = Files.exists(absolute);
        try (CommentedFileConfig config = CommentedFileConfig.builder(absolute, TomlFormat.instance())
                .preserveInsertionOrder().build()) {
            if (existed) {
                config.load();
            }
            for (ConfigValue<?> value : values) {
                value.loadFrom(config);
            }
            // An existing file is never rewritten here, so keys it lacks stay missing and wrong or
            // out-of-range values are replaced only in memory; Forge corrects such a file and
            // saves it.
            if (!existed) {
                for (ConfigValue<?> value : values) {
                    value.writeTo(config);
                }
                config.save();
            }
        }
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        public Builder pop() {
            // Popping an empty path throws IndexOutOfBoundsException here, where Forge throws
            // IllegalArgumentException.
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max, takeComment()));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> reader;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> reader) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.reader = reader;
        }

        @Override
        public T get() {
            return value;
        }

        /** Reads this value from the file, or takes its default when the file has none or one out of range. */
        void loadFrom(CommentedFileConfig config) {
            Object raw = config.get(path);
            this.value = raw == null ? defaultValue : reader.apply(raw);
            if (!allows(this.value)) {
                this.value = defaultValue;
            }
        }

        boolean allows(T candidate) {
            return true;
        }

        void writeTo(CommentedFileConfig config) {
            config.set(path, value);
            if (fullComment() != null) {
                config.setComment(path, fullComment());
            }
        }

        String fullComment() {
            return comment;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            // A value of another type throws ClassCastException here, where Forge resets it to the
            // default.
            super(path, defaultValue, comment, raw -> (Boolean) raw);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment, raw -> ((Number) raw).doubleValue());
            this.min = min;
            this.max = max;
        }

        @Override
        boolean allows(Double candidate) {
            return candidate >= min && candidate <= max;
        }

        @Override
        String fullComment() {
            String range = "Range: " + min + " ~ " + max;
            return super.fullComment() == null ? range : super.fullComment() + "\n" + range;
        }
    }
}
