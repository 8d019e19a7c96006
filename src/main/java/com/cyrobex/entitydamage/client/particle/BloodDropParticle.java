/*
 * Blood drop particle: Provider keeps one SpriteSet and builds a BloodDropParticle per spawn call
 * from the given position and xd, yd, zd. The constructor seeds fields from those values plus
 * random draws. While f_107218_ is set, each m_5989_ call (after super) scales the fields seeded
 * from xd and zd by 0.38 and zeroes the one seeded from yd.
 */
package com.cyrobex.entitydamage.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public final class BloodDropParticle extends TextureSheetParticle {
    private BloodDropParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107226_ = 0.82F;
        this.f_172258_ = 0.88F;
        // Multiplies f_107663_ by 0.22 plus 0.12 times a random float; a draw of 0.5 gives 0.28.
        this.f_107663_ *= 0.22F + this.f_107223_.m_188501_() * 0.12F;
        // 12 plus m_188503_(12); a draw of 5 gives 17.
        this.f_107225_ = 12 + this.f_107223_.m_188503_(12);
        this.f_107219_ = true;
        this.f_107227_ = 0.55F + this.f_107223_.m_188501_() * 0.10F;
        this.f_107228_ = 0.02F + this.f_107223_.m_188501_() * 0.03F;
        this.f_107229_ = 0.02F + this.f_107223_.m_188501_() * 0.03F;
        this.f_107230_ = 0.95F;
        this.m_108335_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Slide and settle once the drop hits the ground
        if (this.f_107218_) {
            // The factor compounds on each call while f_107218_ holds: after two calls 0.38 * 0.38
            // ≈ 0.144 of the value remains.
            this.f_107215_ *= 0.38D;
            this.f_107217_ *= 0.38D;
            this.f_107216_ = 0.0D;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107430_;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new BloodDropParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
