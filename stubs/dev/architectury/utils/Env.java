// Stand-in for Architectury's environment enum; the host is the client.
package dev.architectury.utils;

public enum Env {
    /**
     * Only CLIENT; Architectury's Env also has SERVER.
     */
    CLIENT
}
