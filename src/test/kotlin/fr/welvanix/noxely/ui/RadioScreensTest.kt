package fr.welvanix.noxely.ui

import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.MainActivity
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.StandIns
import fr.welvanix.noxely.library.LocalMediaScanner
import fr.welvanix.noxely.model.SourceKind
import fr.welvanix.noxely.radio.Recorder
import fr.welvanix.noxely.radio.RecordingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Radio screen and the watch list through MainActivity, against the stand-in stations. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: on Robolectric's default one the mini player covers the first station's row
class RadioScreensTest {
    // Granted before the activity starts, as a user who has allowed the library.
    private val app = ApplicationProvider.getApplicationContext<NoxelyApp>()
        .also { shadowOf(it).grantPermissions(*LocalMediaScanner.requiredPermissions()) }
    /**
     * Order 0: the stubs are up before the activity starts.
     */
    @get:Rule(order = 0) val standIns = StandIns()
    /**
     * Order 1: the activity starts once the stubs answer.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each check first idles the main looper so posted work runs; up to 20 s in all.
     */
    private fun until(done: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    /**
     * Substring match, since texts may hold more around the wanted part.
     */
    private fun shown(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun openRadio() {
        rule.onNodeWithText("Sources").performClick()
        // Here "Radio" is the card's label on the Sources screen.
        rule.onNodeWithText("Radio").performClick() // the radio card
        shown("Jazz Nocturne")
    }

    @Test fun listenRecordAndFindTheRecordingInTheLibrary() {
        openRadio()
        listOf("Rock Antenne", "Chanson Douce").forEach { rule.onNodeWithText(it).assertExists() }
        shown("Nuit Bleue - Ouverture") // the title on air, read from the stream
        rule.onNode(hasSetTextAction()).performTextInput("Introuvable")
        rule.onNode(hasSetTextAction()).performImeAction()
        shown("Aucune station")
        // The answer to "Introuvable" is held until the block ends, while the popular stations
        // load again.
        standIns.answerLate("Introuvable") {
            rule.onNode(hasSetTextAction()).performImeAction() // the same search again, answered late
            click("Populaires") // the chip already selected loads its stations again, while the search is pending
            shown("Jazz Nocturne")
        }
        // The search's late empty result must not replace the stations loaded after it.
        rule.onNodeWithText("Aucune station").assertDoesNotExist() // the search's late empty result replaced nothing

        click("Jazz Nocturne")
        // Radio entries take ids with the "radio:" prefix; not idle means the stream has actually
        // started.
        until { app.container.player.state.value.let { it.mediaId == "radio:9f1c-jazz-nocturne" && !it.isIdle } }
        rule.onNodeWithContentDescription("En écoute").assertExists()
        // The sheet opened from the mini player shows the station's name.
        val named = rule.onAllNodesWithText("Jazz Nocturne").fetchSemanticsNodes().size
        // The mini player is the row that holds both the station's name and a "Suivant" button.
        rule.onNode(hasText("Jazz Nocturne") and hasAnyDescendant(hasContentDescription("Suivant"))).performClick()
        until { rule.onAllNodesWithText("Jazz Nocturne").fetchSemanticsNodes().size > named }
        rule.onNodeWithContentDescription("Réduire").performClick()

        // The first station row's record button.
        rule.onAllNodesWithContentDescription("Enregistrer maintenant")[0].performClick()
        // nextStartedService hands out started intents in order; services started before the
        // recording are skipped.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == RecordingService::class.java.name }
        // Run the service the app started, as Android would.
        val service = Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
        // Past 20 000 bytes, so the recording is kept and not dropped as too short.
        until { Recorder.status.value.bytes > 20_000 }
        rule.onNodeWithContentDescription("Arrêter").performClick() // the row's record button shows stop, and stops
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Destroyed by hand after stopService, as Android would.
        service.destroy()
        until { !Recorder.status.value.isRecording }
        shown("Enregistrement versé dans la bibliothèque")

        rule.onNodeWithText("Bibliothèque").performClick()
        until { app.container.library.entries.value.any { it.source == SourceKind.RECORDING } }
        val recording = app.container.library.entries.value.single { it.source == SourceKind.RECORDING }
        shown(recording.title)
        rule.onNodeWithText("Enregistrement radio").assertExists()
    }

    @Test fun searchWatchesOnAllStationsAScanFindsItThenClearAll() {
        openRadio()
        rule.onNodeWithContentDescription("Veilles").performClick()
        shown("Mes veilles")
        for (title in listOf("london calling", "Introuvable")) {
            rule.onNode(hasSetTextAction()).performTextInput(title)
            click("Chercher")
            // The message confirms the watch covers every station.
            shown("« $title » est guetté sur toutes les stations")
        }
        shown("En attente (2)")

        // Runs a scan, which marks the matching watch found.
        rule.onNodeWithContentDescription("Balayer en arrière-plan").performClick()
        shown("Repérés (1)") // Rock Antenne's schedule puts it on air
        rule.onNodeWithText("Capté sur Rock Antenne · The Clash - London Calling").assertExists()
        rule.onNodeWithText("En attente (1)").assertExists()

        click("Effacer tout")
        // Confirms the clearing in its dialog.
        click("Tout supprimer")
        shown("Aucune veille pour l'instant.")
        // The store is empty too, not only the list on screen.
        assertTrue(app.container.watches.watches.value.isEmpty())
    }
}
