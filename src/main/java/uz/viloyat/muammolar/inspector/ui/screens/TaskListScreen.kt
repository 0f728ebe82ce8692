/*
 * Loads the tasks assigned to the signed-in user, fetches each object they refer to in parallel,
 * and shows the pairs as a sorted list of cards. Three remembered values (items, loading, error)
 * are written only by load() and pick which branch of the body's when is shown. load() runs once
 * when the screen enters composition and again from the refresh button. Logging out clears the
 * session store before handing control back through onLoggedOut, and tapping a card passes that
 * task's object id to onOpenObject.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import uz.viloyat.muammolar.inspector.data.SessionStore
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.ui.GlassCard
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors
import uz.viloyat.muammolar.inspector.ui.theme.StatusBlue
import uz.viloyat.muammolar.inspector.ui.theme.StatusGreen
import uz.viloyat.muammolar.inspector.ui.theme.StatusRed

@Composable
fun TaskListScreen(
    sessionStore: SessionStore,
    onOpenObject: (String) -> Unit,
    onLoggedOut: () -> Unit,
) {
    var items by remember { mutableStateOf<List<EnrichedTask>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Resets the flags, fetches the task list, then one object per distinct id. For example, tasks
    // pointing at A, A and B cost two object requests, not three. Any failed request lands in the
    // catch, which leaves items as they were but sets error.
    suspend fun load() {
        loading = true; error = null
        try {
            val tasks = ApiClient.service.tasksMine()
            val uniqueIds = tasks.map { it.objectId }.distinct()
            // Fetch every referenced object concurrently
            val objsById = coroutineScope {
                // coroutineScope returns only after every async finishes; if one getObject throws,
                // the other requests are cancelled and the exception reaches the catch below.
                // Because the ids are distinct, toMap has no duplicate keys to overwrite.
                uniqueIds.map { id -> async { id to ApiClient.service.getObject(id) } }.awaitAll()
            }.toMap()
            // Sorting on a Boolean in descending order puts overdue tasks (true) first; ties are
            // then ordered by deadline ascending. For example, (not overdue, d2), (overdue, d3),
            // (not overdue, d1) sort to (overdue, d3), (not overdue, d1), (not overdue, d2).
            items = tasks.map { EnrichedTask(it, objsById[it.objectId]) }
                .sortedWith(compareByDescending<EnrichedTask> { it.task.isOverdue }.thenBy { it.task.deadline })
        } catch (e: Exception) {
            error = "Ma'lumot yuklanmadi: ${e.message}"
        } finally {
            // Runs on success and on failure, so the spinner is always replaced by either the
            // error text or the list.
            loading = false
        }
    }

    // The Unit key makes this run once per entry into composition, not on every recomposition; the
    // refresh button needs scope.launch because click handlers cannot suspend.
    LaunchedEffect(Unit) { load() }

    Scaffold(
        topBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Mening topshiriqlarim",
                    modifier = Modifier.weight(1f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    color = LocalGlassColors.current.text,
                    maxLines = 2,
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    IconButton(onClick = { scope.launch { load() } }) {
                        Text("↻", fontSize = 22.sp)
                    }
                    // The session is cleared before the callback runs, so whatever onLoggedOut
                    // shows next finds no stored session.
                    IconButton(onClick = { sessionStore.clear(); onLoggedOut() }) {
                        Text("⎋", fontSize = 22.sp)
                    }
                }
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters: loading hides everything else, and error is checked before
            // items, so a failed refresh shows the message instead of the older list.
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp))
                error != null -> Text(
                    error!!,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(16.dp),
                )
                items.isEmpty() -> Text(
                    "Sizga tayinlangan topshiriq yo'q",
                    modifier = Modifier.padding(16.dp),
                    color = LocalGlassColors.current.text,
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(top = 12.dp, start = 12.dp, end = 12.dp, bottom = 120.dp),
                ) {
                    // The list passed here is the screen's items state; each card reports only its
                    // task's objectId upward.
                    items(items) { item ->
                        TaskCard(item) { onOpenObject(item.task.objectId) }
                    }
                }
            }
        }
    }
}

@Composable
private fun TaskCard(item: EnrichedTask, onClick: () -> Unit) {
    val task = item.task
    val obj = item.obj
    // Overdue is tested first, so a task that is overdue but has status "tugatildi" still gets the
    // red accent.
    val accent = when {
        task.isOverdue -> StatusRed
        task.status == "tugatildi" -> StatusGreen
        else -> StatusBlue
    }
    GlassCard(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(accent, CircleShape))
            Spacer(Modifier.padding(4.dp))
            Text(task.objectId, style = MaterialTheme.typography.titleMedium, color = LocalGlassColors.current.text)
        }
        // The address line appears only when the paired object is non-null.
        obj?.let {
            Text(
                it.address,
                style = MaterialTheme.typography.bodySmall,
                color = LocalGlassColors.current.sub,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Bajarilishi", style = MaterialTheme.typography.labelSmall, color = LocalGlassColors.current.text)
            Text("${task.completionPercent}%", style = MaterialTheme.typography.labelSmall, color = LocalGlassColors.current.text)
        }
        // remember keyed on task keeps the same progress lambda across recompositions until the
        // task changes. For example, completionPercent 75 gives 0.75f.
        val progress = remember(task) { { task.completionPercent / 100f } }
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(6.dp),
            color = accent,
            trackColor = LocalGlassColors.current.edge,
        )
        Spacer(Modifier.height(8.dp))
        // The overdue check drives both the prefix here and the red colour below, so the two
        // always agree.
        val deadlineText = if (task.isOverdue) "Kechikmoqda · ${task.deadline}" else "Muddat: ${task.deadline}"
        Text(
            deadlineText,
            style = MaterialTheme.typography.bodySmall,
            color = if (task.isOverdue) StatusRed else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
