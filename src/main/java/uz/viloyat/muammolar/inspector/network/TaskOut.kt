/*
 * Holds one task's fields: who assigned it and to whom, a deadline string, completion percent,
 * status and an overdue flag.
 */
package uz.viloyat.muammolar.inspector.network

data class TaskOut(
    val id: Int,
    val objectId: String,
    val assignedToUserId: Int,
    val assignedToName: String,
    val assignedByUserId: Int,
    val assignedByName: String,
    val deadline: String,
    val completionPercent: Int,
    val status: String,
    val isOverdue: Boolean,
)
