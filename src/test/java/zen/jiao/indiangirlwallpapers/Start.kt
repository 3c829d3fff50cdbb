/*
 * Prices the product in the billing stub, then drives the activity through create, start and
 * resume with the package's launch intent.
 */
package zen.jiao.indiangirlwallpapers

import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start (not in the test run): launches the app under Robolectric as the launcher would and prints the screen.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The stub answers the price query at once during setup, so the catalogue must hold the
        // product before the activity is built.
        BillingClient.catalogue["unlock_all_wallpapers"] = "₹99.00"
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(UnlockAllWallpapersActivity::class.java, intent).setup().get()
        // A Button is a TextView, so one typed lookup reads all three texts.
        for (id in listOf(R.id.btnClose, R.id.txtCost, R.id.btnUnlockNow)) println(activity.findViewById<TextView>(id).text)
    }
}
