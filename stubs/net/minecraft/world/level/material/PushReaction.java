// Stand-in for Minecraft's piston push behaviour.
package net.minecraft.world.level.material;

public enum PushReaction { BLOCK }
