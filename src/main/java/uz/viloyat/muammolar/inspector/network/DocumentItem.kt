package uz.viloyat.muammolar.inspector.network

/**
 * A supporting document attached to an object: its name, its DOCUMENT_TYPE_LABEL key and the url
 * the upload returned.
 */
data class DocumentItem(
    val name: String,
    val type: String,
    val url: String
)
