/*
 * Launches MainActivity and checks the Compose screen through an empty rule, which attaches to
 * whatever activity ActivityScenario starts. Most tests call stationDown, so the screen stays on
 * the station's item; only the play/pause test needs the stream. resetApp then drops the shared
 * player and database so that the next launch starts anew.
 */
package com.fenbelia.fm

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenbelia.fm.data.AppDatabase
import com.fenbelia.fm.data.HistoryEntry
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = resetApp()

    /**
     * Unlike assertExists, this does not throw, so it can drive waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun launchShowsStationDialAndCurrentTrack() {
        stationDown()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The click action narrows the match to one node, because onNode fails when more than
            // one node matches.
            compose.onNode(hasText("Radio 61") and hasClickAction()).assertExists()
            compose.onNodeWithText("91.1 FM").assertExists()
            compose.onNodeWithText("Live Stream").assertExists()
            compose.onNodeWithText("Bass boost").assertExists()
            compose.onNodeWithText("Track notes").assertExists()
        }
    }

    @Test
    fun playPauseButtonPausesThenPlaysAgain() {
        ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue(waitUntil { shows("PLAYING") })
            compose.onNodeWithText("Pause").performClick()
            // Pausing is checked at once, with no wait, while resuming is waited for.
            compose.onNodeWithText("PAUSED").assertExists()
            compose.onNodeWithText("Play").performClick()
            assertTrue(waitUntil { shows("PLAYING") && shows("Pause") })
        }
    }

    @Test
    fun lyricsDialogOpensAndCloseIconClosesIt() {
        stationDown()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The screen scrolls, so the button is brought into view before the click.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Lyrics"))
            compose.onNodeWithText("Lyrics").performClick()
            compose.onNodeWithText("No lyrics found for this track.").assertExists()
            compose.onNodeWithContentDescription("Close").performClick()
            compose.onNodeWithText("No lyrics found for this track.").assertDoesNotExist()
        }
    }

    @Test
    fun historyRowsAreListedAndClearLeavesTheEmptyState() {
        stationDown()
        ActivityScenario.launch(MainActivity::class.java).use {
            val dao = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).historyDao()
            runBlocking { dao.insert(HistoryEntry(trackId = "radio_61", title = "Harbour Road", artist = "Cedar Lights", albumArtUrl = "og", timestamp = 1L)) }
            val list = compose.onNode(hasScrollAction())
            // Retried until the inserted row reaches the list through the history flow; the scroll
            // fails until then.
            assertTrue(waitUntil(idle = false) { runCatching { list.performScrollToNode(hasText("Harbour Road")) }.isSuccess })
            compose.onNodeWithText("Cedar Lights").assertExists()
            list.performScrollToNode(hasText("Clear"))
            compose.onNodeWithText("Clear").performClick()
            // The clear also lands asynchronously, which the empty-state text confirms.
            assertTrue(waitUntil(idle = false) { runCatching { list.performScrollToNode(hasText("Tuning logs empty")) }.isSuccess })
            compose.onNodeWithText("Harbour Road").assertDoesNotExist()
        }
    }
}
