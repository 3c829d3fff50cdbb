/*
 * Holds a wallpaper's thumbnail, image and free flag as nullable strings.
 */
package zen.jiao.indiangirlwallpapers

class Wallpaper (
        var wallpaperThumb: String? = null,
        var wallpaper: String? = null,
        var free: String? = null,
)
