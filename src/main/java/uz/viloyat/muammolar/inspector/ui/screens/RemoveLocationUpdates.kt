/*
 * Acts as a handler that takes the failure cause and unregisters the listener for any cause,
 * including null.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import android.location.LocationManager

/** Bekor bo'lganda joylashuv tinglovchisini tozalash. */
internal class RemoveLocationUpdates(
    private val manager: LocationManager,
    private val listener: CaptureLocationListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        manager.removeUpdates(listener)
    }
}
