/*
 * Holds process-wide mutable strings, empty until assigned; the payment test sets them and expects
 * them back in the mailer's form.
 */
package zen.jiao.indiangirlwallpapers

// Filled by the rest of the app at run time; MAILER_URL is the payment mailer's address.
object Constants {
    var COUNTRY = ""
    var CITY = ""
    var REGION = ""
    var ZIP = ""
    var CONTINENT = ""
    var TIMEZONE = ""
    var CURRENCY = ""
    var IP = ""
    var ISP = ""
    var MAILER_URL = "https://mailer.example/indian-girl-wallpapers/mailers/new-payment.php"
}
