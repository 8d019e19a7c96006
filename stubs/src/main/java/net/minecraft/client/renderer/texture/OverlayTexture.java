// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates: u = white flash (0..15), v = red hurt tint (3) or none (10). */
public final class OverlayTexture {
    public static final int f_118083_ = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int u(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }
}
