/*
 * Converts a state's percent into a fraction clamped to 0–1: 45 gives 0.45, and 130 gives 1.
 */
package fr.welvanix.noxely.ui.offline

import fr.welvanix.noxely.offline.OfflineState

internal class OfflineProgressFraction(
    private val state: OfflineState
) : Function0<Float> {
    override fun invoke(): Float = (state.percent / 100f).coerceIn(0f, 1f)
}
