// Stand-in for Minecraft 1.20.1, written from this mod's calls.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;

/** The client's particles: made by the provider registered for their type, ticked, drawn and counted. */
public class ParticleEngine {
    /** A provider made from the sprite set of its particle type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private final ResourceManager resourceManager;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, LoadedSpriteSet> spriteSets = new HashMap<>();
    private final List<Live> particles = new ArrayList<>();
    private Map<String, Integer> lastDrawn = Map.of();

    private record Live(Particle particle, String type) {
    }

    public ParticleEngine(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Reads assets/<ns>/particles/<name>.json of the type's registry name, then builds the provider with those sprites. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // Reads the sprite list at once, during registration, unlike Minecraft, which registers an
        // empty sprite set here and fills it later during resource reload.
        LoadedSpriteSet sprites = loadSpriteSet(keyOf(type));
        spriteSets.put(type, sprites);
        providers.put(type, registration.create(sprites));
    }

    /** Registers every entry of RegisterParticleProvidersEvent's map. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerSpriteSets(Map<? extends ParticleType<?>, ? extends SpriteParticleRegistration<?>> registrations) {
        registrations.forEach((type, registration) -> registerSpriteSet((ParticleType) type, (SpriteParticleRegistration) registration));
    }

    /** Makes a particle of the options' type at x, y, z with that velocity in the client level. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleType<?> type = options.getType();
        ParticleProvider provider = providers.get(type);
        // A type with no registered provider throws here, while Minecraft returns null for it; a
        // null particle is also added to the list, where Minecraft adds only non-null ones.
        Particle particle = provider.m_6966_(options, Minecraft.m_91087_().f_91073_, x, y, z, xd, yd, zd);
        particles.add(new Live(particle, String.valueOf(keyOf(type))));
        return particle;
    }

    /**
     * New particles are already in the list and their number is not capped, unlike Minecraft,
     * which queues them until the next tick and keeps at most 16384 per render type, dropping the
     * oldest.
     */
    public void tick() {
        Iterator<Live> it = particles.iterator();
        while (it.hasNext()) {
            Particle particle = it.next().particle();
            particle.m_5989_();
            if (!particle.isAlive()) {
                it.remove();
            }
        }
    }

    /** Draws every live particle into its sheet's buffer. */
    public void render(MultiBufferSource bufferSource, Camera camera, float partialTick) {
        Map<String, Integer> drawn = new LinkedHashMap<>();
        for (Live live : particles) {
            VertexConsumer consumer = bufferSource.m_6299_(RenderType.particle(live.particle().m_7556_()));
            live.particle().render(consumer, camera, partialTick);
            drawn.merge(live.type(), 1, Integer::sum);
        }
        lastDrawn = drawn;
    }

    /** Live particles per type name. */
    public Map<String, Integer> countByType() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Live live : particles) {
            counts.merge(live.type(), 1, Integer::sum);
        }
        return counts;
    }

    /** Particles drawn per type name in the last render. */
    public Map<String, Integer> lastDrawnByType() {
        return lastDrawn;
    }

    public List<Particle> particles() {
        List<Particle> out = new ArrayList<>();
        particles.forEach(live -> out.add(live.particle()));
        return out;
    }

    public void clear() {
        particles.clear();
    }

    private static ResourceLocation keyOf(ParticleType<?> type) {
        return ForgeRegistries.PARTICLE_TYPES.getKey(type);
    }

    private LoadedSpriteSet loadSpriteSet(ResourceLocation key) {
        ResourceLocation file = new ResourceLocation(key.getNamespace(), "particles/" + key.getPath() + ".json");
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (Reader reader = new InputStreamReader(resourceManager.m_213713_(file).get().m_215507_(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("textures")) {
                ResourceLocation name = new ResourceLocation(element.getAsString());
                sprites.add(new TextureAtlasSprite(new ResourceLocation(name.getNamespace(), "textures/particle/" + name.getPath() + ".png")));
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read " + file, exception);
        }
        return new LoadedSpriteSet(sprites);
    }

    /** The sprites of one particle type, in the order of its json's "textures". */
    public record LoadedSpriteSet(List<TextureAtlasSprite> sprites) implements SpriteSet {

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
