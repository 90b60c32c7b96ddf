/*
 * Registers the arcade's custom network payloads with Architectury's NetworkManager, pairing each
 * payload type with its stream codec and its handle function. init goes through the game, home,
 * shop, economy, sound and config payloads, sending client-to-server ones through
 * registerServerbound and server-to-client ones through registerClientbound. Both helpers wrap the
 * handler in context.queue, so handlers run on the main thread rather than the network thread that
 * decoded the bytes. The clientbound helper branches on the physical environment: a client
 * installs a receiver, while a dedicated server only registers the type and codec so it can encode
 * and send those payloads.
 */
package com.talvario.cobblemonminigames.networking

import com.talvario.cobblemonminigames.MiniGamesArcade
import com.talvario.cobblemonminigames.arcade.economy.CoinCaseActionPacket
import com.talvario.cobblemonminigames.arcade.economy.CoinCaseUpdatePacket
import com.talvario.cobblemonminigames.arcade.economy.OpenCoinCasePacket
import com.talvario.cobblemonminigames.client.ui.notification.ArcadeRewardNotificationPacket
import com.talvario.cobblemonminigames.config.ReloadClientConfigPacket
import com.talvario.cobblemonminigames.config.ReloadKeybindsPacket
import com.talvario.cobblemonminigames.games.blackjack.network.BlackjackActionPacket
import com.talvario.cobblemonminigames.games.blackjack.network.BlackjackStatePacket
import com.talvario.cobblemonminigames.games.blackjack.network.OpenBlackjackPacket
import com.talvario.cobblemonminigames.games.blockstacker.network.BlockStackerActionPacket
import com.talvario.cobblemonminigames.games.blockstacker.network.BlockStackerStatePacket
import com.talvario.cobblemonminigames.games.blockstacker.network.OpenBlockStackerPacket
import com.talvario.cobblemonminigames.games.derby.network.DerbyActionPacket
import com.talvario.cobblemonminigames.games.derby.network.DerbyStatePacket
import com.talvario.cobblemonminigames.games.derby.network.OpenDerbyPacket
import com.talvario.cobblemonminigames.games.flappybird.network.FlappyBirdActionPacket
import com.talvario.cobblemonminigames.games.flappybird.network.FlappyBirdStatePacket
import com.talvario.cobblemonminigames.games.flappybird.network.OpenFlappyBirdPacket
import com.talvario.cobblemonminigames.games.gacha.network.GachaActionPacket
import com.talvario.cobblemonminigames.games.gacha.network.GachaStatePacket
import com.talvario.cobblemonminigames.games.gacha.network.OpenGachaPacket
import com.talvario.cobblemonminigames.games.pinball.PinballActionPacket
import com.talvario.cobblemonminigames.games.pinball.PinballStatePacket
import com.talvario.cobblemonminigames.games.roulette.network.OpenRoulettePacket
import com.talvario.cobblemonminigames.games.roulette.network.RouletteActionPacket
import com.talvario.cobblemonminigames.games.roulette.network.RouletteStatePacket
import com.talvario.cobblemonminigames.games.slotmachine.network.OpenSlotMachinePacket
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineActionPacket
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineReelSyncPacket
import com.talvario.cobblemonminigames.games.slotmachine.network.SlotMachineStatePacket
import com.talvario.cobblemonminigames.games.snake.network.OpenSnakePacket
import com.talvario.cobblemonminigames.games.snake.network.SnakeActionPacket
import com.talvario.cobblemonminigames.games.snake.network.SnakeStatePacket
import com.talvario.cobblemonminigames.games.voltorbflip.network.OpenVoltorbFlipPacket
import com.talvario.cobblemonminigames.games.voltorbflip.network.VoltorbFlipActionPacket
import com.talvario.cobblemonminigames.games.voltorbflip.network.VoltorbFlipStatePacket
import com.talvario.cobblemonminigames.home.ArcadeViewActionPacket
import com.talvario.cobblemonminigames.home.HomeActionPacket
import com.talvario.cobblemonminigames.home.OpenHomePacket
import com.talvario.cobblemonminigames.shop.network.OpenShopPacket
import com.talvario.cobblemonminigames.shop.network.ShopBuyPacket
import com.talvario.cobblemonminigames.shop.network.ShopBuyResultPacket
import com.talvario.cobblemonminigames.shop.network.ShopRegistrySyncPacket
import com.talvario.cobblemonminigames.sound.ArcadeSoundPacket
import dev.architectury.networking.NetworkManager
import dev.architectury.platform.Platform
import dev.architectury.utils.Env
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * A stateless singleton: every registration lands in NetworkManager, so what each side can send or
 * receive is fixed entirely by which calls init makes.
 */
object ModNetwork {
    /**
     * Every payload type has to be registered here before either side sends it, because the codec
     * given here is what turns the payload into bytes and back.
     */
    fun init() {
        // Register packet types here
        registerServerbound(
            PinballActionPacket.TYPE,
            PinballActionPacket.STREAM_CODEC,
            PinballActionPacket::handle
        )
        // Pinball's clientbound state payload is registered before the log line below, so that
        // message does not mark the start of registration.
        registerClientbound(
            PinballStatePacket.TYPE,
            PinballStatePacket.STREAM_CODEC,
            PinballStatePacket::handle
        )

        // Logged once per init call, between the pinball payloads and the rest.
        MiniGamesArcade.LOGGER.info("Registering network receivers for cobblemonminigames")

        // Roulette
        registerServerbound(RouletteActionPacket.TYPE, RouletteActionPacket.STREAM_CODEC, RouletteActionPacket::handle)
        // Slot Machine
        registerServerbound(SlotMachineActionPacket.TYPE, SlotMachineActionPacket.STREAM_CODEC, SlotMachineActionPacket::handle)
        // Snake
        registerServerbound(SnakeActionPacket.TYPE, SnakeActionPacket.STREAM_CODEC, SnakeActionPacket::handle)
        // Flappy Bird
        registerServerbound(FlappyBirdActionPacket.TYPE, FlappyBirdActionPacket.STREAM_CODEC, FlappyBirdActionPacket::handle)
        // Block Stacker
        registerServerbound(BlockStackerActionPacket.TYPE, BlockStackerActionPacket.STREAM_CODEC, BlockStackerActionPacket::handle)
        // Derby
        registerServerbound(DerbyActionPacket.TYPE, DerbyActionPacket.STREAM_CODEC, DerbyActionPacket::handle)
        // Voltorb Flip
        registerServerbound(VoltorbFlipActionPacket.TYPE, VoltorbFlipActionPacket.STREAM_CODEC, VoltorbFlipActionPacket::handle)
        // Blackjack
        registerServerbound(BlackjackActionPacket.TYPE, BlackjackActionPacket.STREAM_CODEC, BlackjackActionPacket::handle)
        // Gacha
        registerServerbound(GachaActionPacket.TYPE, GachaActionPacket.STREAM_CODEC, GachaActionPacket::handle)
        // Home
        registerServerbound(HomeActionPacket.TYPE, HomeActionPacket.STREAM_CODEC, HomeActionPacket::handle)
        // A second home payload sent to the server, next to HomeActionPacket.
        registerServerbound(ArcadeViewActionPacket.TYPE, ArcadeViewActionPacket.STREAM_CODEC, ArcadeViewActionPacket::handle)
        // Shop & Coin Case
        registerServerbound(ShopBuyPacket.TYPE, ShopBuyPacket.STREAM_CODEC, ShopBuyPacket::handle)
        // Shop purchases and coin case actions go to the server; the replies, ShopBuyResultPacket
        // and CoinCaseUpdatePacket, are registered below as clientbound.
        registerServerbound(CoinCaseActionPacket.TYPE, CoinCaseActionPacket.STREAM_CODEC, CoinCaseActionPacket::handle)

        // Client bound
        registerClientbound(OpenRoulettePacket.TYPE, OpenRoulettePacket.STREAM_CODEC, OpenRoulettePacket::handle)
        // From roulette on, most games pair an Open payload with a State payload, both registered
        // through the same clientbound helper.
        registerClientbound(RouletteStatePacket.TYPE, RouletteStatePacket.STREAM_CODEC, RouletteStatePacket::handle)
        registerClientbound(OpenSlotMachinePacket.TYPE, OpenSlotMachinePacket.STREAM_CODEC, OpenSlotMachinePacket::handle)
        // The slot machine has a third clientbound payload, the reel sync registered next,
        // alongside its Open and State payloads.
        registerClientbound(SlotMachineStatePacket.TYPE, SlotMachineStatePacket.STREAM_CODEC, SlotMachineStatePacket::handle)
        // Slot machine reel sync
        registerClientbound(SlotMachineReelSyncPacket.TYPE, SlotMachineReelSyncPacket.STREAM_CODEC, SlotMachineReelSyncPacket::handle)
        registerClientbound(OpenSnakePacket.TYPE, OpenSnakePacket.STREAM_CODEC, OpenSnakePacket::handle)
        registerClientbound(SnakeStatePacket.TYPE, SnakeStatePacket.STREAM_CODEC, SnakeStatePacket::handle)
        registerClientbound(OpenFlappyBirdPacket.TYPE, OpenFlappyBirdPacket.STREAM_CODEC, OpenFlappyBirdPacket::handle)
        registerClientbound(FlappyBirdStatePacket.TYPE, FlappyBirdStatePacket.STREAM_CODEC, FlappyBirdStatePacket::handle)
        registerClientbound(OpenBlockStackerPacket.TYPE, OpenBlockStackerPacket.STREAM_CODEC, OpenBlockStackerPacket::handle)
        registerClientbound(BlockStackerStatePacket.TYPE, BlockStackerStatePacket.STREAM_CODEC, BlockStackerStatePacket::handle)
        // Derby follows the same Open and State pairing as the games above it.
        registerClientbound(OpenDerbyPacket.TYPE, OpenDerbyPacket.STREAM_CODEC, OpenDerbyPacket::handle)
        registerClientbound(DerbyStatePacket.TYPE, DerbyStatePacket.STREAM_CODEC, DerbyStatePacket::handle)
        registerClientbound(OpenVoltorbFlipPacket.TYPE, OpenVoltorbFlipPacket.STREAM_CODEC, OpenVoltorbFlipPacket::handle)
        registerClientbound(VoltorbFlipStatePacket.TYPE, VoltorbFlipStatePacket.STREAM_CODEC, VoltorbFlipStatePacket::handle)
        registerClientbound(OpenBlackjackPacket.TYPE, OpenBlackjackPacket.STREAM_CODEC, OpenBlackjackPacket::handle)
        registerClientbound(BlackjackStatePacket.TYPE, BlackjackStatePacket.STREAM_CODEC, BlackjackStatePacket::handle)
        registerClientbound(OpenGachaPacket.TYPE, OpenGachaPacket.STREAM_CODEC, OpenGachaPacket::handle)
        // Gacha's State payload is the last game-specific one; everything after it belongs to
        // home, notifications, shop, coin case, sound or config.
        registerClientbound(GachaStatePacket.TYPE, GachaStatePacket.STREAM_CODEC, GachaStatePacket::handle)
        // Home is opened by the server through this payload; the home actions the client sends
        // back are the serverbound ones registered above.
        registerClientbound(OpenHomePacket.TYPE, OpenHomePacket.STREAM_CODEC, OpenHomePacket::handle)
        // The reward notification's class sits in a client UI package but is still registered
        // through the clientbound helper, which on a dedicated server records only its type and
        // codec.
        registerClientbound(ArcadeRewardNotificationPacket.TYPE, ArcadeRewardNotificationPacket.STREAM_CODEC, ArcadeRewardNotificationPacket::handle)
        registerClientbound(OpenShopPacket.TYPE, OpenShopPacket.STREAM_CODEC, OpenShopPacket::handle)
        // Shop registry sync is a server-to-client payload, registered next to the other shop
        // payloads.
        registerClientbound(ShopRegistrySyncPacket.TYPE, ShopRegistrySyncPacket.STREAM_CODEC, ShopRegistrySyncPacket::handle)
        registerClientbound(ShopBuyResultPacket.TYPE, ShopBuyResultPacket.STREAM_CODEC, ShopBuyResultPacket::handle)
        registerClientbound(OpenCoinCasePacket.TYPE, OpenCoinCasePacket.STREAM_CODEC, OpenCoinCasePacket::handle)
        // Together with OpenCoinCasePacket, this is the clientbound side of the coin case;
        // CoinCaseActionPacket above is the serverbound side.
        registerClientbound(CoinCaseUpdatePacket.TYPE, CoinCaseUpdatePacket.STREAM_CODEC, CoinCaseUpdatePacket::handle)

        // The keybind reload payload is clientbound only; no serverbound counterpart is registered
        // in this object.
        registerClientbound(ReloadKeybindsPacket.TYPE, ReloadKeybindsPacket.STREAM_CODEC, ReloadKeybindsPacket::handle)
        // Sound playback is driven by the server: the sound payload travels server to client, and
        // its handle runs queued on the client.
        registerClientbound(ArcadeSoundPacket.TYPE, ArcadeSoundPacket.STREAM_CODEC, ArcadeSoundPacket::handle)

        // Registered last; like the keybind reload, it only flows from server to client.
        registerClientbound(ReloadClientConfigPacket.TYPE, ReloadClientConfigPacket.STREAM_CODEC, ReloadClientConfigPacket::handle)
    }

    /**
     * The shared type parameter T ties the payload type, codec and handler together, so passing
     * one packet's codec or handler with another packet's type does not compile; the C2S receiver
     * is installed in every environment, without a branch.
     */
    private fun <T : CustomPacketPayload> registerServerbound(
        type: CustomPacketPayload.Type<T>,
        codec: StreamCodec<RegistryFriendlyByteBuf, T>,
        handler: (T, NetworkManager.PacketContext) -> Unit
    ) {
        // Run the handler on the main thread.
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, type, codec) { payload, context ->
            context.queue { handler(payload, context) }
        }
    }

    /**
     * Same signature as registerServerbound, but what it registers depends on whether the code
     * runs in a client or a dedicated-server environment.
     */
    private fun <T : CustomPacketPayload> registerClientbound(
        type: CustomPacketPayload.Type<T>,
        codec: StreamCodec<RegistryFriendlyByteBuf, T>,
        handler: (T, NetworkManager.PacketContext) -> Unit
    ) {
        // Platform.getEnvironment reports the physical side, so a client running its own
        // integrated world also takes this branch.
        if (Platform.getEnvironment() == Env.CLIENT) {
            // The codec decodes on the network thread; only the handler call is deferred through
            // context.queue, so the handler runs on the client's main thread where screens and
            // client state are updated.
            NetworkManager.registerReceiver(NetworkManager.Side.S2C, type, codec) { payload, context ->
                context.queue { handler(payload, context) }
            }
        } else {
            // Dedicated server: only the codec registration is needed.
            NetworkManager.registerS2CPayloadType(type, codec)
        }
    }
}
