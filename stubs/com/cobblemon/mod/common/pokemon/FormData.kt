// Stand-in for Cobblemon's species form: name, aspects that select it, model scale.
package com.cobblemon.mod.common.pokemon

class FormData(val name: String, val aspects: List<String> = emptyList(), val baseScale: Float = 1F)
