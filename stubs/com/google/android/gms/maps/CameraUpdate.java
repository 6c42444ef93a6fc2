/* Stand-in for Google Play services' maps CameraUpdate (not served by any registry): a camera move, which
 * GoogleMap has nothing to apply to. */
package com.google.android.gms.maps;

public final class CameraUpdate {
}
