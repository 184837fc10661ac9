/*
 * Holds the app's fixed composable lambdas as values in one object, so callers pass these same
 * instances as slot content instead of writing new lambdas at each call site. themedApp wraps
 * appScaffold in Radio61Theme. appScaffold builds a full-size Scaffold whose content is
 * screenContent, and screenContent shows MixerAppScreen inside the scaffold padding.
 * MixerAppScreen adds the wide and compact history lambdas as LazyColumn items. They differ only
 * in the padding they hand to HistoryHeaderBlock and EmptyStateHistory. closeIcon fills the lyrics
 * dialog's close button, and emptyHistoryContent is the body of EmptyStateHistory's card.
 */
package com.fenbelia.fm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenbelia.fm.ui.theme.Radio61Theme
import com.fenbelia.fm.ui.theme.TextPrimary
import com.fenbelia.fm.ui.theme.TextSecondary

object ComposableSingletonsMainActivityKt {
    internal val screenContent: @Composable (PaddingValues) -> Unit =
            { scaffoldPadding ->
                MixerAppScreen(modifier = Modifier.fillMaxSize().padding(scaffoldPadding))
            }

    /**
     * Zero content insets mean the Scaffold adds no system-bar padding of its own. MixerAppScreen
     * applies systemBarsPadding itself, so the bars are not padded twice.
     */
    internal val appScaffold: @Composable () -> Unit =
            {
                Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        contentWindowInsets = WindowInsets(0, 0, 0, 0),
                        content = ComposableSingletonsMainActivityKt.screenContent,
                )
            }

    internal val themedApp: @Composable () -> Unit =
            {
                Radio61Theme(ComposableSingletonsMainActivityKt.appScaffold)
            }

    /**
     * Used in the wide layout, where the log sits in its own pane. The header gets a 4.dp top gap
     * instead of the default 16.dp, because no player sits above it.
     */
    internal val wideHistoryHeader: @Composable LazyItemScope.() -> Unit =
            {
                HistoryHeaderBlock(4.dp)
            }

    /**
     * In the wide pane the empty card gets no vertical padding, compared with the default 8.dp in
     * the compact list.
     */
    internal val wideEmptyHistory: @Composable LazyItemScope.() -> Unit =
            {
                EmptyStateHistory(0.dp)
            }

    /**
     * Compact layout: the header follows the player in the same list, so it keeps the default
     * 16.dp top gap.
     */
    internal val compactHistoryHeader: @Composable LazyItemScope.() -> Unit =
            {
                HistoryHeaderBlock()
            }

    internal val compactEmptyHistory: @Composable LazyItemScope.() -> Unit =
            {
                EmptyStateHistory()
            }

    internal val closeIcon: @Composable () -> Unit =
            {
                Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(20.dp),
                        tint = TextSecondary,
                )
            }

    /**
     * Runs with the Card's ColumnScope as receiver. The inner Column centres the icon and both
     * texts horizontally and stacks them vertically.
     */
    internal val emptyHistoryContent: @Composable ColumnScope.() -> Unit =
            {
                Column(
                        modifier =
                                Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon is decorative, so its null contentDescription keeps it out of
                    // accessibility output. The 0.3 alpha dims it below the text.
                    Icon(
                            imageVector = Icons.Default.MusicNote,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = TextSecondary.copy(alpha = 0.3f),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                            "Tuning logs empty",
                            color = TextPrimary.copy(alpha = 0.8f),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The longer hint wraps over several lines with 15.sp line height. No maxLines
                    // is set, so the ellipsis only shows if the card's height is limited.
                    Text(
                            "Tune in and start streaming to build your live history playlist log.",
                            modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                            color = TextSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Normal,
                            lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                    )
                }
            }
}
