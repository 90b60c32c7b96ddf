// Stand-in for NeoForge's client setup event, posted on the mod bus once the client starts.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
