/*
 * Inflates the unlock screen's layout and looks up its close button, unlock button and cost text
 * once, when the binding is built. The private constructor leaves inflate as the only entry point,
 * and the layout is inflated with no parent.
 */
package zen.jiao.indiangirlwallpapers.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import zen.jiao.indiangirlwallpapers.R

// What view binding would generate for activity_unlock_all_wallpapers.xml; no build tool generates it here.
class ActivityUnlockAllWallpapersBinding private constructor(val root: View) {
    /**
     * A layout lacking one of these ids fails here, at construction, because the lookups are
     * assigned to non-null properties.
     */
    val btnClose: Button = root.findViewById(R.id.btnClose)
    val btnUnlockNow: Button = root.findViewById(R.id.btnUnlockNow)
    val txtCost: TextView = root.findViewById(R.id.txtCost)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityUnlockAllWallpapersBinding(inflater.inflate(R.layout.activity_unlock_all_wallpapers, null))
    }
}
