// Stand-in for Cobblemon's Pokemon model repository: one empty model per species, no sprites.
package com.cobblemon.mod.common.client.render.models.blockbench.repository

import com.cobblemon.mod.common.client.render.SpriteType
import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import net.minecraft.resources.ResourceLocation

object VaryingModelRepository {
    private val posers = HashMap<ResourceLocation, PosableModel>()

    /**
     * Always null here, so no species has a sprite.
     */
    fun getSprite(species: ResourceLocation, state: PosableState, type: SpriteType): ResourceLocation? = null

    fun getPoser(species: ResourceLocation, state: PosableState): PosableModel = posers.getOrPut(species) { PosableModel() }

    /**
     * State's aspects are ignored.
     */
    fun getTextureNoSubstitute(species: ResourceLocation, state: PosableState): ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(species.namespace, "textures/pokemon/${species.path}.png")
}
