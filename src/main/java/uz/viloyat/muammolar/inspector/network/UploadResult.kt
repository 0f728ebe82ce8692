/*
 * Pairs a url with a name, both required non-null strings.
 */
package uz.viloyat.muammolar.inspector.network

data class UploadResult(
    val url: String,
    val name: String
)
