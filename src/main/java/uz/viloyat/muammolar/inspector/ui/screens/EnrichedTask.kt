package uz.viloyat.muammolar.inspector.ui.screens

import uz.viloyat.muammolar.inspector.network.ProblemObjectOut
import uz.viloyat.muammolar.inspector.network.TaskOut

/** Vazifa + uning obyekti. */
data class EnrichedTask(
    val task: TaskOut,
    val obj: ProblemObjectOut?
)
