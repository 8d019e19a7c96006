// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one camera-facing quad with a sprite. */
public abstract class TextureSheetParticle extends Particle {
    private static final Matrix4f IDENTITY = new Matrix4f();

    protected TextureAtlasSprite sprite;
    /** quadSize */
    protected float f_107663_;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
        this.f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F;
    }

    /** pickSprite */
    protected void m_108335_(SpriteSet sprites) {
        this.sprite = sprites.m_213979_(f_107223_);
    }

    public TextureAtlasSprite sprite() {
        return sprite;
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTick) {
        Vec3 cam = camera.m_90583_();
        float px = (float) (xo + (x - xo) * partialTick - cam.f_82479_);
        float py = (float) (yo + (y - yo) * partialTick - cam.f_82480_);
        float pz = (float) (zo + (z - zo) * partialTick - cam.f_82481_);
        Quaternionf rotation = camera.rotation();
        float[][] corners = {{-1, -1, 1, 1}, {-1, 1, 1, 0}, {1, 1, 0, 0}, {1, -1, 0, 1}};
        for (float[] c : corners) {
            Vector3f v = new Vector3f(c[0], c[1], 0.0F).rotate(rotation).mul(f_107663_).add(px, py, pz);
            // Texture coordinates span 0 to 1 and light is fixed at full brightness, unlike
            // Minecraft, which uses the sprite's own UV bounds and the light at the particle's
            // position.
            consumer.m_252986_(IDENTITY, v.x, v.y, v.z)
                    .m_7421_(c[2], c[3])
                    .m_85950_(f_107227_, f_107228_, f_107229_, f_107230_)
                    .m_85969_(0xF000F0)
                    .m_5752_();
        }
    }
}
