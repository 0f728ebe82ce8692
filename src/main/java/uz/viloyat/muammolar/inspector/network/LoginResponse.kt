/*
 * Groups an access token string, its type label and a UserOut record.
 */
package uz.viloyat.muammolar.inspector.network

data class LoginResponse(
    val accessToken: String,
    val tokenType: String,
    val user: UserOut
)
