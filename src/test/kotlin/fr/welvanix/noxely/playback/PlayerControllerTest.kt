package fr.welvanix.noxely.playback

import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.idleUntil
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.stubs.StubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class PlayerControllerTest {
    @Test
    fun playsAQueueAndMovesWithNextAndPrevious() {
        StubServer.start()
        val player = ApplicationProvider.getApplicationContext<NoxelyApp>().container.player
        val queue = listOf("a", "b", "c").map {
            MediaEntry(it, SourceKind.URL, MediaKind.AUDIO, "Piste $it", "", "https://media.example/sine-440.wav")
        }
        player.play(queue, 1, "Ma playlist")
        idleUntil(Duration.ofMillis(10)) { player.state.value.isPlaying }
        assertEquals(PlayerUiState("b", true, false, 1_000L, "Ma playlist", true, true), player.state.value)
        assertEquals(queue[1], player.currentItem)

        player.next()
        assertEquals("c", player.state.value.mediaId)
        assertFalse(player.state.value.hasNext)
        player.previous()
        player.previous()
        assertEquals("a", player.currentItem?.id)
        assertTrue(player.state.value.hasNext)
    }
}
