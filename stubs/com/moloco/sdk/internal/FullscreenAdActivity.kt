/*
 * Stand-in for the Moloco SDK (not served): the SDK's activity that shows a fullscreen ad: its
 * creative, a call-to-action button (a click) and a close button (hidden). A rewarded ad plays its
 * video first (for the creative's length) and rewards the user when the video completes.
 */
package com.moloco.sdk.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import kotlin.concurrent.thread

class FullscreenAdActivity : Activity() {
    private class Show(val ad: MolocoAd, val creative: AdServer.Creative, val listener: InterstitialAdShowListener)

    companion object {
        private val shows = HashMap<Int, Show>()
        private var next = 0

        @Synchronized
        internal fun start(context: Context, ad: MolocoAd, creative: AdServer.Creative, listener: InterstitialAdShowListener) {
            shows[++next] = Show(ad, creative, listener)
            context.startActivity(Intent(context, FullscreenAdActivity::class.java)
                .putExtra("show", next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val show = synchronized(Companion) { shows.remove(intent.getIntExtra("show", 0)) } ?: return finish()
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(this).apply { text = show.creative.title })
        layout.addView(TextView(this).apply { text = show.creative.text })
        layout.addView(Button(this).apply {
            text = show.creative.callToAction
            setOnClickListener { show.listener.onAdClicked(show.ad) }
        })
        layout.addView(Button(this).apply {
            text = "Close"
            setOnClickListener {
                show.listener.onAdHidden(show.ad)
                finish()
            }
        })
        setContentView(layout)
        show.listener.onAdShowSuccess(show.ad)
        val rewarded = show.listener as? RewardedInterstitialAdShowListener ?: return
        rewarded.onRewardedVideoStarted(show.ad)
        thread {
            Thread.sleep(show.creative.videoMillis)
            runOnUiThread {
                if (!isFinishing) {
                    rewarded.onRewardedVideoCompleted(show.ad)
                    rewarded.onUserRewarded(show.ad)
                }
            }
        }
    }
}
