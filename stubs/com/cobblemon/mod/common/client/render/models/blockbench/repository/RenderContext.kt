// Stand-in for Cobblemon's model render context: typed values handed to a model while drawing.
package com.cobblemon.mod.common.client.render.models.blockbench.repository

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import net.minecraft.resources.ResourceLocation

class RenderContext {
    /**
     * Values can be put but, unlike Cobblemon's, never read back; keys match by identity.
     */
    private val values = HashMap<Key<*>, Any?>()

    fun <T> put(key: Key<T>, value: T) {
        values[key] = value
    }

    class Key<T>

    enum class RenderState {
        PROFILE
    }

    companion object {
        val TEXTURE = Key<ResourceLocation>()
        val SCALE = Key<Float>()
        val SPECIES = Key<ResourceLocation>()
        val ASPECTS = Key<Set<String>>()
        val RENDER_STATE = Key<RenderState>()
        val POSABLE_STATE = Key<PosableState>()
        val DO_QUIRKS = Key<Boolean>()
    }
}
