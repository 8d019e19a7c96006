// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return m_14008_(value, min, max);
    }

    public static int clamp(int value, int min, int max) {
        return m_14045_(value, min, max);
    }

    public static float m_14031_(float radians) {
        // Exact Math.sin here, unlike Minecraft, which reads a 65536-entry table, so results can
        // differ slightly; the cosine below does the same.
        return (float) Math.sin(radians);
    }

    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    public static int m_14143_(float value) {
        return (int) Math.floor(value);
    }

    public static int floor(double value) {
        return m_14107_(value);
    }

    public static int floor(float value) {
        return m_14143_(value);
    }

    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** Angle in degrees brought into [-180, 180). */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** Interpolates angles in degrees the short way round. */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }
}
