// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A list of typed values at dotted paths, loaded from and written to a TOML file (night-config). */
public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Internal (the launcher calls it): reads the file's values when it exists, range-checked and corrected to
     * the allowed values; writes the defaults with their comments when it is missing (or fixes what was wrong).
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
                try {
                    config.load();
                } catch (ParsingException e) {
                    Path backup = absolute.resolveSibling(absolute.getFileName() + ".bak");
                    LOGGER.warn("Config file {} could not be parsed ({}); moved to {} and rewritten with defaults",
                            absolute, e.getMessage(), backup);
                    moveAside(absolute, backup);
                    config.clear();
                    existed = false;
                }
            }
            boolean changed = !existed;
            for (ConfigValue<?> value : values) {
                changed |= value.loadFrom(config, existed);
            }
            if (changed) {
                // rewritten in the spec's order, with every comment; keys the spec doesn't know are dropped
                config.clear();
                for (ConfigValue<?> value : values) {
                    value.writeTo(config);
                }
                config.save();
                LOGGER.debug("Wrote config file {}", absolute);
            }
        }
        loaded = true;
    }

    private static void moveAside(Path file, Path backup) {
        try {
            Files.move(file, backup, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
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
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("Attempted to pop more elements than were pushed");
            }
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
            if (min > max) {
                throw new IllegalArgumentException("Range min must be less than max.");
            }
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default value " + defaultValue + " of " + path + " is out of range");
            }
            return add(new DoubleValue(fullPath(path), defaultValue, min, max, takeComment()));
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config spec built with unpopped path " + currentPath);
            }
            return new ForgeConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.path.equals(value.path)) {
                    throw new IllegalArgumentException("Config value " + String.join(".", value.path) + " defined twice");
                }
            }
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
        final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Function<Object, T> corrector;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment, Function<Object, T> corrector) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.corrector = corrector;
        }

        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        /** Reads this value (or its default); returns true when the file must be (re)written. */
        boolean loadFrom(CommentedFileConfig config, boolean fromFile) {
            Object raw = fromFile ? config.get(path) : null;
            T loaded = raw == null ? null : corrector.apply(raw);
            if (loaded == null) {
                if (fromFile) {
                    LOGGER.warn("Config value {} is {}; using the default {}", String.join(".", path),
                            raw == null ? "missing" : "invalid (" + raw + ")", defaultValue);
                }
                loaded = defaultValue;
            }
            this.value = loaded;
            return !loaded.equals(raw) || !Objects.equals(fullComment(), config.getComment(path));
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
            super(path, defaultValue, comment, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, comment, raw -> clamp(path, raw, min, max));
            this.min = min;
            this.max = max;
        }

        private static Double clamp(List<String> path, Object raw, double min, double max) {
            if (!(raw instanceof Number number) || Double.isNaN(number.doubleValue())) {
                return null;
            }
            double value = number.doubleValue();
            if (value < min || value > max) {
                double corrected = Math.max(min, Math.min(max, value));
                LOGGER.warn("Config value {} = {} is out of range [{}, {}]; corrected to {}", String.join(".", path),
                        value, min, max, corrected);
                return corrected;
            }
            return value;
        }

        @Override
        String fullComment() {
            String range = "Range: " + min + " ~ " + max;
            return super.fullComment() == null ? range : super.fullComment() + "\n" + range;
        }
    }
}
