/*
 * Plays one audio track at a time through a single MediaPlayer shared by the whole app, created
 * from a URL or from a file under the app's external files directory. A player is created only
 * when none exists, so a play call while one is paused resumes the existing track whatever URL it
 * receives. Completion or killMediaPlayer releases the player and clears the field, so the next
 * call creates a new one.
 */
package pl.renbelio.torun.torunmiasto.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

object PlayAudioManager {

    private var mediaPlayer: MediaPlayer? = null
    var isPlay:Boolean = false

    @Throws(Exception::class)
    fun playAudio(context: Context, url:String) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, Uri.parse(url))
        }
        mediaPlayer!!.setOnCompletionListener { killMediaPlayer() }
        mediaPlayer!!.start()
    }


    @Throws(Exception::class)
    fun playAudioOffline(context: Context, url:String) {

        val soundFile = File(context.getExternalFilesDir(null).toString() + File.separator + url)

        if (mediaPlayer == null) {
            try {
                mediaPlayer = MediaPlayer.create(context, Uri.parse(soundFile.absolutePath))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mediaPlayer!!.setOnCompletionListener { killMediaPlayer() }
        mediaPlayer!!.start()
    }

    fun killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.reset()
                mediaPlayer!!.release();
                mediaPlayer = null;
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }
    }



    fun pauseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer!!.pause()
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Valid only while a player exists; after completion or killMediaPlayer this throws.
     */
    val position: Int
        get() = mediaPlayer!!.currentPosition


    val trackLength: Int
        get() {
            return mediaPlayer!!.duration
        }

    fun seekTo(progress: Int) {
        mediaPlayer?.seekTo(progress)
    }
}
