/*
 * Hands the first location update to a suspended coroutine, then unregisters itself so no further
 * updates arrive.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Bir martalik joylashuv tinglovchisi. */
internal class CaptureLocationListener(
    private val manager: LocationManager,
    private val cont: CancellableContinuation<Location>
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        manager.removeUpdates(this)
        // The isActive check skips resuming a continuation that is already cancelled or resumed;
        // resuming twice would throw.
        if (cont.isActive) cont.resume(location)
    }
}
