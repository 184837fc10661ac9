package com.fenbelia.fm

import android.os.Looper
import com.fenbelia.fm.data.AppDatabase
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Waits until [done] holds, for at most [seconds]. With [idle], the main looper and Robolectric's
 * clock run in small steps meanwhile, as the player's timers need.
 */
fun waitUntil(seconds: Int = 30, idle: Boolean = true, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    return true
}

/** Makes the station unreachable from this JVM (a proxy on a closed port); the lookup stand-ins stay reachable. */
fun stationDown() {
    for (scheme in listOf("http", "https")) {
        System.setProperty("$scheme.proxyHost", "127.0.0.1")
        System.setProperty("$scheme.proxyPort", "1")
    }
    System.setProperty("http.nonProxyHosts", "itunes.apple.com|en.wikipedia.org|api.lyrics.ovh")
}

/** Undoes [stationDown] and drops the process-wide player, session and database that a test's app made. */
fun resetApp() {
    listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts").forEach(System::clearProperty)
    PlaybackManager.mediaSession?.release()
    PlaybackManager.exoPlayer?.release()
    PlaybackManager.mediaSession = null
    PlaybackManager.exoPlayer = null
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}
