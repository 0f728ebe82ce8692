package uz.viloyat.muammolar.inspector.network

/**
 * The object's current task, as embedded in ProblemObjectOut; id is the TaskOut id that a task
 * update takes.
 */
data class ActiveTaskSummary(
    val id: Int,
    val deadline: String,
    val completionPercent: Int,
    val status: String,
    val isOverdue: Boolean = false
)
