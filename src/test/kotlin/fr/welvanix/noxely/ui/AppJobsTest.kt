/*
 * Drives MainActivity with the Compose test rule through the library, player, offline and
 * playlists jobs. Rule order matters. StandIns comes up first, then a device song is inserted into
 * MediaStore with permissions granted, and only then does the activity launch. Because of that
 * order, the app's first scan finds the song. Helpers import remote entries into the container's
 * imported store and wait for text to appear. Downloads run only when a DownloadHost delivers the
 * starts the app queued. The tests read the container's player, downloads, offline and playlists
 * state to confirm what the screens show.
 */
package fr.welvanix.noxely.ui

import android.content.ContentValues
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.DownloadHost
import fr.welvanix.noxely.MainActivity
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.StandIns
import fr.welvanix.noxely.idleUntil
import fr.welvanix.noxely.idleUntilPlaying
import fr.welvanix.noxely.library.LocalMediaScanner
import fr.welvanix.noxely.model.MediaEntry
import fr.welvanix.noxely.model.MediaKind
import fr.welvanix.noxely.model.SourceKind
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs of the library, player, offline and playlists screens, through MainActivity with the stand-ins up. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: Robolectric's default one leaves the sheet's controls below its edge
class AppJobsTest {
    /**
     * Order 0 makes StandIns the outermost rule, up before the song and the activity.
     */
    @get:Rule(order = 0) val standIns = StandIns()

    /** A song on the device (MediaStore, permissions granted), there before the app starts. */
    @get:Rule(order = 1) val device = object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            // Permissions are granted before the insert, so the library can read MediaStore once
            // the activity starts.
            shadowOf(app).grantPermissions(*LocalMediaScanner.requiredPermissions())
            val uri = app.contentResolver.insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.TITLE, "Chanson de l'appareil")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/")
                },
            )!!
            // The path is relative to the test's working directory. The insert only creates the
            // row; this writes the audio bytes.
            app.contentResolver.openOutputStream(uri)!!.use { it.write(File("stubs/data/media/sine-440.wav").readBytes()) }
        }
    }

    /**
     * Order 2, so the activity starts only after the device song exists.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, because rule.activity exists only once the rule has launched it.
     */
    private val container get() = (rule.activity.application as NoxelyApp).container

    /** The player's clock moves only with the main looper's. */
    private val tick = Duration.ofMillis(10)

    private val LONG = "sine-440-long.wav" // 10 s: the animations' frames move the clock too

    /**
     * Text alone could match other nodes with the same label, so the tab role is required too.
     */
    private fun tab(label: String) =
        rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun remote(id: String, title: String, file: String = "sine-440.wav") =
        MediaEntry(id, SourceKind.URL, MediaKind.AUDIO, title, "web", "https://media.example/$file")

    /**
     * The store's add is suspending, so it runs under runBlocking.
     */
    private fun import(vararg entries: MediaEntry) = runBlocking { container.imported.add(entries.toList()) }

    /**
     * Polls the semantics tree for up to 10 s until some node shows the text.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tabsShowTheirScreensAndKeepTheirState() {
        tab("Bibliothèque").assertIsSelected()
        rule.onNodeWithText("Rechercher un titre, un artiste…").performTextInput("jazz")
        tab("Hors ligne").performClick()
        rule.onNodeWithText("Rien de mis de côté").assertExists()
        tab("Playlists").performClick()
        rule.onNodeWithText("Nouvelle").assertExists()
        tab("Sources").performClick()
        rule.onNodeWithText("Ajouter un flux").assertExists()
        tab("Bibliothèque").performClick()
        tab("Bibliothèque").assertIsSelected()
        // The query typed before leaving the tab is still in the search field.
        rule.onNodeWithText("jazz").assertExists()
    }

    @Test
    fun libraryListsDeviceAndImportedEntriesSearchesAndPlays() {
        import(remote("lien", "Lien importé"))
        // The device song appears only once the app's scan of MediaStore has run.
        waitFor("Chanson de l'appareil")
        rule.onNodeWithText("Lien importé").assertExists()
        rule.onNodeWithText("Rechercher un titre, un artiste…").performTextInput("appareil")
        // The query "appareil" keeps only the device song.
        rule.onNodeWithText("Lien importé").assertDoesNotExist()
        // idleUntilPlaying returns what started playing. Its id must be the LOCAL entry's.
        val started = container.player.idleUntilPlaying { rule.onNodeWithText("Chanson de l'appareil").performClick() }
        assertEquals(container.library.entries.value.single { it.source == SourceKind.LOCAL }.id, started.mediaId)
    }

    @Test
    fun playingAQueueOpensTheSheetWhichPausesMovesOnAndClosesOnBack() {
        // Robolectric's audio output takes the samples at once: a long queue keeps the player busy.
        import(*Array(20) { remote("p$it", "Piste $it", LONG) })
        waitFor("Piste 0")
        rule.onNodeWithText("Piste 0").performClick()
        // A "Réduire" button means the sheet opened.
        rule.onNodeWithContentDescription("Réduire").assertExists()
        idleUntil(tick) { container.player.state.value.isPlaying }
        // Several nodes carry this description; onLast takes the last one.
        rule.onAllNodesWithContentDescription("Pause").onLast().performClick()
        idleUntil(tick) { !container.player.state.value.isPlaying }
        // For example, "p3" gives 3, so the next track expected is "p4".
        val paused = container.player.state.value.mediaId!!.removePrefix("p").toInt()
        rule.onAllNodesWithContentDescription("Suivant").onLast().performClick()
        idleUntil(tick) { container.player.state.value.mediaId == "p${paused + 1}" }
        rule.onAllNodesWithText("Piste ${paused + 1}").onLast().assertExists()
        // Back closes the sheet but does not finish the activity.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Réduire").assertDoesNotExist()
        assertFalse(rule.activity.isFinishing)
        assertFalse(container.player.state.value.isPlaying) // still paused, in the mini player
        rule.onNodeWithContentDescription("Lecture").assertExists()
    }

    @Test
    fun aDownloadShowsCompleteOnTheOfflineTabAndIsRemoved() {
        // Created before any download, so it can deliver the starts that follow.
        val host = DownloadHost(rule.activity.application)
        import(remote("garde", "Pour plus tard"))
        waitFor("Pour plus tard")
        rule.onNodeWithContentDescription("Télécharger").performClick()
        host.deliverStarts()
        // Completion is read from the downloads state for the entry's id.
        idleUntil { container.downloads.states.value["garde"]?.isComplete == true }
        tab("Hors ligne").performClick()
        rule.onNodeWithText("Pour plus tard").assertExists()
        rule.onNodeWithText("1 élément(s) disponibles sans réseau").assertExists()
        rule.onNodeWithContentDescription("Supprimer du hors-ligne").performClick()
        host.deliverStarts()
        idleUntil { container.downloads.states.value.isEmpty() }
        rule.onNodeWithText("Rien de mis de côté").assertExists()
        // Removing the only item leaves the offline cache at 0 bytes.
        assertEquals(0L, container.offline.cacheSizeBytes())

        // A download failed past its last retry, retried by hand from Hors ligne, is retried automatically again.
        remote("absent", "Introuvable", "absent.wav").let { import(it); container.downloads.download(it) }
        // Each poll delivers pending starts, so scheduled retries run until four failures are
        // counted.
        idleUntil(Duration.ofSeconds(5)) { host.deliverStarts(); host.failures == 4 }
        rule.onNodeWithContentDescription("Réessayer").performClick()
        // The hand retry from Hors ligne gives the fifth failure.
        idleUntil { host.deliverStarts(); host.failures == 5 }
        // Waiting until a delivery handles exactly one start shows that another start came with no
        // click.
        idleUntil(Duration.ofSeconds(5)) { host.deliverStarts() == 1 }
    }

    @Test
    fun aPlaylistIsMadeFromTheSheetPlayedUnderItsNameAndDeleted() {
        import(remote("t", "Titre à ranger"))
        waitFor("Titre à ranger")
        rule.onNodeWithText("Titre à ranger").performTouchInput { longClick() }
        rule.onNodeWithText("Ajouter à une playlist").assertExists()
        rule.onNodeWithText("Créer").performClick() // a blank name
        waitFor("Ajouté à « Sans titre »")
        tab("Playlists").performClick()
        // The new playlist holds the one entry.
        rule.onNodeWithText("1 média(s)").assertExists()
        rule.onNodeWithText("Sans titre").performClick()
        val started = container.player.idleUntilPlaying { rule.onNodeWithText("Titre à ranger").performClick() }
        // Playing from the playlist carries its name as the queue title.
        assertEquals("Sans titre", started.queueTitle)
        rule.onNodeWithContentDescription("Arrêter la lecture").performClick()
        // Stops playback first, then goes back to the playlists list, where the delete button is.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Supprimer la playlist").performClick()
        rule.onNodeWithText("Supprimer « Sans titre » ?").assertExists()
        rule.onNodeWithText("Supprimer").performClick()
        // substring, since the empty-state text goes on past these words.
        rule.onNodeWithText("Aucune playlist pour l'instant", substring = true).assertExists()
        assertEquals(emptyList<Any>(), container.playlists.playlists.value)
    }
}
