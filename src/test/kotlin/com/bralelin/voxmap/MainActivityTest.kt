/*
 * Runs MainActivity under Robolectric against a local SongsServer that serves
 * src/test/resources/songs, and passes its playlist address as the "playlistUrl" extra. The
 * compose rule starts empty because ActivityScenario launches the activity, so every test must
 * call launch, directly or through tap, before touching the UI. waitFor moves the fake Compose
 * clock until text appears, and player() reads the activity's private Media3 player by reflection
 * so that playback state can be asserted.
 */
package com.bralelin.voxmap

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SongsServer

/**
 * One lazily created server serves every test in the class.
 */
private val server by lazy { SongsServer(File("src/test/resources/songs")) }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(playlistUrl: String = "${server.base}/api/songs.php") {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch(intent.putExtra("playlistUrl", playlistUrl))
    }

    /** Moves fake time on, 10 ms a step, until [text] shows. */
    private fun waitFor(text: String) {
        // 1500 steps of 10 ms allow 15 s of fake time. The 1 ms real sleep gives the network and
        // player threads wall time to progress. Substring matching lets "/ 0:02" match "0:00 /
        // 0:02".
        repeat(1500) {
            if (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
            compose.mainClock.advanceTimeBy(10)
            Thread.sleep(1)
        }
        throw AssertionError("\"$text\" did not show")
    }

    private fun player(): Player {
        lateinit var player: Player
        // onActivity runs the block on the main thread before returning, so the lateinit is set by
        // the time it is read.
        scenario.onActivity {
            player = MainActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(it) as Player
        }
        return player
    }

    /**
     * Launches a fresh activity, then scrolls the item into view before clicking, because rows
     * further down the list may be off screen.
     */
    private fun tap(text: String) {
        launch()
        waitFor(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    @Test
    fun withNoServerTheDemoEntryAndTheSkinShow() {
        // Nothing listens on loopback port 1, so loading the playlist fails. The test expects the
        // demo entry in its place and waits real time rather than using waitFor.
        launch("http://127.0.0.1:1/api/songs.php")
        Thread.sleep(500)
        compose.onNodeWithText("VOXMAP DEMO").assertExists()
        compose.onNodeWithContentDescription("Cassette").assertExists()
    }

    @Test
    fun startListsTheServerSongs() {
        launch()
        waitFor("First Song")
        println(compose.onRoot().printToString())
        // These lines expect an entry with missing fields to show "Untitled" and "Unknown", and
        // the "No File" entry to be left out.
        compose.onNodeWithText("Tester · English · Tone").assertExists()
        compose.onNodeWithText("Untitled").assertExists()
        compose.onNodeWithText("Unknown · Unknown · Unknown").assertExists()
        compose.onNodeWithText("No File").assertDoesNotExist()
        compose.onNodeWithText("VOXMAP DEMO").assertDoesNotExist()
    }

    @Test
    fun aTappedSongPlaysWithItsLengthThenTheNextOne() {
        tap("First Song")
        // The first song is expected to last 2 s, and when it ends the end callback should move on
        // to the next row, "Untitled".
        waitFor("/ 0:02")
        compose.onNodeWithText("Playing: First Song").assertExists()
        waitFor("Playing: Untitled")
    }

    @Test
    fun aPickedFilePlaysAndThenNothingPlays() {
        tap("Open file")
        scenario.onActivity {
            // Robolectric records the picker intent instead of opening a chooser. receiveResult
            // hands the file URI back, so "first.mp3" becomes the name. Since a file has index -1,
            // "Nothing playing" follows when it ends.
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals("audio/*", picker.type)
            val song = Uri.fromFile(File("src/test/resources/songs/first.mp3").absoluteFile)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(song))
        }
        waitFor("Playing: first.mp3")
        waitFor("Nothing playing")
    }

    @Test
    fun aStreamUrlPlays() {
        launch()
        compose.onNodeWithText("Stream URL").performTextInput("${server.base}/second.mp3")
        compose.onNodeWithText("Play stream").performClick()
        // The test expects the stream served by the stub to be 10 s long.
        waitFor("/ 0:10")
    }

    @Test
    fun stopStopsThePlayer() {
        tap("First Song")
        waitFor("/ 0:02")
        compose.onNodeWithText("Stop").performClick()
        compose.onNodeWithText("Nothing playing").assertExists()
        // Stop must leave the player idle, not only clear the text.
        assertEquals(Player.STATE_IDLE, player().playbackState)
    }

    @Test
    fun movingTheSliderSeeks() {
        tap("Untitled")
        waitFor("/ 0:10")
        // The slider is found by its SetProgress action. Its value is a position in milliseconds,
        // so 8000f asks for a seek to 8 s.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8000f) }
        assertTrue(player().currentPosition >= 8000)
    }
}
