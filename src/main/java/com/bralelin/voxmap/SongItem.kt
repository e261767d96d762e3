/*
 * Immutable song entry, built from each JSON object or the built-in demo.
 */
package com.bralelin.voxmap

data class SongItem(
    val title: String,
    val url: String,
    val language: String,
    val creator: String,
    val genre: String
)
