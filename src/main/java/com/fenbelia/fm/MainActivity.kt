/*
 * Hosts the Compose UI for the radio player. The activity draws edge to edge inside the app theme
 * and a full-size Scaffold. MixerAppScreen obtains Radio61ViewModel through viewModel() and picks
 * a two-pane or single-list layout from the available width. StationPanel and the history rows
 * read the view model's StateFlows through collectAsState, so each new value recomposes them. User
 * actions go back as method references such as togglePlayPause and updateFrequencyDial.
 * HistoryHeaderBlock calls viewModel() with the same default owner, so its Clear button acts on
 * the same view model instance that feeds the list.
 */
package com.fenbelia.fm

import android.graphics.BitmapFactory
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel

import com.fenbelia.fm.data.HistoryEntry
import com.fenbelia.fm.ui.theme.MidnightBg
import com.fenbelia.fm.ui.theme.NeonCyan
import com.fenbelia.fm.ui.theme.NeonGreen
import com.fenbelia.fm.ui.theme.NeonMagenta
import com.fenbelia.fm.ui.theme.Radio61Theme
import com.fenbelia.fm.ui.theme.SurfaceCard
import com.fenbelia.fm.ui.theme.TextPrimary
import com.fenbelia.fm.ui.theme.TextSecondary
import com.fenbelia.fm.viewmodel.PlaybackState
import com.fenbelia.fm.viewmodel.Radio61ViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge lets the content draw behind the status and navigation bars.
        // MixerAppScreen's systemBarsPadding then moves the controls back inside them.
        enableEdgeToEdge()

        setContent {
            Radio61Theme {
                // The insets are zeroed so the Scaffold padding does not stack with the
                // systemBarsPadding applied inside MixerAppScreen.
                Scaffold(modifier = Modifier.fillMaxSize(), contentWindowInsets = WindowInsets(0, 0, 0, 0)) { scaffoldPadding ->
                    MixerAppScreen(modifier = Modifier.fillMaxSize().padding(scaffoldPadding))
                }
            }
        }
    }
}

/**
 * The whole screen. A wide window puts the tuning log in a pane of its own beside the player; a
 * compact one lists it below the player. Content is kept clear of the system bars here.
 */
@Composable
fun MixerAppScreen(modifier: Modifier = Modifier) {
    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, here the activity, so it
    // survives recomposition and configuration changes.
    val viewModel: Radio61ViewModel = viewModel()
    val history by viewModel.history.collectAsState()
    BoxWithConstraints(modifier.background(MidnightBg).systemBarsPadding()) {
        // The breakpoint is 600.dp. For example, a 411.dp-wide phone gets the single list, while
        // an 800.dp tablet gets two equal panes of about 400.dp each.
        if (maxWidth >= 600.dp) {
            Row {
                // In the wide layout the panel is not a lazy item, so its own Column scrolls
                // independently of the log pane.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { StationPanel(viewModel) }
                LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                    item(content = ComposableSingletonsMainActivityKt.wideHistoryHeader)
                    historyItems(history, ComposableSingletonsMainActivityKt.wideEmptyHistory)
                }
            }
        } else {
            LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                // In the compact layout the whole panel is one lazy item, so it scrolls away
                // together with the log below it.
                item { StationPanel(viewModel) }
                item(content = ComposableSingletonsMainActivityKt.compactHistoryHeader)
                historyItems(history, ComposableSingletonsMainActivityKt.compactEmptyHistory)
            }
        }
    }
}

/**
 * Adds one item, the supplied empty-state lambda, when history is empty, and otherwise one row per
 * entry. Row keys come from entry.id, and LazyColumn rejects duplicate keys, so ids must be unique
 * within the list. The keys keep each row's state attached to its entry when entries are added or
 * removed.
 */
private fun LazyListScope.historyItems(history: List<HistoryEntry>, empty: @Composable LazyItemScope.() -> Unit) {
    if (history.isEmpty()) {
        item(content = empty)
    } else {
        items(history, key = { it.id }) { entry ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(entry.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(entry.artist, color = TextSecondary, fontSize = 12.sp)
                }
                // entry.timestamp is read as epoch milliseconds and shown as a 24-hour time in the
                // device's default time zone, for example 13:05. A new formatter is built for each
                // row every time it composes.
                Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(entry.timestamp)), color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Shows the station picker, the frequency dial, the current track with its cover, play controls,
 * three mixer sliders, track notes and a lyrics dialog. All values come from the view model's
 * StateFlows, and every control writes back through a view model method.
 */
@Composable
private fun StationPanel(viewModel: Radio61ViewModel) {
    val track by viewModel.currentTrack.collectAsState()
    val state by viewModel.playbackState.collectAsState()
    val dial by viewModel.frequencyDial.collectAsState()
    val artwork = track.artworkData
    // Keyed on the artwork array, so the bitmap is decoded again only when a different array
    // arrives. Both null artwork and bytes that BitmapFactory cannot decode give a null cover,
    // which falls back to the og drawable.
    val cover = remember(artwork) { artwork?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap() }
    // This is plain remember, not rememberSaveable, so an open lyrics dialog closes when the
    // activity is recreated.
    var showLyrics by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.wm), contentDescription = "Radio 61 mark", modifier = Modifier.size(40.dp))
            Spacer(Modifier.width(12.dp))
            // Each entry in tracks becomes a clickable column labelled with its artist and genre,
            // and a tap passes that entry to selectTrack.
            viewModel.tracks.forEach { station ->
                Column(Modifier.clickable { viewModel.selectTrack(station) }) {
                    Text(station.artist, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(station.genre, color = TextSecondary, fontSize = 12.sp)
                }
            }
        }
        // Formats with the default locale to one decimal, for example 87.5 becomes "87.5 FM".
        // Locales that use a decimal comma show "87,5 FM" instead.
        Text("%.1f FM".format(dial), color = NeonCyan, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // The slider is continuous over the FM band from 87.5 to 108, and every drag step calls
        // updateFrequencyDial.
        Slider(value = dial, onValueChange = viewModel::updateFrequencyDial, valueRange = 87.5f..108f)

        Row(verticalAlignment = Alignment.CenterVertically) {
            val coverModifier = Modifier.size(96.dp)
            if (cover != null) {
                Image(cover, contentDescription = "Cover art", modifier = coverModifier)
            } else {
                Image(painterResource(R.drawable.og), contentDescription = "Cover art", modifier = coverModifier)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                Text(track.title, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(track.artist, color = TextSecondary, fontSize = 14.sp)
                Text(track.summary, color = TextSecondary, fontSize = 12.sp)
            }
        }
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only PLAYING shows Pause on a magenta button. Every other state shows Play on green.
            val playing = state == PlaybackState.PLAYING
            Button(
                onClick = viewModel::togglePlayPause,
                colors = ButtonDefaults.buttonColors(containerColor = if (playing) NeonMagenta else NeonGreen, contentColor = SurfaceCard),
            ) { Text(if (playing) "Pause" else "Play", fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(12.dp))
            // The raw enum constant name is shown as the status text.
            Text(state.name, color = TextSecondary, fontSize = 12.sp)
        }

        MixerSlider("Bass boost", viewModel.bassBoost.collectAsState().value, viewModel::setBassBoost)
        MixerSlider("Resonance", viewModel.resonanceRatio.collectAsState().value, viewModel::setResonanceRatio)
        MixerSlider("Noise", viewModel.noiseLevel.collectAsState().value, viewModel::setNoiseLevel)

        Text("Track notes", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        val wiki by viewModel.currentTrackWiki.collectAsState()
        // The placeholder shows while loading. Otherwise a null wiki shows as an empty line.
        Text(if (viewModel.isWikiLoading.collectAsState().value) "Loading track notes…" else wiki.orEmpty(), color = TextSecondary, fontSize = 12.sp)
        TextButton(onClick = { showLyrics = true }) { Text("Lyrics", color = NeonCyan) }
    }

    // The dialog and its two lyric flows are only composed, and so only collected, while
    // showLyrics is true.
    if (showLyrics) {
        val lyrics by viewModel.currentTrackLyrics.collectAsState()
        val loading by viewModel.isLyricsLoading.collectAsState()
        Dialog(onDismissRequest = { showLyrics = false }) {
            Card(colors = CardDefaults.cardColors(containerColor = SurfaceCard)) {
                Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Lyrics", color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        IconButton(onClick = { showLyrics = false }, content = ComposableSingletonsMainActivityKt.closeIcon)
                    }
                    // Loading is checked first, so old lyrics are hidden while new ones load. Null
                    // or blank lyrics show a fixed message.
                    Text(
                        when {
                            loading -> "Loading lyrics…"
                            lyrics.isNullOrBlank() -> "No lyrics found for this track."
                            else -> lyrics.orEmpty()
                        },
                        color = TextSecondary, fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/**
 * Emits the label and slider straight into the caller's Column with no wrapper. With no valueRange
 * given, the Slider uses its default range of 0 to 1.
 */
@Composable
private fun MixerSlider(label: String, value: Float, onChange: (Float) -> Unit) {
    Text(label, color = TextPrimary, fontSize = 12.sp)
    Slider(value = value, onValueChange = onChange)
}

/**
 * The tuning log's title with its clear action.
 */
@Composable
fun HistoryHeaderBlock(topPadding: Dp = 16.dp) {
    // Reaches the same view model as MixerAppScreen, so clearHistory empties the list this header
    // sits in.
    val viewModel: Radio61ViewModel = viewModel()
    Row(Modifier.fillMaxWidth().padding(top = topPadding), verticalAlignment = Alignment.CenterVertically) {
        Text("Tuning logs", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = viewModel::clearHistory) { Text("Clear", color = NeonMagenta) }
    }
}

/**
 * A full-width card around emptyHistoryContent. verticalPadding defaults to 8.dp, and the wide
 * pane passes 0.dp.
 */
@Composable
fun EmptyStateHistory(verticalPadding: Dp = 8.dp) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = verticalPadding),
        colors = CardDefaults.cardColors(containerColor = SurfaceCard),
        content = ComposableSingletonsMainActivityKt.emptyHistoryContent,
    )
}
