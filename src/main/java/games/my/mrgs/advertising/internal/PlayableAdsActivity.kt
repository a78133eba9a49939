/*
 * Shows the playable ad fragment under a fixed tag. start puts the caller's Bundle into an intent,
 * and onCreate passes those extras to the fragment as its arguments.
 */
package games.my.mrgs.advertising.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

class PlayableAdsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the orientation of the activity below it in the stack.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND

        // After recreation the framework restores the tagged fragment, so showing a new one would
        // create a duplicate.
        if (savedInstanceState != null && fragmentManager.findFragmentByTag("PlayableAdsController") != null) return

        val fragment = PlayableAdsFragment.newFragmentInstance()
        val extras = intent.extras
        if (extras != null && fragment != null) {
            fragment.arguments = extras
        }
        fragment?.show(fragmentManager, "PlayableAdsController")
    }

    companion object {
        @JvmStatic
        fun start(context: Context, arguments: Bundle) {
            val intent = Intent(context, PlayableAdsActivity::class.java).apply {
                // Needed when context is not an Activity, such as an application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtras(arguments)
            }
            context.startActivity(intent)
        }
    }
}
