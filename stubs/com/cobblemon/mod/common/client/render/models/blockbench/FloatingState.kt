// Stand-in for Cobblemon's model state for Pokemon drawn outside the world (GUIs).
package com.cobblemon.mod.common.client.render.models.blockbench

class FloatingState : PosableState()
