/*
 * Checks the unlock screen under Robolectric against the billing and database stubs: the price
 * shown, closing, ending the connection, and each outcome of the purchase flow. Every case opens a
 * fresh activity through setup, so stub settings made before opening take effect during startup. A
 * paid purchase is followed through consumption, the database and a loopback mailer.
 */
package zen.jiao.indiangirlwallpapers

import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import mailer.PaymentMailer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UnlockAllWallpapersActivityTest {

    @Before
    fun setUp() {
        // Stub state lives in companion objects shared by every test, so it is reset to defaults:
        // OK setup, an unpaid flow, and no stored purchases or database values.
        BillingClient.catalogue["unlock_all_wallpapers"] = "₹99.00"
        BillingClient.setupResponse = BillingResponseCode.OK
        // flowPurchase is not reset, but with this response the stub drops it, so an earlier
        // test's purchase cannot leak in.
        BillingClient.flowResponse = BillingResponseCode.USER_CANCELED
        BillingClient.purchases.clear()
        FirebaseDatabase.values.clear()
    }

    /**
     * Runs create, start and resume, so with the synchronous stub the connection and price query
     * have finished when this returns.
     */
    private fun open() = Robolectric.buildActivity(UnlockAllWallpapersActivity::class.java).setup()

    /**
     * Returns the same activity so callers can check isFinishing after the click.
     */
    private fun click(activity: UnlockAllWallpapersActivity, id: Int) = activity.apply { findViewById<Button>(id).performClick() }

    private fun cost() = open().get().findViewById<TextView>(R.id.txtCost).text.toString()

    @Test
    fun opensWithTheProductPriceInTheCostText() {
        assertEquals("Unlock all wallpapers for ₹99.00", cost())
    }

    @Test
    fun billingThatCannotConnectLeavesTheCostUnfilled() {
        BillingClient.setupResponse = BillingResponseCode.ERROR
        // With setup failing the stub leaves the client not ready, and the price text is expected
        // never to be written.
        assertEquals("", cost())
    }

    @Test
    fun closeButtonAndBackKeyFinishTheScreen() {
        assertTrue(click(open().get(), R.id.btnClose).isFinishing)
        val activity = open().get()
        // Goes through the dispatcher, as a real back press does, so any callback the activity
        // registers is used.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheScreenEndsTheBillingConnection() {
        val controller = open()
        // The client is created inside the activity, so the test reads that same instance by
        // reflection; renaming the field breaks this lookup.
        val field = UnlockAllWallpapersActivity::class.java.getDeclaredField("billingClient")
        val billingClient = field.apply { isAccessible = true }.get(controller.get()) as BillingClient
        assertTrue(billingClient.isReady)
        // Destroy must end the connection, since after an OK setup only endConnection sets isReady
        // back to false.
        controller.destroy()
        assertFalse(billingClient.isReady)
    }

    @Test
    fun unlockNowUnpaidShowsPaymentCancelled() {
        val activity = click(open().get(), R.id.btnUnlockNow)
        assertEquals(activity.getString(R.string.payment_cancelled), ShadowToast.getTextOfLatestToast())
        // An empty store shows that no unlock was recorded for the cancelled flow.
        assertTrue(FirebaseDatabase.values.isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun storeErrorShowsPaymentErrorAndPendingPurchaseGrantsNothing() {
        BillingClient.flowResponse = BillingResponseCode.ERROR
        val failed = click(open().get(), R.id.btnUnlockNow)
        assertEquals(failed.getString(R.string.payment_error), ShadowToast.getTextOfLatestToast())

        BillingClient.flowResponse = BillingResponseCode.OK
        // A pending purchase reaches the listener with an OK response, yet nothing is recorded and
        // the screen stays open, so the activity must check the purchase state and not only the
        // response code.
        BillingClient.flowPurchase = Purchase(Purchase.PurchaseState.PENDING, "pending")
        assertFalse(click(open().get(), R.id.btnUnlockNow).isFinishing)
        assertTrue(FirebaseDatabase.values.isEmpty())
    }

    @Test
    fun paidPurchaseIsConsumedRecordedAndMailed() {
        // Port 0 lets the system pick a free port, which is read back from the server address to
        // build MAILER_URL.
        val mailer = PaymentMailer.start(0)
        Constants.MAILER_URL = "http://127.0.0.1:${mailer.address.port}/"
        Constants.COUNTRY = "IN"
        Constants.CITY = "Jaipur"
        Constants.REGION = "RJ"
        Constants.ZIP = "302001"
        Constants.CONTINENT = "Asia"
        Constants.TIMEZONE = "Asia/Kolkata"
        Constants.CURRENCY = "INR"
        Constants.IP = "127.0.0.1"
        Constants.ISP = "Net"
        BillingClient.flowResponse = BillingResponseCode.OK
        BillingClient.flowPurchase = Purchase(Purchase.PurchaseState.PURCHASED, "paid")
        val activity = open().get()
        // The Android ID becomes the database key segment, giving users/a1b2, so it must be set
        // before the click.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        val clicked = Date().time

        assertTrue(click(activity, R.id.btnUnlockNow).isFinishing)
        // An empty list shows that consumeAsync ran with the purchase's token, "paid".
        assertTrue(BillingClient.purchases.isEmpty())
        assertEquals("yes", FirebaseDatabase.values["users/a1b2/payment"])
        // The stored date has minute precision in India time, so the click may precede the stored
        // time's minute start by up to a minute. For example, a click at 10:15:42 is stored as
        // 10:15 AM, giving 42000 ms, which falls inside -1000..60000.
        val format = SimpleDateFormat("dd MMM yyyy, h:mm a").apply { timeZone = TimeZone.getTimeZone("Asia/Calcutta") }
        assertTrue(clicked - format.parse(FirebaseDatabase.values["users/a1b2/paymentDate"] as String)!!.time in -1_000..60_000)

        // The post arrives on the server's own thread, so this polls every 100 ms for up to 20 s.
        while (PaymentMailer.received.isEmpty() && Date().time - clicked < 20_000) Thread.sleep(100)
        // The app's post must come at least five seconds after the click.
        assertTrue(Date().time - clicked >= 5_000)
        mailer.stop(0)
        // single() also requires exactly one post. appVersion is the version name that AppUtils
        // reads.
        assertEquals(mapOf("country" to "IN", "appVersion" to "1.0", "city" to "Jaipur", "region" to "RJ", "zip" to "302001",
                "continent" to "Asia", "timezone" to "Asia/Kolkata", "currency" to "INR", "androidID" to "a1b2",
                "handset" to Build.MODEL, "osVersion" to "Android " + Build.VERSION.RELEASE, "ip" to "127.0.0.1",
                "isp" to "Net"), PaymentMailer.received.single())
    }
}
