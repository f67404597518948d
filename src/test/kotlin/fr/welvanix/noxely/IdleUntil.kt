package fr.welvanix.noxely

import android.os.Looper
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
