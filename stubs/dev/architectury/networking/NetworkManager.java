// Stand-in for Architectury's networking: payload codecs per type, sent through a byte buffer to the other side's receiver.
package dev.architectury.networking;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class NetworkManager {
    public enum Side {
        S2C,
        C2S
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);
    }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    private record Channel(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, NetworkReceiver<?> receiver) {
    }

    private record Context(Player player, Consumer<Runnable> queue) implements PacketContext {
        public Player getPlayer() {
            return player;
        }

        public void queue(Runnable runnable) {
            queue.accept(runnable);
        }
    }

    private static final Map<ResourceLocation, Channel> S2C = new HashMap<>();
    private static final Map<ResourceLocation, Channel> C2S = new HashMap<>();

    private NetworkManager() {
    }

    public static <T extends CustomPacketPayload> void registerReceiver(Side side, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, NetworkReceiver<T> receiver) {
        (side == Side.S2C ? S2C : C2S).put(type.id(), new Channel(codec, receiver));
    }

    public static <T extends CustomPacketPayload> void registerS2CPayloadType(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        S2C.putIfAbsent(type.id(), new Channel(codec, null));
    }

    /**
     * The player argument is ignored: the payload goes in-process to the local client's receiver,
     * with tasks queued on the client, rather than over that player's connection as in
     * Architectury.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(S2C, payload, new Context(Minecraft.getInstance().player, Minecraft.getInstance()::execute));
    }

    /**
     * Delivered in-process to the server receiver, with the local client player as sender and
     * tasks queued on the server.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        deliver(C2S, payload, new Context((ServerPlayer) Minecraft.getInstance().player,
                task -> MinecraftServer.current().execute(task)));
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Map<ResourceLocation, Channel> channels, CustomPacketPayload payload, PacketContext context) {
        ResourceLocation id = payload.type().id();
        Channel channel = channels.get(id);
        if (channel == null) {
            throw new IllegalStateException("Unknown payload type " + id + " (" + (channels == S2C ? "S2C" : "C2S") + ")");
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) channel.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected: " + buf.readableBytes() + " bytes extra");
        }
        if (channel.receiver() != null) {
            ((NetworkReceiver<CustomPacketPayload>) channel.receiver()).receive(decoded, context);
        }
    }
}
