// Stand-in for Minecraft's command build context (registry access for arguments; nothing to hold here).
package net.minecraft.commands;

public interface CommandBuildContext {
}
