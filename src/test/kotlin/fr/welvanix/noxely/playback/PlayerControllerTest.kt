/*
 * Plays a three-item queue from the stub server through the app's PlayerController. The test
 * checks the state the controller publishes when playback starts, then as next and previous move
 * through the queue, and checks the item reported at each end of the queue.
 */
package fr.welvanix.noxely.playback

import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.idleUntil
import fr.welvanix.noxely.idleUntilPlaying
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PlayerControllerTest {
    @Test
    fun playsAQueueAndMovesWithNextAndPrevious() {
        StubServer.start()
        val container = ApplicationProvider.getApplicationContext<NoxelyApp>().container
        val player = container.player
        val queue = listOf("a", "b", "c").map {
            MediaEntry(it, SourceKind.URL, MediaKind.AUDIO, "Piste $it", "", "https://media.example/sine-440.wav")
        }
        // Starting at index 1 plays b, and idleUntilPlaying pauses playback as soon as it plays,
        // so the short file cannot end before the state is read.
        val started = player.idleUntilPlaying { player.play(queue, 1, "Ma playlist") }
        assertEquals(PlayerUiState("b", true, false, 1_000L, "Ma playlist", true, true), started)
        assertEquals(queue[1], player.currentItem)
        assertEquals(0L, container.offline.cacheSizeBytes()) // streamed, nothing kept

        player.next()
        idleUntil { player.state.value.mediaId == "c" }
        // c is the last item of the queue, so there must be no next item.
        assertFalse(player.state.value.hasNext)
        // Starting from c, two previous calls must land on a, the first item, which has no
        // previous item.
        player.previous()
        player.previous()
        idleUntil { player.state.value.mediaId == "a" }
        assertEquals(queue[0], player.currentItem)
        assertFalse(player.state.value.hasPrevious)
    }
}
