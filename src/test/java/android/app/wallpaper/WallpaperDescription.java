// Host workaround, not app code: Robolectric 4.18.1's ShadowWallpaperManager declares members of
// this SDK 36 type, which the SDK 35 jar lacks; this empty class lets the shadow load.
package android.app.wallpaper;

/**
 * Must stay in this package so the shadow can resolve it.
 */
public class WallpaperDescription {
}
