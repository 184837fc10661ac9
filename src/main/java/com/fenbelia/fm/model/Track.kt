/*
 * Immutable record for one playable stream, where frequency, summary and embedded artwork bytes
 * are optional and default to empty or null.
 */
package com.fenbelia.fm.model

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val genre: String,
    val duration: String,
    val streamUrl: String,
    val albumArtUrl: String,
    val frequency: String = "", // e.g. "101.1 FM"
    val summary: String = "",
    val artworkData: ByteArray? = null
)
