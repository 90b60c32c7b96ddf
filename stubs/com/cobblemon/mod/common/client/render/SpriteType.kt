// Stand-in for Cobblemon's Pokemon sprite kinds.
package com.cobblemon.mod.common.client.render

enum class SpriteType {
    PROFILE
}
