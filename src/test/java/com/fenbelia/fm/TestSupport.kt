/*
 * Helpers shared by the Robolectric tests: a polling wait, a switch that blocks the stream through
 * the JVM's proxy properties, and a reset that tears down per-process singletons after each test.
 */
package com.fenbelia.fm

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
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
        // Checked only after done, so a condition that already holds returns true even when
        // seconds is 0.
        if (System.currentTimeMillis() > end) return false
        if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The real sleep gives background threads time whether or not the looper moves.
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
    // The JDK reads this one property for both HTTP and HTTPS.
    System.setProperty("http.nonProxyHosts", "itunes.apple.com|en.wikipedia.org|api.lyrics.ovh")
}

/**
 * Undoes [stationDown] and drops what lives once per process and so would outlive a test's
 * application: the player and its session, the database, and the view model factory that holds
 * the application.
 */
fun resetApp() {
    listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts").forEach(System::clearProperty)
    PlaybackManager.mediaSession?.release()
    PlaybackManager.exoPlayer?.release()
    PlaybackManager.mediaSession = null
    PlaybackManager.exoPlayer = null
    (takeStatic(AppDatabase::class.java, "instance") as AppDatabase?)?.close()
    takeStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
}

private fun takeStatic(owner: Class<*>, name: String): Any? =
    owner.getDeclaredField(name).apply { isAccessible = true }.run { get(null).also { set(null, null) } }
