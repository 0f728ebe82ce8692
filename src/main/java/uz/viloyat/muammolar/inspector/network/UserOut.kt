/*
 * Holds one user's identity, role and active flag, with a district that may be null; mahallaIds
 * defaults to an empty list when not given.
 */
package uz.viloyat.muammolar.inspector.network

data class UserOut(
    val id: Int,
    val username: String,
    val fullName: String,
    val role: String,
    val districtId: Int?,
    val districtName: String?,
    val mahallaIds: List<Int> = emptyList(),
    val isActive: Boolean
)
