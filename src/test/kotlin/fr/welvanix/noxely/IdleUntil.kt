package fr.welvanix.noxely

import android.os.Looper
import androidx.media3.common.Player
import fr.welvanix.noxely.playback.PlayerController
import fr.welvanix.noxely.playback.PlayerUiState
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, moving the clock by [step] each round, until [done] holds; the players and
 * the download manager work on their own threads meanwhile.
 */
fun idleUntil(step: Duration = Duration.ZERO, done: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        Thread.sleep(25)
    }
    fail("condition not met in time")
}

/**
 * Runs [start], then the main looper until the player plays, and holds it there, paused: Robolectric's audio output
 * takes a file's samples at once, so a short file may end between two looks at the state. Returns the state that
 * the player published as it started.
 */
fun PlayerController.idleUntilPlaying(start: () -> Unit): PlayerUiState {
    var started: PlayerUiState? = null
    val hold = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) { // after the controller's own listener
            if (started == null && state.value.isPlaying) started = state.value.also { player.pause() }
        }
    }
    player.addListener(hold)
    start()
    idleUntil(Duration.ofMillis(10)) { started != null }
    player.removeListener(hold)
    return started!!
}
