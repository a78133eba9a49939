package games.my.mrgs.internal.utils

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

/** The scrim drawn behind light system bar icons on a dark bar. */
@JvmField
val DefaultDarkScrim: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

/** How a system bar is drawn over edge-to-edge content: its colour. */
class SystemBarStyle private constructor(val scrim: Int) {
    companion object {
        /** A dark bar (light icons) of the scrim colour. */
        @JvmStatic
        fun dark(scrim: Int) = SystemBarStyle(scrim)
    }
}

/** Lays the activity's content out under the system bars, which take the styles' colours. */
@Suppress("DEPRECATION")
fun Activity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.dark(DefaultDarkScrim),
) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
}
