// Stand-in for Cobblemon's species: name, identifier, forms, and creating a Pokemon.
package com.cobblemon.mod.common.pokemon

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation

class Species(val name: String, otherForms: List<FormData> = emptyList(), baseScale: Float = 1F) {
    val resourceIdentifier: ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemon", name.lowercase())
    val standardForm = FormData("Normal", emptyList(), baseScale)
    val forms: List<FormData> = listOf(standardForm) + otherForms

    /**
     * A literal of the name, where Cobblemon's is a translatable species key.
     */
    val translatedName: MutableComponent
        get() = Component.literal(name)

    fun getForm(aspects: Set<String>): FormData =
        forms.firstOrNull { it !== standardForm && aspects.containsAll(it.aspects) } ?: standardForm

    fun create(level: Int = 10): Pokemon = Pokemon(this, level)
}
