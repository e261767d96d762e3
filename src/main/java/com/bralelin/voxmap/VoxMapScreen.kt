/*
 * Draws the player screen and keeps track of what is playing, but leaves all audio work to the
 * callbacks the caller passes in. play() sets the shown name and the playlist index together, and
 * every start, stop and end of playback goes through it. The end-of-track callback is registered
 * once and either moves to the next playlist entry or clears the state. While a name is set, a
 * coroutine polls position and duration every 500 ms, and these feed the time text and the seeking
 * slider.
 */
package com.bralelin.voxmap

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Whole minutes, then seconds padded to two digits, with minutes not capped: 125000 ms gives
 * 125000/60000 = 2 and 125 % 60 = 5, so "2:05".
 */
private fun minutesSeconds(millis: Long) = "%d:%02d".format(millis / 60000, millis / 1000 % 60)

@Composable
fun VoxMapScreen(
    serverSongs: List<SongItem>,
    onPlayUrl: (String) -> Unit,
    onPlayLocal: (Uri) -> Unit,
    onPlayRadio: (String) -> Unit,
    onStopAudio: () -> Unit,
    getCurrentPosition: () -> Long,
    getDuration: () -> Long,
    seekTo: (Long) -> Unit,
    setOnEnded: (() -> Unit) -> Unit
) {
    // The end callback from the one-time effect below reads this, so it sees the current list
    // rather than the one from the first composition.
    val songs by rememberUpdatedState(serverSongs)
    // What plays, and its playlist index (-1 for a local file or a stream).
    var playing by remember { mutableStateOf<String?>(null) }
    var songIndex by remember { mutableStateOf(-1) }
    var position by remember { mutableStateOf(0L) }
    var duration by remember { mutableStateOf(0L) }
    var radioUrl by remember { mutableStateOf("") }

    // The default index of -1 marks a file or stream, and then the end callback stops instead of
    // advancing. A null name ends the polling loop.
    fun play(name: String?, index: Int = -1) {
        playing = name
        songIndex = index
    }

    // The index must lie within songs, or the list lookup throws.
    fun playSong(index: Int) {
        play(songs[index].title, index)
        onPlayUrl(songs[index].url)
    }

    // GetContent gives null when the user cancels, and then nothing changes. The shown name is the
    // URI's last path segment.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            play(it.lastPathSegment)
            onPlayLocal(it)
        }
    }

    LaunchedEffect(Unit) {
        // With three songs, index 1 is in 0 until 2 and plays index 2. Index 2 or -1 is not, so
        // nothing plays.
        setOnEnded { if (songIndex in 0 until songs.size - 1) playSong(songIndex + 1) else play(null) }
    }

    // Keyed on the name, so a new track restarts the loop. After the name is cleared, the loop
    // ends after at most one more delay and keeps its last values.
    LaunchedEffect(playing) {
        while (playing != null) {
            position = getCurrentPosition()
            duration = getDuration()
            delay(500)
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Image(painterResource(R.drawable.voxmap_skin), "Cassette", Modifier.fillMaxWidth())
        Text(playing?.let { "Playing: $it" } ?: "Nothing playing")
        if (playing != null) {
            Text("${minutesSeconds(position)} / ${minutesSeconds(duration)}")
            // Its range is at least 0..1 so the slider still has a span before the duration is
            // known. Setting position here moves the thumb before the next poll.
            Slider(
                value = position.toFloat(),
                onValueChange = {
                    position = it.toLong()
                    seekTo(position)
                },
                valueRange = 0f..duration.coerceAtLeast(1L).toFloat()
            )
        }
        Button({ picker.launch("audio/*") }) { Text("Open file") }
        Button({
            onStopAudio()
            play(null)
        }) { Text("Stop") }
        OutlinedTextField(radioUrl, { radioUrl = it }, label = { Text("Stream URL") })
        // The typed URL becomes the shown name, and the index stays -1.
        Button({
            play(radioUrl)
            onPlayRadio(radioUrl)
        }) { Text("Play stream") }
        serverSongs.forEachIndexed { index, song ->
            Column(Modifier.fillMaxWidth().clickable { playSong(index) }.padding(vertical = 8.dp)) {
                Text(song.title, style = MaterialTheme.typography.titleMedium)
                Text("${song.creator} · ${song.language} · ${song.genre}")
            }
        }
    }
}
