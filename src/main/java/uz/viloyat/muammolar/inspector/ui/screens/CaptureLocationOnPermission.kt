/*
 * Does the same single location fix as captureLocation, differing only in its failure message,
 * which also suggests entering the location manually.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** Ruxsat berilgach joylashuvni aniqlash. */
internal suspend fun captureLocationOnPermission(
    context: Context,
    locating: MutableState<Boolean>,
    lat: MutableState<Double>,
    lng: MutableState<Double>,
    error: MutableState<String>
) {
    // Set before suspending, so the UI can show progress while captureLocationOnce is waiting.
    locating.value = true
    val loc = captureLocationOnce(context)
    if (loc != null) {
        lat.value = loc.latitude
        lng.value = loc.longitude
    } else {
        error.value = "Joylashuvni aniqlab bo'lmadi — GPS yoqilganini tekshiring yoki qo'lda kiriting"
    }
    // Reset whether or not a location came back.
    locating.value = false
}
