/*
 * Keeps one app-wide ExoPlayer and MediaSession. init builds each one only if it is still null, so
 * repeated calls are harmless. Both use the application context. The fields stay null until init
 * runs.
 */
package com.fenbelia.fm

import android.content.Context

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession

object PlaybackManager {
    var exoPlayer: ExoPlayer? = null
    var mediaSession: MediaSession? = null

    fun init(context: Context) {
        if (exoPlayer == null) {
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()
            
            exoPlayer = ExoPlayer.Builder(context.applicationContext)
                .build().apply {
                    // Passing true lets the player request and handle audio focus for media
                    // playback itself.
                    setAudioAttributes(audioAttributes, true)
                }
        }
        
        if (mediaSession == null && exoPlayer != null) {
            mediaSession = MediaSession.Builder(context.applicationContext, exoPlayer!!)
                .build()
        }
    }
}
