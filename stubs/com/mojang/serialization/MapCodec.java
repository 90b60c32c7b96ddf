// Stand-in for Mojang's map codec: only a token that blocks return from codec().
package com.mojang.serialization;

public class MapCodec<A> {
    private final String name;

    public MapCodec(String name) { this.name = name; }

    @Override public String toString() { return "MapCodec[" + name + "]"; }
}
