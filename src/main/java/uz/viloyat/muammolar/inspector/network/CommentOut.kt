package uz.viloyat.muammolar.inspector.network

/** One comment on an object, newest last. */
data class CommentOut(
    val id: Int,
    val objectId: String,
    val authorName: String,
    val text: String,
    val createdAt: String
)

/** Body of a new comment. */
data class CommentCreateRequest(
    val text: String
)
