/*
 * Holds the state for a single live radio stream and drives playback, now-playing text, cover art,
 * background text and lyrics lookups, and a listen history. Now-playing text reaches
 * processNewMetadata from three callers, each holding metadataMutex: a 12-second status poll that
 * only fetches while the player is neither playing nor connecting and no stream metadata has
 * arrived, and two player listener callbacks attached in playTrack. processNewMetadata splits the
 * text into artist and title and skips repeats. For a new song it searches for cover art,
 * publishes a new Track to currentTrack, swaps the player's media item, starts both lookups and
 * writes a history row. Each lookup keeps one job, cancels the previous one, and tries a
 * generative model, then a public API, then a fallback.
 */
package com.fenbelia.fm.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.fenbelia.fm.BuildConfig
import com.fenbelia.fm.PlaybackManager
import com.fenbelia.fm.PlaybackService
import com.fenbelia.fm.data.AppDatabase
import com.fenbelia.fm.data.HistoryEntry
import com.fenbelia.fm.data.HistoryRepository
import com.fenbelia.fm.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.net.HttpURLConnection
import java.net.URL

/**
 * Setters write StateFlow values directly. Network and database work runs in viewModelScope
 * launches on Dispatchers.IO. Player calls in playTrack and in the media item swap go through
 * Dispatchers.Main, while pause calls the player on the caller's thread.
 */
class Radio61ViewModel(application: Application) : AndroidViewModel(application) {

    // DAO & Repositories
    private val database = AppDatabase.getDatabase(application)
    /**
     * One repository serves the history flow, the inserts from processNewMetadata and
     * clearHistory.
     */
    private val repository = HistoryRepository(database.historyDao())

    // Default live station track
    val mixerFmTrack = Track(
        id = "radio_61",
        title = "Live Stream",
        artist = "Radio 61",
        genre = "Live Radio",
        duration = "Live",
        streamUrl = "https://stream.station.example:9000/live",
        albumArtUrl = "og",
        summary = "Beirut’s rock dial 24/7."
    )

    /**
     * An immutable one-entry list; it holds the station track and never the tracks built from live
     * metadata.
     */
    val tracks = listOf(mixerFmTrack)

    // Playback State
    private val _currentTrack = MutableStateFlow(mixerFmTrack)
    /**
     * Starts as the station track. processNewMetadata replaces it with a new Track whenever the
     * artist or title changes, and its title and artist are what the repeat check compares
     * against.
     */
    val currentTrack: StateFlow<Track> = _currentTrack.asStateFlow()

    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    /**
     * playTrack moves it to CONNECTING, then the listener maps READY to PLAYING, BUFFERING to
     * CONNECTING and ENDED to PAUSED. Setup or player errors set ERROR, and pause sets PAUSED.
     */
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    private val _frequencyDial = MutableStateFlow(91.1f)
    /**
     * Stays at 91.1, because updateFrequencyDial writes that value whatever it is given.
     */
    val frequencyDial: StateFlow<Float> = _frequencyDial.asStateFlow()

    private val _bassBoost = MutableStateFlow(0.4f)
    /**
     * The 0.4 here is overwritten in init by the saved value, which also uses 0.4 as its default.
     */
    val bassBoost: StateFlow<Float> = _bassBoost.asStateFlow()

    private val _resonanceRatio = MutableStateFlow(0.15f)
    /**
     * Same pattern as bass boost: init restores the last_resonance preference, with 0.15 as its
     * default.
     */
    val resonanceRatio: StateFlow<Float> = _resonanceRatio.asStateFlow()

    private val _noiseLevel = MutableStateFlow(0.0f)
    /**
     * Holds 0.0 throughout, since init and setNoiseLevel both write zero.
     */
    val noiseLevel: StateFlow<Float> = _noiseLevel.asStateFlow()

    // Track wiki lookup
    private val _currentTrackWiki = MutableStateFlow<String?>("")
    /**
     * Starts as an empty string. Every finished wiki job writes non-blank text, because the
     * fallback sentence covers failed lookups.
     */
    val currentTrackWiki: StateFlow<String?> = _currentTrackWiki.asStateFlow()

    private val _isWikiLoading = MutableStateFlow(false)
    val isWikiLoading: StateFlow<Boolean> = _isWikiLoading.asStateFlow()

    // Track lyrics lookup
    private val _currentTrackLyrics = MutableStateFlow<String?>("")
    /**
     * The skipped case writes an empty string. A finished lookup with nothing usable writes null.
     * Otherwise it holds the trimmed lyrics.
     */
    val currentTrackLyrics: StateFlow<String?> = _currentTrackLyrics.asStateFlow()

    private val _isLyricsLoading = MutableStateFlow(false)
    val isLyricsLoading: StateFlow<Boolean> = _isLyricsLoading.asStateFlow()

    private val _audioSessionId = MutableStateFlow(0)
    /**
     * Zero until playTrack copies the player's audio session id into it.
     */
    val audioSessionId: StateFlow<Int> = _audioSessionId.asStateFlow()

    // Room Database History
    val history: StateFlow<List<HistoryEntry>> = repository.allHistory
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Cancelled before each new playTrack launch, and also by pause and onCleared.
     */
    private var playbackJob: Job? = null
    /**
     * Cancelled at the start of each wiki lookup. A cancelled job may still finish its blocking
     * HTTP calls, but ensureActive stops it from writing a stale result.
     */
    private var wikiJob: Job? = null
    /**
     * Same cancel-then-replace rule as wikiJob, for the lyrics lookup.
     */
    private var lyricsJob: Job? = null
    /**
     * Kept so the same listener object can be removed from the shared player before a new one is
     * added, and again when the model is cleared.
     */
    private var playerListener: Player.Listener? = null
    /**
     * Set to the current time whenever a callback accepts stream metadata and is never reset.
     * fetchLiveMetadata only fetches while this is still 0, so after the first such event the loop
     * keeps ticking but stops requesting.
     */
    private var lastStreamMetadataTime: Long = 0L
    // The poll and both player callbacks run processNewMetadata one at a time, so one song passes
    // its unchanged check once.
    private val metadataMutex = Mutex()

    /**
     * Order matters. Preferences are restored before anything outside can read the flows, and
     * PlaybackManager is initialised before selectTrack starts playback. The first wiki and lyrics
     * calls match the station track, so they return at once with default values and make no
     * request.
     */
    init {
        // Load saved preferences
        val prefs = application.getSharedPreferences("mixer_prefs", Application.MODE_PRIVATE)
        _bassBoost.value = prefs.getFloat("last_bass_boost", 0.4f)
        _resonanceRatio.value = prefs.getFloat("last_resonance", 0.15f)
        _noiseLevel.value = 0.0f

        // Initialize PlaybackManager to establish ExoPlayer context early
        PlaybackManager.init(application)

        // Periodic check loop for metadata update (Poll loop as fallback, runs continuously)
        startMetadataLoop()

        // Initial fetch metadata
        fetchTrackWiki(mixerFmTrack.artist, mixerFmTrack.title)
        fetchTrackLyrics(mixerFmTrack.artist, mixerFmTrack.title)
        
        // Start playback automatically.
        selectTrack(mixerFmTrack)
    }

    // Select track and start playback automatically
    fun selectTrack(track: Track) {
        // Always force Radio 61 station track
        playTrack(mixerFmTrack)
    }

    /**
     * Parses the text before the first space, so "107.3 FM" gives 107.3. Any failure, such as a
     * non-numeric first word, gives 91.1.
     */
    private fun parseFrequency(freqStr: String): Float {
        return try {
            val numberPart = freqStr.split(" ")[0]
            numberPart.toFloat()
        } catch (e: Exception) {
            91.1f
        }
    }

    fun updateFrequencyDial(freq: Float) {
        // Fix tuned dial to a single frequency: 91.1 FM
        _frequencyDial.value = 91.1f
    }

    /**
     * apply writes the preference asynchronously, so the flow updates at once and the stored value
     * is what the next init reads.
     */
    fun setBassBoost(value: Float) {
        _bassBoost.value = value
        val prefs = getApplication<Application>().getSharedPreferences("mixer_prefs", Application.MODE_PRIVATE)
        prefs.edit().putFloat("last_bass_boost", value).apply()
    }

    /**
     * Writes under the last_resonance key, which init reads back.
     */
    fun setResonanceRatio(value: Float) {
        _resonanceRatio.value = value
        val prefs = getApplication<Application>().getSharedPreferences("mixer_prefs", Application.MODE_PRIVATE)
        prefs.edit().putFloat("last_resonance", value).apply()
    }

    fun setNoiseLevel(value: Float) {
        // Restrict static noise slider/level to 0.0 by default
        // Do not allow engaging static radio noise interference
        _noiseLevel.value = 0.0f
    }

    /**
     * Any state other than PLAYING, including CONNECTING, ERROR and IDLE, calls playTrack. That
     * sets the media item again from the current track instead of only resuming.
     */
    fun togglePlayPause() {
        if (_playbackState.value == PlaybackState.PLAYING) {
            pause()
        } else {
            playTrack(_currentTrack.value)
        }
    }

    /**
     * Runs in viewModelScope, so the loop ends when the model is cleared. The catch keeps one
     * failed fetch from ending the loop, and the 12000 ms delay follows every attempt, whether or
     * not a request was made.
     */
    private fun startMetadataLoop() {
        viewModelScope.launch(Dispatchers.IO) {
            // Infinite loop polling every 12 seconds as an active fallback JSON check
            // alongside the ExoPlayer live metadata listener.
            while (true) {
                try {
                    fetchLiveMetadata()
                } catch (e: Exception) {
                    Log.e("Radio61ViewModel", "Error in metadata loop", e)
                }
                delay(12000)
            }
        }
    }

    /**
     * Returns the first string value of the named key, for example A - B from {"title":"A - B"}.
     * The capture stops at the next double quote, so a value holding an escaped quote is cut
     * there, and a key with a non-string value does not match.
     */
    private fun parseJsonField(json: String, field: String): String? {
        val regex = "\"$field\"\\s*:\\s*\"([^\"]+)\"".toRegex()
        return regex.find(json)?.groupValues?.get(1)
    }

    /**
     * Reads a status document where icestats.source is either one object or an array of sources.
     * Only a source whose listenurl or mount contains mixerfm, ignoring case, is used, and in it
     * yp_currently_playing wins over title when both are non-blank. A document that parses but has
     * no usable field returns null; the regex fallback at the end runs only when parsing throws.
     */
    private fun parseMixerFmMetadata(json: String): String? {
        try {
            val rootObj = org.json.JSONObject(json)
            val icestats = rootObj.optJSONObject("icestats") ?: return null
            val sourceObj = icestats.opt("source") ?: return null
            
            // With several sources, a matching source whose two fields are both blank is passed
            // over and the loop moves on to later sources.
            if (sourceObj is org.json.JSONArray) {
                for (i in 0 until sourceObj.length()) {
                    val srcObj = sourceObj.optJSONObject(i) ?: continue
                    val listenUrl = srcObj.optString("listenurl", "")
                    val mount = srcObj.optString("mount", "")
                    if (listenUrl.contains("mixerfm", true) || mount.contains("mixerfm", true)) {
                        // Priority 1: "yp_currently_playing" field contains stream name info
                        val currentlyPlaying = srcObj.optString("yp_currently_playing", "")
                        if (currentlyPlaying.isNotBlank()) return currentlyPlaying
                        
                        // Priority 2: "title" field might contain active metadata
                        val title = srcObj.optString("title", "")
                        if (title.isNotBlank()) return title
                    }
                }
            } else if (sourceObj is org.json.JSONObject) {
                val listenUrl = sourceObj.optString("listenurl", "")
                val mount = sourceObj.optString("mount", "")
                if (listenUrl.contains("mixerfm", true) || mount.contains("mixerfm", true)) {
                    // Priority 1: "yp_currently_playing" field
                    val currentlyPlaying = sourceObj.optString("yp_currently_playing", "")
                    if (currentlyPlaying.isNotBlank()) return currentlyPlaying
                    
                    // Priority 2: "title" field
                    val title = sourceObj.optString("title", "")
                    if (title.isNotBlank()) return title
                }
            }
            // Parsing succeeded without a usable value, so the regex fallback is not reached on
            // this path.
            return null
        } catch (e: Exception) {
            Log.e("Radio61ViewModel", "Error parsing Icecast status-json: ${e.message}")
        }
        
        // Fallback: If structured parsing fail, check regex fields
        return parseJsonField(json, "yp_currently_playing") ?: parseJsonField(json, "title")
    }

    /**
     * Returns the body only for HTTP 200. Other codes, errors and timeouts (6000 ms to connect,
     * 6000 ms to read) give null after logging. finally disconnects on every path, including the
     * early null.
     */
    private fun getHttpContent(urlStr: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.setRequestProperty("Accept", "application/json")

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("Radio61ViewModel", "HTTP GET failed for $urlStr: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * The value og is not a URL. It names a bundled drawable looked up by name, and getIdentifier
     * returns 0 when no such resource exists, which gives null. Any other value is fetched over
     * HTTP with 5000 ms timeouts and read fully into memory, and non-200 responses and errors give
     * null.
     */
    private fun fetchImageBytes(urlStr: String): ByteArray? {
        if (urlStr == "og") {
            try {
                val app = getApplication<Application>()
                val id = app.resources.getIdentifier("og", "drawable", app.packageName)
                if (id != 0) {
                    return app.resources.openRawResource(id).use { it.readBytes() }
                }
            } catch (e: Exception) {
                Log.e("Radio61ViewModel", "Failed to read local og drawable bytes", e)
            }
            return null
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(urlStr).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                connection.inputStream.use { it.readBytes() }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("Radio61ViewModel", "Failed to fetch image bytes from URL $urlStr: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Makes no request while the player is PLAYING or CONNECTING, or once stream metadata has been
     * seen. The status document therefore only feeds the display while the stream is idle, paused
     * or failed and no callback has delivered a title.
     */
    private suspend fun fetchLiveMetadata() {
        // Only run JSON status polling if stream metadata is NOT currently playing 
        // (to prevent network-side override flickers while streaming)
        if (_playbackState.value != PlaybackState.PLAYING && _playbackState.value != PlaybackState.CONNECTING && lastStreamMetadataTime <= 0) {
            // The plain http address is tried only when the https request returns null. If both
            // fail, or parsing finds nothing, the function returns before taking the lock.
            val status = getHttpContent("https://icecast.station.example:9118/status-json.xsl") ?: run {
                // Try http if https fails
                getHttpContent("http://icecast.station.example:9118/status-json.xsl") ?: return
            }
            val currentPlaying = parseMixerFmMetadata(status) ?: return
            // The lock is held through the whole update, including the art search and the history
            // insert, so callbacks arriving meanwhile wait for it to finish.
            metadataMutex.withLock { processNewMetadata(currentPlaying) }
        } else {
            Log.d("Radio61ViewModel", "Skipping JSON poll because stream is active or has previously received live stream metadata.")
        }
    }

    /**
     * Splits on the first " - " only: "A - B - C" gives artist A and title "B - C". Text without
     * the separator keeps the artist Mixer FM and uses the whole trimmed text as title. A title of
     * mixerfm or mixer fm in any case becomes Live Stream, which both lookups treat as the station
     * default. A result whose title and artist both equal the current track's returns early, with
     * no lookups and no history row.
     */
    private suspend fun processNewMetadata(currentPlaying: String) {
        if (currentPlaying.isBlank()) return
        
        var artist = "Mixer FM"
        var songTitle = currentPlaying
        val separator = " - "
        if (currentPlaying.contains(separator)) {
            val parts = currentPlaying.split(separator, limit = 2)
            artist = parts[0].trim()
            songTitle = parts[1].trim()
        } else {
            songTitle = currentPlaying.trim()
        }

        // Standardize Live Stream default display
        if (songTitle.lowercase() == "mixerfm" || songTitle.lowercase() == "mixer fm") {
            songTitle = "Live Stream"
        }

        if (songTitle == _currentTrack.value.title && artist == _currentTrack.value.artist) return

        // Metadata change detected! 
        Log.d("Radio61ViewModel", "Metadata update found: $artist - $songTitle")

        // Search iTunes API for a high-quality album cover art image!
        var newArtUrl = "og"
        // Artwork stays the og placeholder unless the first search result has a non-blank
        // artworkUrl100.
        var fetchedArtworkBytes: ByteArray? = null
        try {
            // Strip a trailing "(yyyy)" year tag from the title before searching
            val cleanTitle = songTitle.replace(Regex("\\s*\\(\\d{4}\\)"), "").trim()
            val term = java.net.URLEncoder.encode("$artist $cleanTitle", "UTF-8")
            val response = getHttpContent("https://itunes.apple.com/search?term=$term&media=music&limit=1")
            if (response != null) {
                val json = org.json.JSONObject(response)
                val results = json.optJSONArray("results")
                if (results != null && results.length() > 0) {
                    val first = results.getJSONObject(0)
                    val art = first.optString("artworkUrl100")
                    if (art.isNotBlank()) {
                        // The address is used with 100x100 replaced by 600x600. An address without
                        // that text is used unchanged.
                        newArtUrl = art.replace("100x100", "600x600")
                        fetchedArtworkBytes = fetchImageBytes(newArtUrl)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Radio61ViewModel", "iTunes cover art search failed", e)
        }

        // Fallback image bytes download
        if (fetchedArtworkBytes == null && newArtUrl == "og") {
            fetchedArtworkBytes = fetchImageBytes("og")
        }

        // artworkData carries the downloaded bytes so createMediaItem can embed them without
        // fetching again.
        val newTrack = Track(
            id = "radio_61",
            title = songTitle,
            artist = artist,
            genre = "Live Radio",
            duration = "Live",
            streamUrl = "https://stream.station.example:9000/live",
            albumArtUrl = newArtUrl,
            frequency = "107.3 FM",
            summary = "Beirut’s Rock dial 24/7.",
            artworkData = fetchedArtworkBytes
        )
        // Published before the media item swap and the lookups, so the UI shows the new title even
        // if those later steps fail.
        _currentTrack.value = newTrack

        // Dynamically propagate active stream MediaItem update so system notifications update cover art instantly!
        viewModelScope.launch(Dispatchers.Main) {
            try {
                val player = PlaybackManager.exoPlayer
                if (player != null && player.mediaItemCount > 0) {
                    val updatedMediaItem = createMediaItem(newTrack)
                    player.replaceMediaItem(0, updatedMediaItem)
                }
            } catch (e: Exception) {
                Log.e("Radio61ViewModel", "Failed to dynamically replace MediaItem for metadata propagation", e)
            }
        }

        // Trigger background Wiki and Lyrics lookups
        fetchTrackWiki(newTrack.artist, newTrack.title)
        fetchTrackLyrics(newTrack.artist, newTrack.title)

        // Write to Room history database
        try {
            repository.insert(
                HistoryEntry(
                    trackId = newTrack.id,
                    title = newTrack.title,
                    artist = newTrack.artist,
                    albumArtUrl = newTrack.albumArtUrl,
                    timestamp = System.currentTimeMillis()
                )
            )
        } catch (e: Exception) {
            Log.e("Radio61ViewModel", "History database insert failed", e)
        }
    }

    /**
     * The default check uses or, so the title Live Stream or the artist Radio 61 alone gets the
     * fixed station text with no request. Otherwise the loading flag is set here, on the caller's
     * thread, and only a job that runs to completion clears it.
     */
    fun fetchTrackWiki(artist: String, title: String) {
        wikiJob?.cancel()
        // Skip lookup for the station default track
        if (artist == "Radio 61" || title == "Live Stream") {
            _currentTrackWiki.value = "Radio 61 is Beirut's leading digital radio destination, streaming rock music 24/7. Tune in live to enjoy seamless streaming, live audio waveforms, and historic track logs."
            _isWikiLoading.value = false
            return
        }

        _isWikiLoading.value = true

        wikiJob = viewModelScope.launch(Dispatchers.IO) {
            var generatedWiki: String? = null

            // 1. Try Gemini AI if API key is configured
            val apiKey = BuildConfig.GEMINI_API_KEY
            // An empty key skips the model step entirely. Otherwise the two models are tried in
            // order, and the first non-blank answer ends the loop.
            if (apiKey.isNotEmpty()) {
                val models = listOf("gemini-3.5-flash", "gemini-3.1-flash-lite-preview")
                for (model in models) {
                    try {
                        val prompt = "Write a short, engaging 1-paragraph encyclopedic wiki entry (about 3-4 sentences, including release year, musical genre style, and a cool fact/meaning) about the song '$title' by '$artist'. Keep it clean, neat plain text. Do not add bold symbols, headers, or lists. Just a single paragraph of text."
                        val result = callGeminiApi(apiKey, model, prompt)
                        if (!result.isNullOrBlank()) {
                            generatedWiki = result
                            Log.d("Radio61ViewModel", "Successfully fetched wiki via Gemini model: $model")
                            break
                        }
                    } catch (e: Exception) {
                        Log.e("Radio61ViewModel", "Gemini API failed with model $model: ${e.message}")
                    }
                }
            }

            // 2. Fall back to Wikipedia API if Gemini failed or wasn't available
            if (generatedWiki.isNullOrBlank()) {
                // Takes the top search hit's title, turns its spaces into underscores, URL-encodes
                // it, and asks for that page's summary extract. Any missing piece leaves
                // generatedWiki null.
                try {
                    // Search for track article
                    val term = java.net.URLEncoder.encode("$artist $title", "UTF-8")
                    val searchUrl = "https://en.wikipedia.org/w/api.php?action=query&list=search&srsearch=$term&utf8=&format=json&origin=*"

                    val searchResponse = getHttpContent(searchUrl)
                    if (searchResponse != null) {
                        val json = org.json.JSONObject(searchResponse)
                        val query = json.optJSONObject("query")
                        val searchArray = query?.optJSONArray("search")

                        if (searchArray != null && searchArray.length() > 0) {
                            val topResult = searchArray.getJSONObject(0)
                            val articleTitle = topResult.optString("title")

                            if (articleTitle.isNotBlank()) {
                                // Get summary REST extract
                                val titleEncoded = java.net.URLEncoder.encode(articleTitle.replace(" ", "_"), "UTF-8")
                                val summaryUrl = "https://en.wikipedia.org/api/rest_v1/page/summary/$titleEncoded"
                                val summaryResponse = getHttpContent(summaryUrl)

                                if (summaryResponse != null) {
                                    val summaryJson = org.json.JSONObject(summaryResponse)
                                    val extract = summaryJson.optString("extract")
                                    if (extract.isNotBlank()) {
                                        generatedWiki = extract
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Radio61ViewModel", "Wikipedia API failed to fetch wiki: ${e.message}", e)
                }
            }

            // 3. Fallback summary if all fetches fail
            val finalWiki = if (generatedWiki.isNullOrBlank()) {
                "'$title' is a popular track by $artist. It features $artist's signature musical style, combining engaging melodies and distinct production choices. Tuned in live on Mixer FM, Beirut's premier legends radio station."
            } else {
                generatedWiki
            }

            // If a newer lookup cancelled this job during its blocking requests, ensureActive
            // throws here and neither flow is written. By this point finalWiki is non-blank,
            // because the fallback sentence is used for both null and blank results.
            ensureActive()
            _currentTrackWiki.value = finalWiki
            _isWikiLoading.value = false
        }
    }

    /**
     * Unlike the wiki lookup, a blank artist or title also skips the request, and the skip writes
     * an empty string instead of null.
     */
    fun fetchTrackLyrics(artist: String, title: String) {
        lyricsJob?.cancel()
        // Skip lookup for the station default track or blank input
        if (artist == "Radio 61" || title == "Live Stream" || artist.isBlank() || title.isBlank()) {
            _currentTrackLyrics.value = ""
            _isLyricsLoading.value = false
            return
        }

        _isLyricsLoading.value = true

        lyricsJob = viewModelScope.launch(Dispatchers.IO) {
            var lyricsResult: String? = null

            // 1. Try Gemini if key is populated
            val apiKey = BuildConfig.GEMINI_API_KEY
            if (apiKey.isNotEmpty()) {
                val models = listOf("gemini-3.5-flash", "gemini-3.1-flash-lite-preview")
                for (model in models) {
                    try {
                        val prompt = "Provide the lyrics of the song '$title' by '$artist'. Do not write anything else. Just the raw text of the song lyrics formatted line by line without markdown headers, chords, or lists. If you do not know the exact lyrics or if they are not available, return empty. If the song is an instrumental, say 'This song is an instrumental track.' If the input is just radio stream default info like 'Live Stream' or 'Mixer FM', return empty."
                        val result = callGeminiApi(apiKey, model, prompt)
                        if (!result.isNullOrBlank()) {
                            val cleanText = result.trim()
                            // A model answer is kept only if, once trimmed, it is not the word
                            // empty in any case, contains neither not-found phrase, and has at
                            // least 5 characters. For example, "Empty" or "none" is rejected and
                            // the next model is tried.
                            if (!cleanText.equals("empty", ignoreCase = true) &&
                                !cleanText.contains("no lyrics available", ignoreCase = true) &&
                                !cleanText.contains("lyrics not found", ignoreCase = true) &&
                                cleanText.length >= 5
                            ) {
                                lyricsResult = cleanText
                                Log.d("Radio61ViewModel", "Successfully fetched lyrics via Gemini model: $model")
                                break
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Radio61ViewModel", "Gemini API failed to fetch lyrics: ${e.message}")
                    }
                }
            }

            // 2. Fall back to public Lyrics.ovh API
            if (lyricsResult.isNullOrBlank()) {
                // The artist and title are encoded separately as two path segments, and the lyrics
                // field of the response is trimmed.
                try {
                    val encodedArtist = java.net.URLEncoder.encode(artist, "UTF-8")
                    val encodedTitle = java.net.URLEncoder.encode(title, "UTF-8")
                    val lyricsOvhUrl = "https://api.lyrics.ovh/v1/$encodedArtist/$encodedTitle"
                    val response = getHttpContent(lyricsOvhUrl)
                    if (response != null) {
                        val json = org.json.JSONObject(response)
                        val extractedLyrics = json.optString("lyrics")
                        if (extractedLyrics.isNotBlank()) {
                            lyricsResult = extractedLyrics.trim()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Radio61ViewModel", "lyrics.ovh API failed to fetch: ${e.message}")
                }
            }

            ensureActive()
            // A blank or missing result becomes null, which separates a finished lookup with no
            // lyrics from the empty string of the skipped case.
            _currentTrackLyrics.value = lyricsResult?.takeIf { it.isNotBlank() }
            _isLyricsLoading.value = false
        }
    }

    /**
     * Sends one POST with the prompt as a single text part and returns the first candidate's first
     * part text. It returns null when any level is missing or blank, on a non-200 code and on
     * errors. The return inside the nested let blocks leaves the whole function, and finally still
     * disconnects. Both timeouts are 15000 ms.
     */
    private fun callGeminiApi(apiKey: String, model: String, prompt: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            val endpoint = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$apiKey"
            connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            // Backslashes are doubled first, so the backslashes added for quotes and newlines are
            // not doubled again. The escaped text is then placed inside a hand-built JSON string.
            val safePrompt = prompt.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            val jsonPayload = """{"contents":[{"parts":[{"text":"$safePrompt"}]}]}"""

            // Kotlin's toByteArray encodes in UTF-8 by default, which matches the JSON body sent.
            connection.outputStream.use { os ->
                os.write(jsonPayload.toByteArray())
            }

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                val rootObj = org.json.JSONObject(responseText)
                rootObj.optJSONArray("candidates")?.let { candidates ->
                    if (candidates.length() > 0) {
                        candidates.getJSONObject(0).optJSONObject("content")?.let { content ->
                            content.optJSONArray("parts")?.let { parts ->
                                if (parts.length() > 0) {
                                    val part = parts.getJSONObject(0)
                                    val text = part.optString("text")
                                    if (text.isNotBlank()) {
                                        return text
                                    }
                                }
                            }
                        }
                    }
                }
                null
            } else {
                Log.e("Radio61ViewModel", "Gemini HTTP error response code: ${connection.responseCode}")
                null
            }
        } catch (e: Exception) {
            Log.e("Radio61ViewModel", "Gemini request failed for model $model", e)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Used by playTrack and by the metadata swap. For og, the artwork URI is the bundled
     * drawable's resource path. Bytes come from the Track when present, else from the bundled
     * resource for og, else nothing, so a remote address without bytes supplies only a URI. The
     * media id and album title are the same for every track, so each swap replaces the same live
     * item.
     */
    private fun createMediaItem(track: Track): MediaItem {
        val streamUri = Uri.parse(track.streamUrl)
        val artUri = Uri.parse(
            if (track.albumArtUrl == "og") {
                "android.resource://${getApplication<Application>().packageName}/drawable/og"
            } else {
                track.albumArtUrl
            }
        )
        val artworkBytes = if (track.artworkData != null) {
            track.artworkData
        } else if (track.albumArtUrl == "og") {
            fetchImageBytes("og")
        } else {
            null
        }

        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artist)
            .setAlbumTitle("Mixer FM")
            .setArtworkUri(artUri)
        if (artworkBytes != null) {
            metadataBuilder.setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }

        return MediaItem.Builder()
            .setMediaId("radio_61_live")
            .setUri(streamUri)
            .setMediaMetadata(metadataBuilder.build())
            .build()
    }

    /**
     * Cancels any pending setup and launches a new one on Main. The order is: set CONNECTING, make
     * sure the player exists, start PlaybackService, replace the listener, then set the media
     * item, prepare and play. With no player from PlaybackManager the state stays CONNECTING and
     * nothing plays, and any thrown error sets ERROR.
     */
    private fun playTrack(track: Track) {
        playbackJob?.cancel()
        playbackJob = viewModelScope.launch(Dispatchers.Main) {
            try {
                _playbackState.value = PlaybackState.CONNECTING

                // Ensure ExoPlayer exists
                PlaybackManager.init(getApplication())
                val player = PlaybackManager.exoPlayer

                // Start background notification service
                val context = getApplication<Application>()
                context.startService(Intent(context, PlaybackService::class.java))

                if (player != null) {
                    _audioSessionId.value = player.audioSessionId

                    // Remove old listener to prevent listener memory leaks
                    playerListener?.let {
                        // Without this removal, each playTrack call would stack another listener
                        // on the shared player, and every metadata event would start one
                        // processNewMetadata per listener.
                        player.removeListener(it)
                    }

                    playerListener = object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            when (state) {
                                Player.STATE_READY -> _playbackState.value = PlaybackState.PLAYING
                                Player.STATE_BUFFERING -> _playbackState.value = PlaybackState.CONNECTING
                                Player.STATE_ENDED -> _playbackState.value = PlaybackState.PAUSED
                                // STATE_IDLE leaves the flow as it is, so a PAUSED or ERROR value
                                // set elsewhere is kept.
                                Player.STATE_IDLE -> { }
                            }
                        }

                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("Radio61ViewModel", "ExoPlayer error: ${error.message}", error)
                            _playbackState.value = PlaybackState.ERROR
                        }

                        // Builds "artist - title" only when the title does not already contain the
                        // artist, so processNewMetadata can split it back. Artist A with title B
                        // gives "A - B", and a title of "A - B" is passed on unchanged.
                        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                            val streamTitle = mediaMetadata.title?.toString()
                            val streamArtist = mediaMetadata.artist?.toString()
                            Log.d("Radio61ViewModel", "ExoPlayer onMediaMetadataChanged: title=$streamTitle, artist=$streamArtist")
                            
                            if (!streamTitle.isNullOrBlank()) {
                                val currentPlaying = if (!streamArtist.isNullOrBlank() && !streamTitle.contains(streamArtist)) {
                                    "$streamArtist - $streamTitle"
                                } else {
                                    streamTitle
                                }
                                
                                // Do not propagate station default fields as song names
                                if (streamTitle != "Live Stream" && streamTitle != "Radio 61" && streamTitle != "MixerFM") {
                                    // Any accepted title, even a repeat, updates this timestamp,
                                    // which turns off the status poll for the life of this model.
                                    lastStreamMetadataTime = System.currentTimeMillis()
                                    viewModelScope.launch(Dispatchers.IO) {
                                        metadataMutex.withLock { processNewMetadata(currentPlaying) }
                                    }
                                }
                            }
                        }

                        // For each entry whose class name contains IcyInfo, reads a declared field
                        // named title by reflection. A missing field or an access failure throws,
                        // and the error is caught and logged for that entry. Any non-blank title
                        // marks stream metadata as seen and is processed under the lock.
                        override fun onMetadata(metadata: Metadata) {
                            Log.d("Radio61ViewModel", "ExoPlayer onMetadata: size=${metadata.length()}")
                            for (i in 0 until metadata.length()) {
                                val entry = metadata.get(i)
                                if (entry.javaClass.name.contains("IcyInfo")) {
                                    try {
                                        val field = entry.javaClass.getDeclaredField("title")
                                        field.isAccessible = true
                                        val streamTitle = field.get(entry) as? String
                                        Log.d("Radio61ViewModel", "ExoPlayer ICY stream title: $streamTitle")
                                        if (streamTitle != null && streamTitle.isNotBlank()) {
                                            lastStreamMetadataTime = System.currentTimeMillis()
                                            viewModelScope.launch(Dispatchers.IO) {
                                                metadataMutex.withLock { processNewMetadata(streamTitle) }
                                            }
                                        }
                                    } catch (e: Exception) {
                                        Log.e("Radio61ViewModel", "Failed to parse IcyInfo via reflection", e)
                                    }
                                }
                            }
                        }
                    }

                    // Attach new player listener
                    player.addListener(playerListener!!)

                    // Set MediaItem
                    val mediaItem = createMediaItem(track)

                    // The listener is added before setMediaItem, so state and metadata events for
                    // this item reach the new listener.
                    player.setMediaItem(mediaItem)
                    player.prepare()
                    player.play()
                }
            } catch (e: Exception) {
                Log.e("Radio61ViewModel", "Playback initialization failed", e)
                _playbackState.value = PlaybackState.ERROR
            }
        }
    }

    /**
     * Cancelling here stops a setup launch that has not yet run from starting playback after the
     * pause. The player is then paused directly, and PAUSED is set even when no player exists.
     */
    private fun pause() {
        playbackJob?.cancel()
        try {
            val player = PlaybackManager.exoPlayer
            if (player != null) {
                player.pause()
            }
            _playbackState.value = PlaybackState.PAUSED
        } catch (e: Exception) {
            Log.e("Radio61ViewModel", "Pause failed", e)
        }
    }

    /**
     * The history flow updates from the repository, not from this call; a failed clear is only
     * logged.
     */
    fun clearHistory() {
        viewModelScope.launch {
            try {
                repository.clear()
            } catch (e: Exception) {
                Log.e("Radio61ViewModel", "History clear failed", e)
            }
        }
    }

    /**
     * The metadata loop and the lookups belong to viewModelScope and end with it. The playback
     * job is cancelled explicitly, and the listener leaves the player, which outlives this model.
     */
    override fun onCleared() {
        super.onCleared()
        playbackJob?.cancel()
        playerListener?.let { PlaybackManager.exoPlayer?.removeListener(it) }
    }
}
