// Stand-in for NeoForge's physical side enum.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}
