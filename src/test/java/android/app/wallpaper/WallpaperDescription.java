// Test-only stand-in for android.app.wallpaper.WallpaperDescription (API 36): Robolectric 4.18.1's
// ShadowWallpaperManager names it in its methods, and android-all 15 (sdk 35) lacks it, so without
// this class any use of WallpaperManager under the tests fails with NoClassDefFoundError.
package android.app.wallpaper;

/**
 * Has no fields or methods; it lets the class name load and models none of the real type's
 * behaviour.
 */
public final class WallpaperDescription {
}
