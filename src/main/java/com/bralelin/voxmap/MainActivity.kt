/*
 * Builds one ExoPlayer in onCreate, hands the Compose screen callbacks that drive it, and fetches
 * a JSON song list on a background thread. The screen's list starts with one built-in entry and is
 * replaced only when a fetch returns a nonempty list. Track end reaches the screen through
 * onSongEnded, which the screen installs via setOnEnded. The player is released in onDestroy,
 * after which the nullable reference turns every player call into a no-op.
 */
package com.bralelin.voxmap

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.net.URL
import org.json.JSONArray

class MainActivity : ComponentActivity() {

    /**
     * Set by the screen through setOnEnded and invoked by the player listener on each STATE_ENDED,
     * so the most recently installed callback is the one that runs.
     */
    private var onSongEnded: (() -> Unit)? = null
    /**
     * Null before onCreate and after onDestroy; every use goes through ?., so calls outside that
     * window do nothing and the getters return 0.
     */
    private var player: ExoPlayer? = null
    /**
     * Default source for the song list, used only when the launching intent carries no
     * "playlistUrl" extra.
     */
    private val playlistUrl = "https://songs.example/api/songs.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        player = ExoPlayer.Builder(this).build().apply {
            // Notify the screen when the current track finishes
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        onSongEnded?.invoke()
                    }
                }

                // Errors are only logged; no callback fires, so the screen is not told playback
                // failed.
                override fun onPlayerError(error: PlaybackException) {
                    error.printStackTrace()
                }
            })
        }

        setContent {
            MaterialTheme {
                // remember keeps this list across recompositions; the single built-in entry stays
                // until a fetch replaces it.
                var serverSongs by remember {
                    mutableStateOf(
                        listOf(
                            SongItem(
                                title = "VOXMAP DEMO",
                                url = "https://songs.example/uploads/mp3/voxmap-demo_20260517_053308_6463.mp3",
                                language = "English",
                                creator = "DemoArtist",
                                genre = "Demo"
                            )
                        )
                    )
                }

                // Keyed on Unit, so the fetch starts once when this composition enters, not on
                // each recomposition.
                LaunchedEffect(Unit) {
                    loadServerPlaylist { songs ->
                        if (songs.isNotEmpty()) {
                            serverSongs = songs
                        }
                    }
                }

                VoxMapScreen(
                    serverSongs = serverSongs,

                    onPlayUrl = { url ->
                        playCassette(url)
                    },

                    onPlayLocal = { uri ->
                        playLocalUri(uri)
                    },

                    onPlayRadio = { url ->
                        playRadioUrl(url)
                    },

                    onStopAudio = {
                        stopAudio()
                    },

                    getCurrentPosition = {
                        getPosition()
                    },

                    getDuration = {
                        getDuration()
                    },

                    seekTo = { position ->
                        seekTo(position)
                    },

                    setOnEnded = { callback ->
                        onSongEnded = callback
                    }
                )
            }
        }
    }

    /**
     * Network and parsing run on a new thread; onLoaded is called only on success, and any failure
     * is logged with no callback, so the caller keeps its old list.
     */
    fun loadServerPlaylist(onLoaded: (List<SongItem>) -> Unit) {
        Thread {
            try {
                // The body must be a top-level JSON array, otherwise JSONArray throws and the
                // catch below handles it.
                val json = URL(intent.getStringExtra("playlistUrl") ?: playlistUrl).readText()
                val arr = JSONArray(json)
                val loaded = mutableListOf<SongItem>()

                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)

                    // Missing fields get defaults, but entries with a blank or missing url are
                    // dropped, so an array of three where one lacks url yields two songs.
                    val title = obj.optString("title", "Untitled")
                    val url = obj.optString("url", "")
                    val language = obj.optString("language", "Unknown")
                    val creator = obj.optString("creator", "Unknown")
                    val genre = obj.optString("genre", "Unknown")

                    if (url.isNotBlank()) {
                        loaded.add(
                            SongItem(
                                title = title,
                                url = url,
                                language = language,
                                creator = creator,
                                genre = genre
                            )
                        )
                    }
                }

                // onLoaded updates Compose state, so it is posted to the main thread.
                runOnUiThread {
                    onLoaded(loaded)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Stopping and clearing first makes the new item replace the old one rather than queue after
     * it; playWhenReady starts playback once prepared.
     */
    private fun playCassette(url: String) {
        try {
            player?.apply {
                stop()
                clearMediaItems()
                setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                prepare()
                playWhenReady = true
                play()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same replace-and-start sequence as playCassette, but the Uri arrives already parsed.
     */
    private fun playLocalUri(uri: Uri) {
        try {
            player?.apply {
                stop()
                clearMediaItems()
                setMediaItem(MediaItem.fromUri(uri))
                prepare()
                playWhenReady = true
                play()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same sequence again; here the string goes straight to MediaItem.fromUri without Uri.parse.
     */
    private fun playRadioUrl(url: String) {
        try {
            player?.apply {
                stop()
                clearMediaItems()
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = true
                play()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With the items cleared there is nothing to resume; playing again needs a new item.
     */
    private fun stopAudio() {
        try {
            player?.stop()
            player?.clearMediaItems()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getPosition(): Long {
        return player?.currentPosition ?: 0L
    }

    /**
     * Media3 reports an unknown duration as a negative value before the item is ready; that and
     * zero both come back as 0.
     */
    private fun getDuration(): Long {
        val duration = player?.duration ?: 0L
        return if (duration > 0) duration else 0L
    }

    /**
     * Milliseconds, passed to the player without clamping against the duration.
     */
    private fun seekTo(position: Long) {
        player?.seekTo(position)
    }

    /**
     * After release the field is nulled so any later screen callback becomes a no-op.
     */
    override fun onDestroy() {
        player?.release()
        player = null
        super.onDestroy()
    }
}
