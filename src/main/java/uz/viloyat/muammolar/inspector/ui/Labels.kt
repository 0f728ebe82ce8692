/*
 * Turns raw code strings for object type, status and document type into Uzbek display labels, and
 * picks a status color. Each label lookup falls back to the raw code, so an unmapped value is
 * shown as-is rather than blank.
 */
package uz.viloyat.muammolar.inspector.ui

import androidx.compose.ui.graphics.Color
import uz.viloyat.muammolar.inspector.ui.theme.StatusAmber
import uz.viloyat.muammolar.inspector.ui.theme.StatusBlue
import uz.viloyat.muammolar.inspector.ui.theme.StatusGreen
import uz.viloyat.muammolar.inspector.ui.theme.StatusRed

/** Ob'ekt turi -> o'zbekcha nom. */
val OBJECT_TYPE_LABEL = mapOf(
    "illegal_construction" to "Noqonuniy qurilish",
    "abandoned_construction" to "Tashlab ketilgan qurilish",
    "ecological_hazard" to "Ekologik xavf",
    "land_dispute" to "Yer nizosi",
    "neglected_object" to "Qarovsiz ob'ekt",
    "market_demolition" to "Snosga tushgan bozor",
    "investor_abandoned" to "Investor tashlab ketgan",
    "housing_demolition" to "Snosga tushgan xonadon",
)

/** Holat -> o'zbekcha nom. */
val STATUS_LABEL = mapOf(
    "new" to "Yangi",
    "under_control" to "Nazoratda",
    "resolved" to "Hal qilingan",
)

/** Tasdiqlovchi hujjat turi -> o'zbekcha nom. */
val DOCUMENT_TYPE_LABEL = mapOf(
    "yer_ajratish" to "Yer ajratish hujjati",
    "qurilish_ruxsatnomasi" to "Qurilish ruxsatnomasi",
    "shartnoma" to "Shartnoma",
    "sud_qarori" to "Sud qarori",
    "akt" to "Akt",
    "boshqa" to "Boshqa",
)

/**
 * For example, an unknown "foo" is returned as "foo", while "land_dispute" gives "Yer nizosi".
 */
fun objectTypeLabel(type: String): String = OBJECT_TYPE_LABEL[type] ?: type

fun statusLabel(status: String): String = STATUS_LABEL[status] ?: status

fun documentTypeLabel(type: String): String = DOCUMENT_TYPE_LABEL[type] ?: type

/**
 * Holat + risk ball bo'yicha rang:
 * new -> StatusBlue, resolved -> StatusGreen, qolganlari uchun
 * riskScore >= 70 -> StatusRed, aks holda StatusAmber.
 */
fun statusColor(status: String, riskScore: Int): Color = when {
    // The checks run in order, so "new" and "resolved" ignore the risk score: ("new", 95) gives
    // StatusBlue. Any other status, unknown ones included, falls through to the risk threshold.
    status == "new" -> StatusBlue
    status == "resolved" -> StatusGreen
    // The boundary is inclusive: ("under_control", 70) gives StatusRed, while 69 gives
    // StatusAmber.
    riskScore >= 70 -> StatusRed
    else -> StatusAmber
}
