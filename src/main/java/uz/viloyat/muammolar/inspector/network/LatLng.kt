/*
 * Pairs two Double coordinates, lat then lng, into one value-compared point.
 */
package uz.viloyat.muammolar.inspector.network

data class LatLng(
    val lat: Double,
    val lng: Double
)
