/*
 * Sells one in-app product that unlocks all wallpapers, using the Play Billing client. onCreate
 * connects the client. Once setup reports OK, it queries existing purchases and loads the product
 * details, which fill the price text and are later handed to the purchase flow when the unlock
 * button is tapped. Purchase results arrive in purchasesUpdatedListener, which passes each item to
 * handlePurchase. handlePurchase consumes the purchase, marks this device's Firebase user record
 * as paid and closes the screen, and five seconds later posts device and location fields to a
 * mailer endpoint. The billing connection is ended in onDestroy.
 */
package zen.jiao.indiangirlwallpapers

import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.common.collect.ImmutableList
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import zen.jiao.indiangirlwallpapers.databinding.ActivityUnlockAllWallpapersBinding
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class UnlockAllWallpapersActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "UnlockAllWallpapers"
    }

    private lateinit var binding: ActivityUnlockAllWallpapersBinding

    private lateinit var billingClient: BillingClient
    /**
     * Assigned only when the product query returns the matching product id; it is read by the
     * price display and by launchPurchaseFlow.
     */
    private lateinit var productDetails: ProductDetails

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is registered with this activity as its lifecycle owner, so back presses go
        // through backPress and simply finish the screen.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        binding = ActivityUnlockAllWallpapersBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The listener is fixed at build time, so every outcome of launchBillingFlow is delivered
        // to purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

        // Setup is asynchronous, so both queries run only from this callback after an OK response.
        // On any other code nothing is queried and the price text stays unset.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Billing response OK")
                    queryPurchases()
                    queryAvailableProducts()
                } else {
                    Log.e(TAG, billingResult.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "Billing connection disconnected")
            }
        })

        binding.btnClose.setOnClickListener {
            backPress()
        }

        binding.btnUnlockNow.setOnClickListener {
            launchPurchaseFlow()
        }
    }

    /**
     * Asks for the owned in-app purchases. The returned list is ignored, so only a failing
     * response code has any effect, and that effect is a log entry.
     */
    fun queryPurchases() {
        if (!billingClient.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }

        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        ) { billingResult, _ ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, billingResult.debugMessage)
            }
        }
    }

    /**
     * Property initializers run during construction, so this is already set when onCreate builds
     * the client. OK with a list sends every purchase to handlePurchase, and a user cancel shows
     * the cancel toast. Any other code, including OK with a null list, shows the error toast and
     * logs the code.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Handle the purchase
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // User cancelled the purchase
            Toast.makeText(this@UnlockAllWallpapersActivity, R.string.payment_cancelled, Toast.LENGTH_LONG).show()
        } else {
            // Handle any other error cases or billing issues
            Toast.makeText(this@UnlockAllWallpapersActivity, R.string.payment_error, Toast.LENGTH_LONG).show()
            Log.i(TAG, "Billing service error " + billingResult.responseCode)
        }
    }

    /**
     * Requests details for the single INAPP product id. Views are only touched inside
     * runOnUiThread below, because the callback is not tied to the main thread.
     */
    private fun queryAvailableProducts() {
        val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("unlock_all_wallpapers")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        )
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()

        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            // Process the result
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (productDetailsList.isNotEmpty()) {
                    // Only the product whose id matches is kept; if none matches, productDetails
                    // keeps whatever it held before.
                    productDetailsList.firstOrNull { it.productId == "unlock_all_wallpapers" }?.let {
                        productDetails = it
                    }
                    runOnUiThread {
                        // The template's ??? marker is replaced by the store-formatted price. For
                        // example, a template "Unlock all for ???" with price "₹99.00" becomes
                        // "Unlock all for ₹99.00".
                        val costInRupees: String = productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                        val template: String = getString(R.string.unlock_all_wallpapers_cost)
                        val text: String = template.replace("???", costInRupees)
                        binding.txtCost.text = text
                        Log.i(TAG, "Product price $costInRupees")
                    }
                }
            }
        }
    }

    /**
     * Builds the flow from the stored productDetails. The outcome is not returned here; it arrives
     * later in purchasesUpdatedListener.
     */
    private fun launchPurchaseFlow() {
        val productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

        // Initiate the purchase flow
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending or other non-purchased states are only logged; nothing is consumed or granted
        // until the state is PURCHASED.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "Purchase not completed, state " + purchase.purchaseState)
            return
        }
        // Consume the purchase to ensure the item can be repurchased
        val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        // Consuming makes the item buyable again. The consume result is not inspected; the steps
        // below run whenever the callback fires.
        billingClient.consumeAsync(consumeParams) { _, _ ->
            val timer: Timer = Timer("timerUnlockAllWallpapers", false)
            val delay: Long = TimeUnit.SECONDS.toMillis(5)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    val country: String = Constants.COUNTRY
                    val appVersion: String = AppUtils.getAppVersionName(this@UnlockAllWallpapersActivity)
                    val city: String = Constants.CITY
                    val region: String = Constants.REGION
                    val zip: String = Constants.ZIP
                    val continent: String = Constants.CONTINENT
                    val timezone: String = Constants.TIMEZONE
                    val currency: String = Constants.CURRENCY
                    val androidID: String = getAndroidID()
                    val handset: String = getHandset()
                    val osVersion: String = "Android " + Build.VERSION.RELEASE
                    val ip: String = Constants.IP
                    val isp: String = Constants.ISP
                    shootPaymentEmail(country, appVersion, city, region, zip, continent, timezone, currency, androidID, handset, osVersion, ip, isp)
                }
            }, delay)

            // Grant access to premium features
            val userRef: DatabaseReference = Firebase.database.getReference("users").child(getAndroidID())
            // The record is keyed by this device's ANDROID_ID under users. It gets payment = yes
            // and a paymentDate from getDateTime, and both writes are issued without waiting
            // before finish closes the screen.
            userRef.child("payment").setValue("yes")
            userRef.child("paymentDate").setValue(getDateTime())
            finish()
        }
    }

    /**
     * The Settings.Secure ANDROID_ID serves as both the Firebase user key and one of the mailer
     * fields.
     */
    internal fun getAndroidID(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Avoids repeating the maker. Manufacturer "Google" with model "Google Pixel 7" returns the
     * model alone, while "samsung" with "SM-G991B" gives "samsung SM-G991B". The prefix check is
     * case-sensitive.
     */
    internal fun getHandset(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        if (model.startsWith(manufacturer)) {
            return model
        } else {
            return manufacturer + " " + model
        }
    }

    /**
     * Formats the current moment in Asia/Calcutta time as day, short month, year, then 12-hour
     * time with AM/PM. Month names and the AM/PM marker follow the device's default locale.
     */
    fun getDateTime(): String {
        val calendar: Calendar = Calendar.getInstance()
        val formatter: DateFormat = SimpleDateFormat("dd MMM yyyy, h:mm a")
        val tz: TimeZone = TimeZone.getTimeZone("Asia/Calcutta")
        calendar.timeZone = tz
        formatter.timeZone = tz
        return formatter.format(calendar.time)
    }

    /**
     * Posts the given fields as a form-encoded body to Constants.MAILER_URL, creating a new Volley
     * queue on each call. The response body is ignored, and a failure is only logged.
     */
    internal fun shootPaymentEmail(country: String, appVersion: String, city: String, region: String, zip: String, continent: String, timezone: String, currency: String, androidID: String, handset: String, osVersion: String, ip: String, isp: String) {
        val requestQueue = Volley.newRequestQueue(this)
        val listener = Response.Listener<String?> { }
        val errorListener = Response.ErrorListener {
            Log.d(TAG, "Error shooting email")
        }
        val stringRequest: StringRequest = object : StringRequest(
                Method.POST, Constants.MAILER_URL,
                listener, errorListener
        ) {
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }

            // Volley encodes this map into the POST body using the content type above, with each
            // key used as a form field name.
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String?>? {
                val params: MutableMap<String, String?> = HashMap()
                params["country"] = country
                params["appVersion"] = appVersion
                params["city"] = city
                params["region"] = region
                params["zip"] = zip
                params["continent"] = continent
                params["timezone"] = timezone
                params["currency"] = currency
                params["androidID"] = androidID
                params["handset"] = handset
                params["osVersion"] = osVersion
                params["ip"] = ip
                params["isp"] = isp
                return params
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Closes the billing connection that onCreate opened, so it does not outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingClient.endConnection()
    }

    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPress()
            }
        }

    private fun backPress() {
        finish()
    }
}
