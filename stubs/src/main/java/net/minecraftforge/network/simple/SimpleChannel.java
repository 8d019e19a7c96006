// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.ClientConnection;

/**
 * Messages are encoded to bytes (discriminator as a var-int, then the message's own encoding) and each target
 * player's client decodes its own copy and runs the handler in its tick.
 */
public class SimpleChannel {
    private record MessageType<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final String protocolVersion;
    private final Predicate<String> clientAcceptedVersions;
    private final Map<Integer, MessageType<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageType<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        if (!serverAcceptedVersions.test(protocolVersion)) {
            throw new IllegalStateException("Channel " + name + " does not accept its own version " + protocolVersion);
        }
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (byIndex.containsKey(index) || byType.containsKey(messageType)) {
            throw new IllegalArgumentException("Message " + index + "/" + messageType.getName() + " already registered on " + name);
        }
        MessageType<MSG> type = new MessageType<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, type);
        byType.put(messageType, type);
    }

    /** Server to client: encodes once, every target player's client decodes its own copy. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        if (!clientAcceptedVersions.test(protocolVersion)) {
            throw new IllegalStateException("Client does not accept version " + protocolVersion + " of " + name);
        }
        @SuppressWarnings("unchecked")
        MessageType<MSG> type = (MessageType<MSG>) byType.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " not registered on " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.m_130130_(type.index());
        type.encoder().accept(message, buffer);
        byte[] bytes = buffer.toByteArray();
        String what = name + " " + type.type().getSimpleName();
        for (ServerPlayer player : target.players()) {
            ClientConnection.send(player.m_20148_(), what, () -> receive(bytes.clone()));
        }
    }

    /** Client side: decodes the bytes and runs the message's handler. */
    private void receive(byte[] bytes) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        int index = buffer.m_130242_();
        MessageType<?> type = byIndex.get(index);
        if (type == null) {
            throw new IllegalStateException("Unknown message " + index + " on " + name);
        }
        handle(type, buffer);
    }

    private static <MSG> void handle(MessageType<MSG> type, FriendlyByteBuf buffer) {
        MSG message = type.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context();
        type.handler().accept(message, () -> context);
    }
}
