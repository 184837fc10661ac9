/*
 * Gives the system PlaybackManager's session: onCreate sets up the manager first and then
 * registers its session, and every controller that binds gets that same session.
 */
package com.fenbelia.fm

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Hands PlaybackManager's session to the system, so controllers and the media notification see
 * what plays. The shared player belongs to PlaybackManager and outlives this service.
 */
class PlaybackService : MediaSessionService() {
    override fun onCreate() {
        super.onCreate()
        PlaybackManager.init(this)
        // With no session, nothing is registered.
        PlaybackManager.mediaSession?.let { addSession(it) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        PlaybackManager.mediaSession
}
