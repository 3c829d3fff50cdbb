/*
 * Returns the installed package's version name from its package info.
 */
package zen.jiao.indiangirlwallpapers

import android.content.Context

object AppUtils {
    fun getAppVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }
}
