// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A client particle: moves by its velocity, falls by gravity, slows by friction, lands on solid blocks, expires. */
public abstract class Particle {
    // seeds for the particles' own random sources: fixed, so runs repeat
    private static final Random SEEDS = new Random(0x5EEDL);

    protected final ClientLevel level;
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    /** xd, yd, zd */
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    /** onGround */
    protected boolean f_107218_;
    /** hasPhysics */
    protected boolean f_107219_ = true;
    protected boolean removed;
    protected int age;
    /** lifetime */
    protected int f_107225_;
    /** gravity */
    protected float f_107226_;
    /** rCol, gCol, bCol, alpha */
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    /** random */
    protected final RandomSource f_107223_;
    /** friction */
    protected float f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.f_107223_ = RandomSource.create(SEEDS.nextLong());
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** tick */
    public void m_5989_() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= f_107225_) {
            remove();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        move(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
        if (f_107218_) {
            f_107215_ *= 0.7D;
            f_107217_ *= 0.7D;
        }
    }

    /** Moves; with physics a downward move stops on top of the first solid block it would enter. */
    public void move(double dx, double dy, double dz) {
        boolean landed = false;
        if (f_107219_ && dy < 0.0D) {
            int fromBlock = (int) Math.floor(y);
            int toBlock = (int) Math.floor(y + dy);
            for (int by = fromBlock - 1; by >= toBlock; by--) {
                if (isSolid(x + dx, by, z + dz)) {
                    dy = (by + 1) - y;
                    landed = true;
                    break;
                }
            }
        }
        x += dx;
        y += dy;
        z += dz;
        f_107218_ = landed;
    }

    private boolean isSolid(double bx, int by, double bz) {
        return !level.m_8055_(BlockPos.m_274561_(bx, by, bz)).m_60795_();
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public double y() {
        return y;
    }

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** Emits this particle's vertices for the camera. */
    public abstract void render(VertexConsumer consumer, Camera camera, float partialTick);
}
