/*
 * Holds a mahalla's id and name, tied to a district through districtId.
 */
package uz.viloyat.muammolar.inspector.network

data class MahallaOut(
    val id: Int,
    val name: String,
    val districtId: Int
)
