/*
 * Runs one location fix and writes the coordinates into Compose state, or sets an error message on
 * a null result, with a busy flag raised around the wait.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** Joylashuvni bir marta aniqlab, natijani holatga yozadi. */
internal suspend fun captureLocation(
    context: Context,
    locating: MutableState<Boolean>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    error: MutableState<String>
) {
    locating.value = true
    val loc = captureLocationOnce(context)
    if (loc != null) {
        lat.value = loc.latitude
        lng.value = loc.longitude
    } else {
        error.value = "Joylashuvni aniqlab bo'lmadi — GPS yoqilganini tekshiring"
    }
    // Cleared on both the success and error branches, so the busy indicator ends once either
    // outcome is written.
    locating.value = false
}
