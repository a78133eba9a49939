/*
 * Plays a local video file, muted, in a banner cell that also holds the image view it inherits.
 * Below Android 12 the video view is moved into root next to the image and drawn on top. From
 * Android 12 it stays in a clipped group, and the image is moved behind or in front of that group.
 * Callers set the file and then call playVideo. stopVideo, or a player error, calls hideVideo to
 * bring the image back over the video.
 */
package games.my.mrgs.showcase.internal.ui.showcase

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import games.my.mrgs.MRGSLog
import games.my.mrgs.showcase.R
import java.io.File

internal class VideoViewHolder(
    parent: ViewGroup
) : ImageViewHolder(parent, R.layout.mrgs_showcase_banner_video) {

    private val root: ViewGroup = itemView.findViewById(R.id.root)
    private val videoViewGroup: ViewGroup = itemView.findViewById(R.id.video_view_group)
    private val videoView: VideoView = itemView.findViewById(R.id.video_banner)
    private var videoFile: File? = null
    /**
     * True until playVideo starts playback and again after stopVideo. The listeners check it so
     * that a prepare or error arriving after a stop does not mute, reorder or log.
     */
    private var wasStopped = true

    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            videoViewGroup.removeAllViews()
            root.removeAllViews()
            root.addView(imageView)
            root.addView(videoView)
            videoView.setZOrderOnTop(true)
        } else {
            videoViewGroup.clipToOutline = true
        }
        // From Android 12, moving the image to index 0 puts it under the video group, which
        // hideVideo left as the first child. This shows the video only once it is ready.
        videoView.setOnPreparedListener {
            if (!wasStopped) {
                it.setVolume(0f, 0f)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    root.removeView(imageView)
                    root.addView(imageView, 0)
                }
            }
        }
        // Returning true marks the error as handled, so VideoView does not go on to its own error
        // handling. The image is restored whether or not playback was stopped.
        videoView.setOnErrorListener { _, what, extra ->
            if (!wasStopped) {
                MRGSLog.error("MRGSShowcase playing video error: what -  $what, extra - $extra")
            }
            hideVideo()
            true
        }
    }

    fun setVideoFile(videoFile: File?) {
        this.videoFile = videoFile
    }

    fun playVideo() {
        videoFile?.let { file ->
            if (file.exists() && !videoView.isPlaying) {
                wasStopped = false
                videoView.visibility = View.VISIBLE
                videoView.isFocusable = true
                videoView.setVideoPath(file.absolutePath)
                videoView.start()
            }
        }
    }

    fun stopVideo() {
        wasStopped = true
        videoView.stopPlayback()
        videoView.isFocusable = false
        hideVideo()
    }

    private fun hideVideo() {
        // The reverse of the prepare listener: the image goes back above the video group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            root.removeAllViews()
            root.addView(videoViewGroup)
            root.addView(imageView)
        } else {
            videoView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
        }
    }
}
