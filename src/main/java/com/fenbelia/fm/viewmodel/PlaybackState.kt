/*
 * Defines five constants for playback status; ordinal order follows declaration order.
 */
package com.fenbelia.fm.viewmodel

enum class PlaybackState { IDLE, CONNECTING, PLAYING, PAUSED, ERROR }
