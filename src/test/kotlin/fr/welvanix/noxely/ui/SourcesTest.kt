/*
 * Exercises the Sources tab through MainActivity. StandIns is up first, and the @Before step opens
 * the tab once the activity exists. The tests import an RSS feed and download an episode, and
 * search the Internet Archive catalog while an earlier answer is held late. They also follow the
 * update card to its APK link and open the changelog in « À propos ». Helpers wait for text,
 * scroll the card list, dismiss snackbars so they stop covering buttons, and add a feed through
 * its dialog.
 */
package fr.welvanix.noxely.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.welvanix.noxely.AppTestRunner
import fr.welvanix.noxely.DownloadHost
import fr.welvanix.noxely.MainActivity
import fr.welvanix.noxely.NoxelyApp
import fr.welvanix.noxely.StandIns
import fr.welvanix.noxely.idleUntilPlaying
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Sources tab and what opens from it: podcasts, catalogs, the update card, « À propos ». */
@RunWith(AppTestRunner::class)
class SourcesTest {
    @get:Rule(order = 0) val standIns = StandIns()
    /**
     * Order 1, so the activity launches after StandIns is up.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val container get() = (rule.activity.application as NoxelyApp).container

    /**
     * Runs after the rules, so the activity and its bottom bar exist.
     */
    @Before
    fun openSources() {
        rule.onNodeWithText("Sources").performClick()
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the Sources list until its [index]th card is at the top, clear of the bottom bar. */
    private fun scrollToCard(index: Int) = rule.onNode(hasScrollAction()).performScrollToIndex(index)

    /** Waits for the snackbar's [message], then dismisses it, as it would time out, lest it cover the screen. */
    private fun snackbar(message: String) {
        waitFor(message)
        // Requiring the Dismiss action targets the snackbar itself, not another node with the same
        // text.
        rule.onNode(hasAnyDescendant(hasText(message)) and SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss))
            .performSemanticsAction(SemanticsActions.Dismiss)
    }

    /**
     * Each call reopens the dialog, so it can be used again after a refused link.
     */
    private fun addFeed(link: String) {
        rule.onNodeWithText("Ajouter un flux").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(link)
        rule.onNodeWithText("Importer").performClick()
    }

    /** The device online, then the download service run on the intents the app started, as Android would. */
    @Test
    fun anRssFeedImportsItsEpisodesWhichBrowseAndDownload() {
        rule.onNodeWithText("0 épisodes").assertExists()
        // Without a scheme the link is refused and nothing is imported, as the counter still shows
        // afterwards.
        addFeed("feeds.example/ondes.xml")
        snackbar("Le lien doit commencer par http:// ou https://")
        addFeed("https://feeds.example/ondes.xml")
        snackbar("2 épisode(s) ajouté(s)")
        rule.onNodeWithText("2 épisodes").assertExists()
        rule.onNodeWithText("Podcast").performClick()
        rule.onNodeWithText("Trois notes").assertExists()
        // Selecting an episode switches the list into selection mode with a count.
        rule.onNodeWithText("Le la du diapason").performClick()
        rule.onNodeWithText("1 sélectionné(s)").assertExists()
        rule.onNodeWithText("Télécharger").performClick()
        // Delivers the download starts the app queued, without which nothing is fetched.
        DownloadHost(rule.activity.application).deliverStarts()
        rule.waitUntil(15_000) { container.downloads.states.value.values.any { it.isComplete } }
        rule.onNodeWithContentDescription("Supprimer du hors-ligne").assertExists()
    }

    @Test
    fun aCatalogSearchesOpensAnItemPreviewsATrackAndKeepsTwo() {
        // Index 3 brings the Internet Archive card to the top.
        scrollToCard(3)
        // Answers to queries containing "Grateful" are held until this block ends, while a new
        // search is made.
        standIns.answerLate("Grateful") { // the sample query's search answers late
            rule.onNodeWithText("Internet Archive").performClick()
            // The field opens with the sample query "Grateful Dead", replaced here.
            rule.onNode(hasSetTextAction() and hasText("Grateful Dead")).performTextReplacement("ambient")
            rule.onNode(hasSetTextAction()).performImeAction()
            waitFor("Ambient Dawn")
        }
        // The held answer arrived after the newer search and did not replace its results.
        rule.onNodeWithText("Grateful Dead Live at Barton Hall").assertDoesNotExist() // its late results replaced nothing
        rule.onNode(hasSetTextAction()).performTextReplacement("Grateful Dead")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor("Grateful Dead Live at Barton Hall")
        rule.onNodeWithText("Grateful Dead Live at Barton Hall").performClick()
        waitFor("Loser")
        container.player.idleUntilPlaying { rule.onNodeWithText("New Minglewood Blues").performClick() }
        assertEquals("New Minglewood Blues", container.player.currentItem?.title)
        // Previewing streams the track and stores nothing offline.
        assertEquals(0L, container.offline.cacheSizeBytes()) // a preview streams, nothing kept
        rule.onNodeWithText("Toutes").performClick()
        // substring, since the button's label goes on past this word.
        rule.onNode(hasText("Garder", substring = true)).performClick()
        snackbar("2 piste(s) ajoutées, téléchargement lancé")
        assertEquals(setOf("New Minglewood Blues", "Loser"), container.imported.entries.value.map { it.title }.toSet())
        DownloadHost(rule.activity.application).deliverStarts()
        // Both kept tracks must finish downloading, not just one.
        rule.waitUntil(15_000) { container.downloads.states.value.values.count { it.isComplete } == 2 }
    }

    @Test
    fun theUpdateCardShowsTheForgesNewerVersionAndHandsOnItsApk() {
        // Index 7 brings the update card into view.
        scrollToCard(7)
        rule.onNodeWithText("Vérifier").performClick()
        waitFor("La version 1.8.0 est disponible")
        rule.onNodeWithText("Télécharger").performClick()
        // The download button opens the release's APK link in another activity, read from the
        // shadow's started-activity queue.
        assertEquals(
            "https://forge.example/owner/Noxely/releases/download/v1.8.0/noxely-1.8.0.apk",
            shadowOf(rule.activity).nextStartedActivity.dataString,
        )
    }

    @Test
    fun aboutShowsTheChangelogFromItsAsset() {
        // Index 8 brings the « À propos » card into view.
        scrollToCard(8)
        rule.onNodeWithText("Ouvrir").performClick()
        rule.onNodeWithText("🕓 Journal").performClick()
        // The changelog shows the 1.7.0 version heading and its line.
        rule.onNodeWithText("1.7.0").assertExists()
        rule.onNodeWithText("Playlists, téléchargements hors ligne et mise à jour intégrée.").assertExists()
    }
}
