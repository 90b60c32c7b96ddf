// Stand-in for Cobblemon's model pose types.
package com.cobblemon.mod.common.entity

enum class PoseType {
    PROFILE
}
