// Stand-in for Architectury's environment enum: client or dedicated server.
package dev.architectury.utils;

public enum Env {
    CLIENT,
    SERVER
}
