/*
 * Shows a searchable list of problem objects fetched from the API, with a button to start creating
 * a new one. ObjectsListScreen keeps four remembered state holders, and a LaunchedEffect runs load
 * once to fill them. On each recomposition the loaded list is filtered by the query text. The body
 * then shows one of four states: a spinner, an error text, an empty message, or a LazyColumn of
 * ObjectCard rows. Tapping a card hands its id to onOpenObject, and the top-bar button calls
 * onCreateNew.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.network.ProblemObjectOut
import uz.viloyat.muammolar.inspector.ui.GlassCard
import uz.viloyat.muammolar.inspector.ui.glassFieldColors
import uz.viloyat.muammolar.inspector.ui.GlassFieldShape
import uz.viloyat.muammolar.inspector.ui.objectTypeLabel
import uz.viloyat.muammolar.inspector.ui.statusColor
import uz.viloyat.muammolar.inspector.ui.statusLabel
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors

/**
 * Mahallangizdagi muammoli ob'ektlar ro'yxati, ID yoki manzil bo'yicha qidiruv bilan.
 * Yuqoridagi tugma onCreateNew ni chaqiradi.
 */
@Composable
fun ObjectsListScreen(
    onOpenObject: (String) -> Unit,
    onCreateNew: () -> Unit,
) {
    // These holders live only while the screen stays in composition. If the screen leaves and
    // comes back, they start fresh and load runs again.
    val objects = remember { mutableStateOf<List<ProblemObjectOut>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }

    // The Unit key means the effect starts once per entry into composition and is not restarted by
    // state changes. Typing in the search field never triggers a new network call.
    LaunchedEffect(Unit) { load(loading, error, objects) }

    // The filter runs again on every recomposition, and the full list stays in objects. A blank
    // query, including one made only of spaces, keeps every object. Otherwise the match is a
    // case-insensitive substring of id or address, so the query "ab" matches the id "AB-12".
    val filtered = objects.value.filter { o ->
        query.value.isBlank() ||
            o.id.contains(query.value, ignoreCase = true) ||
            o.address.contains(query.value, ignoreCase = true)
    }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight makes the title column take all the width left over, which keeps
                    // the add button pinned to the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Ob'ektlar",
                            color = LocalGlassColors.current.text,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "Mahallangizdagi barcha muammoli ob'ektlar",
                            color = LocalGlassColors.current.sub,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    IconButton(onClick = onCreateNew) {
                        Icon(Icons.Filled.AddCircle, contentDescription = "Qo'shish")
                    }
                }
                // Padding on an empty Spacer acts as an 8dp vertical gap between the header row
                // and the search field.
                Spacer(Modifier.padding(top = 8.dp))
                TextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Qidirish") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = GlassFieldShape,
                    colors = glassFieldColors(),
                )
            }
        },
    ) { pad ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branch order decides which state wins. Loading is checked first, then error, then an
            // empty filter result, so the list appears only after a successful load with at least
            // one match.
            when {
                loading.value -> CircularProgressIndicator(
                    Modifier.padding(32.dp),
                )
                // The non-null assertion depends on the null check in this branch's condition.
                error.value != null -> Text(
                    error.value!!,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                // The empty check runs on the filtered list, while the message checks the
                // unfiltered one. This separates an empty server list from a query that matched
                // nothing.
                filtered.isEmpty() -> Text(
                    if (objects.value.isEmpty()) "Mahallangizda ob'ekt topilmadi" else "Qidiruvga mos ob'ekt topilmadi",
                    modifier = Modifier.padding(16.dp),
                    color = LocalGlassColors.current.text,
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 130.dp),
                ) {
                    // Each card's click passes only that object's id upward, not the whole object.
                    items(filtered) { obj ->
                        ObjectCard(obj, onClick = { onOpenObject(obj.id) })
                    }
                }
            }
        }
    }
}

/**
 * Takes the three state holders as parameters and writes results into them, so the composable
 * reacts through recomposition.
 */
private suspend fun load(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    objects: MutableState<List<ProblemObjectOut>>,
) {
    // Loading is set and the error cleared first, so the spinner branch shows for the whole
    // duration of the request.
    loading.value = true
    error.value = null
    try {
        // Objects are assigned only when the call returns. On failure the previous list stays in
        // place, hidden behind the error branch.
        objects.value = ApiClient.service.listObjects()
    } catch (e: Exception) {
        // The exception's message is appended to a fixed prefix and shown as-is in the error
        // branch.
        error.value = "Ma'lumot yuklanmadi: ${e.message}"
    } finally {
        // The finally block clears loading after both success and failure. Without it, the screen
        // would stay on the spinner after an error.
        loading.value = false
    }
}

@Composable
private fun ObjectCard(obj: ProblemObjectOut, onClick: () -> Unit) {
    // One color is derived from both status and riskScore, and it is reused for the dot and the
    // status label so they always match.
    val color = statusColor(obj.status, obj.riskScore)
    val g = LocalGlassColors.current
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An 8dp filled circle in the status color acts as the status dot.
            Box(Modifier.size(8.dp).background(color, CircleShape))
            Spacer(Modifier.padding(4.dp))
            Text(obj.id, color = g.text, style = MaterialTheme.typography.titleMedium)
            // The weighted Spacer absorbs the free width, pushing the status label to the row's
            // right end.
            Spacer(Modifier.weight(1f))
            Text(statusLabel(obj.status), color = color, style = MaterialTheme.typography.labelSmall)
        }
        Text(
            objectTypeLabel(obj.objectType),
            modifier = Modifier.padding(top = 4.dp),
            color = g.text,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            obj.address,
            color = g.sub,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.padding(top = 6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The text is built straight from riskScore, so a value of 73 reads "Risk: 73/100".
            Text("Risk: ${obj.riskScore}/100", color = g.text, style = MaterialTheme.typography.labelSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Photo, contentDescription = null, modifier = Modifier.size(14.dp))
                // The leading space in the string separates each count from its icon. The photo
                // count is the size of the photos list, while the comment count comes from a
                // separate commentsCount field.
                Text(" ${obj.photos.size}", color = g.text, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.padding(start = 8.dp))
                Icon(Icons.AutoMirrored.Filled.Comment, contentDescription = null, modifier = Modifier.size(14.dp))
                Text(" ${obj.commentsCount}", color = g.text, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
