/*
 * Draws a Pokemon's profile view as a single flat colour by taking one of two paths. When the
 * species has a profile sprite for the current aspects, the tint is handed to Cobblemon's
 * drawProfilePokemon. Otherwise it builds a render context for the posable model, applies the
 * profile pose, transforms and animations, and renders every part with a white texture whose
 * vertex colour is the tint. The model path changes global lighting and the entity dispatcher's
 * shadow setting, restoring them at the end.
 */
package com.talvario.cobblemonminigames.client.gui

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.client.gui.drawProfilePokemon
import com.cobblemon.mod.common.client.render.SpriteType
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState
import com.cobblemon.mod.common.client.render.models.blockbench.repository.RenderContext
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository
import com.cobblemon.mod.common.entity.PoseType
import com.cobblemon.mod.common.pokemon.RenderablePokemon
import com.cobblemon.mod.common.util.toHex
import com.mojang.blaze3d.platform.Lighting
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import org.joml.Quaternionf

/**
 * A white texture means the sampled colour multiplied by the vertex colour equals the tint, which
 * is what produces the silhouette.
 */
private val WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png")

/**
 * Mirrors Cobblemon's [com.cobblemon.mod.common.client.gui.drawProfilePokemon], but renders the
 * Pokemon tinted with [red]/[green]/[blue]/[alpha] so it can be shown as a silhouette. When the
 * species has a profile sprite, Cobblemon's own function draws it with the tint; otherwise the
 * posable model is rendered with a plain white texture and the tint as vertex colour.
 */
fun drawProfilePokemonSilhouette(
    renderablePokemon: RenderablePokemon,
    matrixStack: PoseStack,
    rotation: Quaternionf,
    state: PosableState,
    partialTicks: Float,
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float,
) {
    val speciesId = renderablePokemon.species.resourceIdentifier
    // The aspects must be on state before the sprite lookup and the poser lookup below, since both
    // read state.
    state.currentAspects = renderablePokemon.aspects

    if (VaryingModelRepository.getSprite(speciesId, state, SpriteType.PROFILE) != null) {
        // A profile sprite exists: let Cobblemon draw it with the tint applied.
        drawProfilePokemon(
            renderablePokemon = renderablePokemon,
            matrixStack = matrixStack,
            rotationQuaternion = rotation,
            state = state,
            partialTicks = partialTicks,
            red = red,
            green = green,
            blue = blue,
            alpha = alpha,
        )
        return
    }

    // The model-view matrix is applied before scaling; the negative z scale flips depth for
    // drawing in the GUI.
    RenderSystem.applyModelViewMatrix()
    matrixStack.scale(20F, 20F, -20F)

    val model = VaryingModelRepository.getPoser(speciesId, state)
    val context = RenderContext()
    model.context = context

    context.put(RenderContext.TEXTURE, VaryingModelRepository.getTextureNoSubstitute(speciesId, state))
    // The !! throws if speciesId is not a registered species.
    context.put(RenderContext.SCALE, PokemonSpecies.getByIdentifier(speciesId)!!.getForm(state.currentAspects).baseScale)
    context.put(RenderContext.SPECIES, speciesId)
    context.put(RenderContext.ASPECTS, state.currentAspects)
    context.put(RenderContext.RENDER_STATE, RenderContext.RenderState.PROFILE)
    context.put(RenderContext.POSABLE_STATE, state)
    context.put(RenderContext.DO_QUIRKS, false)

    state.currentModel = model
    // The model is assigned to state first, so the profile pose is chosen from that model's poses.
    state.setPoseToFirstSuitable(PoseType.PROFILE)
    state.updatePartialTicks(partialTicks)

    // Lifts the model by 1.5 times its profile scale and pushes it back 4 units; with profileScale
    // 0.5, y rises by 0.75.
    matrixStack.translate(
        model.profileTranslation.x,
        model.profileTranslation.y + 1.5 * model.profileScale,
        model.profileTranslation.z - 4,
    )
    // x and y grow by profileScale while z shrinks by it; with profileScale 2, x and y double and
    // z halves.
    matrixStack.scale(model.profileScale, model.profileScale, 1 / model.profileScale)
    matrixStack.mulPose(rotation)
    // Animations run with no entity and all numeric inputs at zero, so only the pose set on state
    // drives the parts.
    model.applyAnimations(null, state, 0F, 0F, 0F, 0F, 0F)

    Lighting.setupForEntityInInventory()
    val dispatcher = Minecraft.getInstance().entityRenderDispatcher
    dispatcher.overrideCameraOrientation(rotation.conjugate())
    dispatcher.setRenderShadow(false)

    val bufferSource = Minecraft.getInstance().renderBuffers().bufferSource()
    val layerType = RenderType.entityTranslucentEmissive(WHITE_TEXTURE)
    model.render(context, matrixStack, bufferSource.getBuffer(layerType), 0xF000F0, OverlayTexture.NO_OVERLAY, toHex(red, green, blue, alpha.coerceIn(0F, 1F)))
    // Flushing this layer right away draws the model while the inventory lighting and dispatcher
    // overrides are still in effect.
    bufferSource.endBatch(layerType)

    // Resets the model's parts after the animations, so the next use of the shared poser starts
    // from its default pose.
    model.setDefault()

    // Shadows are switched back on unconditionally, whatever their setting was before this call.
    dispatcher.setRenderShadow(true)
    Lighting.setupFor3DItems()
}
