/*
 * Carries an optional completion percent and status for a task; either one defaults to null when
 * left out.
 */
package uz.viloyat.muammolar.inspector.network

data class TaskUpdateRequest(
    val completionPercent: Int? = null,
    val status: String? = null,
)
