// Stand-in for Forge 47, written from this mod's calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.ClientConnection;

/**
 * Messages are encoded to bytes (discriminator as a var-int, then the message's own encoding) and each target
 * player's client decodes its own copy and runs the handler in its tick.
 */
public class SimpleChannel {
    private record MessageType<MSG>(int index, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
    }

    private final Map<Integer, MessageType<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, MessageType<?>> byType = new HashMap<>();

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        MessageType<MSG> type = new MessageType<>(index, encoder, decoder, messageConsumer);
        byIndex.put(index, type);
        byType.put(messageType, type);
    }

    /** Server to client: encodes once, every target player's client decodes its own copy. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        @SuppressWarnings("unchecked")
        MessageType<MSG> type = (MessageType<MSG>) byType.get(message.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.m_130130_(type.index());
        type.encoder().accept(message, buffer);
        byte[] bytes = buffer.toByteArray();
        for (ServerPlayer player : target.players()) {
            ClientConnection.send(player.m_20148_(), () -> receive(bytes));
        }
    }

    /** Client side: decodes the bytes and runs the message's handler. */
    private void receive(byte[] bytes) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        handle(byIndex.get(buffer.m_130242_()), buffer);
    }

    private static <MSG> void handle(MessageType<MSG> type, FriendlyByteBuf buffer) {
        MSG message = type.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context();
        type.handler().accept(message, () -> context);
    }
}
