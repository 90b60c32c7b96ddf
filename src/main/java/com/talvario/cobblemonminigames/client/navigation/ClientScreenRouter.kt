package com.talvario.cobblemonminigames.client.navigation

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * Single, consistent way to open, replace, update and close client screens.
 *
 * All operations re-acquire [Minecraft] and schedule the actual
 * [Minecraft.setScreen] call through [Minecraft.execute] so they are safe to
 * call from any thread.
 */
@OnlyIn(Dist.CLIENT)
object ClientScreenRouter {

    /** Open a brand new screen, replacing whatever is currently open. */
    fun open(factory: () -> Screen) {
        val mc = Minecraft.getInstance()
        mc.execute {
            // The factory runs on the client thread inside the task, not at the call site.
            mc.setScreen(factory())
        }
    }

    /** Open [factory]'s result only if the currently open screen is not already an [S]. */
    inline fun <reified S : Screen> openIfAbsent(crossinline factory: () -> S) {
        val mc = Minecraft.getInstance()
        mc.execute {
            // Checked when the task runs, not when it is queued, so two quick calls still open
            // only one screen.
            if (mc.screen !is S) {
                mc.setScreen(factory())
            }
        }
    }

    /** Run [action] against the currently open screen, but only if it is an [S]. */
    inline fun <reified S : Screen> update(crossinline action: (S) -> Unit) {
        val mc = Minecraft.getInstance()
        mc.execute {
            (mc.screen as? S)?.let(action)
        }
    }

    /**
     * Convenience: if the currently open screen is an [S], run [action] on it;
     * otherwise open a fresh screen from [factory] and then run [action] on it.
     */
    inline fun <reified S : Screen> updateOrOpen(
        crossinline factory: () -> S,
        crossinline action: (S) -> Unit,
    ) {
        val mc = Minecraft.getInstance()
        mc.execute {
            // If a new screen is opened, action runs right after setScreen, once the screen has
            // been initialised.
            val current = mc.screen as? S ?: factory().also(mc::setScreen)
            action(current)
        }
    }

    /** Close the current screen only if it is an [S]; leaves any other screen untouched. */
    inline fun <reified S : Screen> close() {
        val mc = Minecraft.getInstance()
        mc.execute {
            // Guards against closing a screen that replaced S between queuing and running this
            // task.
            if (mc.screen is S) {
                mc.setScreen(null)
            }
        }
    }
}
