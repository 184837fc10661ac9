/*
 * Checks Radio61ViewModel against the shared player and the lookup services. Each test builds the
 * view model the way the screen does, in a fresh store kept in stores, and then polls its
 * StateFlows. stationDown cuts the stream, so a test sees only what it triggers itself. tearDown
 * clears every store, which ends each view model's scope, and then resetApp drops the per-process
 * player, session and database.
 */
package com.fenbelia.fm

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.fenbelia.fm.data.AppDatabase
import com.fenbelia.fm.viewmodel.PlaybackState
import com.fenbelia.fm.viewmodel.Radio61ViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Radio61ViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stores = mutableListOf<ViewModelStore>()
    private val songs = listOf("Cedar Lights", "Mira Vale", "The Quiet Orchard")

    @After
    fun tearDown() {
        stores.forEach(ViewModelStore::clear)
        resetApp()
    }

    /** A view model as MainActivity's screen gets one: the default factory on the application. */
    private fun newViewModel(): Radio61ViewModel =
        ViewModelProvider(ViewModelStore().also(stores::add), ViewModelProvider.AndroidViewModelFactory.getInstance(app))[Radio61ViewModel::class.java]

    @Test
    fun streamConnectsThenPlaysAndPublishesItsSession() {
        val vm = newViewModel()
        // A single idle runs the work queued during construction, which starts the player but
        // leaves no time for the stream to connect.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackState.CONNECTING, vm.playbackState.value)
        // Robolectric only records the start request; it does not run the service.
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(waitUntil { vm.playbackState.value == PlaybackState.PLAYING })
        val player = PlaybackManager.exoPlayer!!
        assertEquals(player.audioSessionId, vm.audioSessionId.value)
        assertEquals("https://stream.station.example:9000/live", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun stationDownGivesError() {
        stationDown()
        val vm = newViewModel()
        assertTrue(waitUntil { vm.playbackState.value == PlaybackState.ERROR })
    }

    @Test
    fun icyTitleBecomesCurrentTrackWithCoverMediaItemAndHistoryRow() {
        val vm = newViewModel()
        // The first song may come from the status poll; the next one, while playing, only from the stream.
        assertTrue(waitUntil { vm.playbackState.value == PlaybackState.PLAYING && vm.currentTrack.value.artist in songs })
        val before = vm.currentTrack.value
        // Waits up to 40 seconds for the next song; a change of title marks it, because two songs
        // can share an artist.
        assertTrue(waitUntil(40) { vm.currentTrack.value.title != before.title })
        val track = vm.currentTrack.value
        assertTrue(track.artist in songs)
        // The artwork link must be the 600x600 variant, and decoding the fetched bytes checks the
        // image itself, not just the link.
        assertTrue(track.albumArtUrl.endsWith("/600x600bb.png"))
        assertEquals(600, BitmapFactory.decodeByteArray(track.artworkData, 0, track.artworkData!!.size).width)
        // The player's current item must carry the new title, so controllers of the shared session
        // see it.
        assertTrue(waitUntil { PlaybackManager.exoPlayer!!.currentMediaItem!!.mediaMetadata.title == track.title })
        val dao = AppDatabase.getDatabase(app).historyDao()
        // The history write lands asynchronously, so the test polls for the row instead of reading
        // it once.
        assertTrue(waitUntil(idle = false) { runBlocking { dao.getAll().first() }.any { it.title == track.title && it.artist == track.artist } })
        // The station's own item, echoed by the player, is no song.
        assertTrue(runBlocking { dao.getAll().first() }.none { it.title == "Live Stream" })
    }

    @Test
    fun aSongThatBothCallbacksReportIsRecordedOnce() {
        stationDown() // only the two callbacks below bring a song
        val vm = newViewModel()
        shadowOf(Looper.getMainLooper()).idle()
        // Reflection reaches the private listener, so the same song can be reported twice
        // directly: once as a raw ICY title and once as media metadata.
        val listener = Radio61ViewModel::class.java.getDeclaredField("playerListener").apply { isAccessible = true }.get(vm) as Player.Listener
        listener.onMetadata(Metadata(IcyInfo(ByteArray(0), "Cedar Lights - Harbour Road", null)))
        listener.onMediaMetadataChanged(MediaMetadata.Builder().setTitle("Harbour Road").setArtist("Cedar Lights").build())
        val dao = AppDatabase.getDatabase(app).historyDao()
        assertTrue(waitUntil(idle = false) { runBlocking { dao.getAll().first() }.isNotEmpty() })
        // If no second row appears within two seconds, the duplicate was dropped; here waitUntil
        // returning false is the passing case.
        assertFalse(waitUntil(2, idle = false) { runBlocking { dao.getAll().first() }.size > 1 })
    }

    @Test
    fun statusPollSetsTheTrackWhileNothingPlays() {
        // The main looper never runs here, so playback never starts.
        val vm = newViewModel()
        // The player never leaves idle, so a known artist can only have come from the status poll,
        // which runs off the main thread.
        assertTrue(waitUntil(idle = false) { vm.currentTrack.value.artist in songs })
        assertEquals(PlaybackState.IDLE, vm.playbackState.value)
    }

    @Test
    fun trackNotesComeFromWikipediaElseTheFallback() {
        stationDown() // no stream titles, so no lookups but these
        val vm = newViewModel()
        assertTrue(vm.currentTrackWiki.value!!.startsWith("Radio 61 is Beirut's leading digital radio"))
        vm.fetchTrackWiki("Cedar Lights", "Harbour Road")
        // fetchTrackWiki sets the loading flag before the request returns.
        assertTrue(vm.isWikiLoading.value)
        assertTrue(waitUntil(idle = false) { !vm.isWikiLoading.value })
        assertEquals("\"Harbour Road\" is a 2019 folk-pop song by Cedar Lights. It was the band's first single.", vm.currentTrackWiki.value)
        vm.fetchTrackWiki("Nobody Known", "No Such Song")
        assertTrue(waitUntil(idle = false) { !vm.isWikiLoading.value })
        // An unknown song gets a generated line that names the title and the artist.
        assertTrue(vm.currentTrackWiki.value!!.startsWith("'No Such Song' is a popular track by Nobody Known."))
    }

    @Test
    fun lyricsComeFromLyricsOvhElseNull() {
        stationDown()
        val vm = newViewModel()
        // Lyrics start as an empty string, which differs from the null that a failed lookup
        // leaves.
        assertEquals("", vm.currentTrackLyrics.value)
        vm.fetchTrackLyrics("Cedar Lights", "Harbour Road")
        assertTrue(vm.isLyricsLoading.value)
        assertTrue(waitUntil(idle = false) { !vm.isLyricsLoading.value })
        assertEquals("Lights on the harbour road\nWaiting for the tide", vm.currentTrackLyrics.value)
        vm.fetchTrackLyrics("The Quiet Orchard", "Slow Tide")
        assertTrue(waitUntil(idle = false) { !vm.isLyricsLoading.value })
        assertNull(vm.currentTrackLyrics.value)
    }

    @Test
    fun mixerSettingsComeBackInANewViewModel() {
        stationDown()
        val vm = newViewModel()
        vm.setBassBoost(0.8f)
        vm.setResonanceRatio(0.6f)
        vm.setNoiseLevel(0.5f)
        vm.updateFrequencyDial(101.5f)
        // Noise and the dial ignore these setters: noise reads 0, and the dial stays at 91.1.
        assertEquals(0f, vm.noiseLevel.value)
        assertEquals(91.1f, vm.frequencyDial.value)
        // A view model in a new store reads bass and resonance back, so these two values outlive
        // the view model that set them.
        val next = newViewModel()
        assertEquals(0.8f, next.bassBoost.value)
        assertEquals(0.6f, next.resonanceRatio.value)
        assertEquals(0f, next.noiseLevel.value)
    }

    @Test
    fun controllerOfPlaybackServiceSeesTheCurrentItem() {
        stationDown()
        newViewModel()
        // Idling first creates the player and session before the service is built.
        shadowOf(Looper.getMainLooper()).idle()
        // What the system does on binding: create the service and hand its binder to the caller.
        val component = ComponentName(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // The binder is asked for with MediaSessionService's interface action, as a controller's
        // bind would be.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        assertTrue(waitUntil { future.isDone })
        val controller = future.get()
        // With the stream down, the session still carries the station's own item, and the
        // controller sees it.
        assertEquals("radio_61_live", controller.currentMediaItem!!.mediaId)
        assertEquals("Live Stream", controller.mediaMetadata.title.toString())
        controller.release()
    }
}
