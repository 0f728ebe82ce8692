/*
 * Builds the inspector's home dashboard. On first composition it loads the user's tasks and the
 * object list through ApiClient into remembered state. On each recomposition it derives totals,
 * completed and overdue counts, and up to three upcoming tasks from that list. The Scaffold top
 * bar greets the user from sessionStore.user. The body shows a spinner until loading ends, then a
 * lazy list with the stats card or the error text, four quick-action tiles that pass route
 * constants to onNavigateTab, and upcoming-task rows that pass an object id to onOpenObject.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.viloyat.muammolar.inspector.ROUTE_MAP
import uz.viloyat.muammolar.inspector.ROUTE_OBJECTS
import uz.viloyat.muammolar.inspector.ROUTE_PROFILE
import uz.viloyat.muammolar.inspector.ROUTE_TASKS
import uz.viloyat.muammolar.inspector.data.SessionStore
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.network.TaskOut
import uz.viloyat.muammolar.inspector.ui.GlassCard
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors
import uz.viloyat.muammolar.inspector.ui.theme.StatusBlue
import uz.viloyat.muammolar.inspector.ui.theme.StatusGreen
import uz.viloyat.muammolar.inspector.ui.theme.StatusRed

/**
 * The screen never navigates on its own. Both callbacks are invoked only from tile and row click
 * handlers.
 */
@Composable
fun MainScreen(sessionStore: SessionStore, onOpenObject: (String) -> Unit, onNavigateTab: (String) -> Unit) {
    // Starts empty and stays empty if the request fails, so every derived count then reads 0.
    var tasks by remember { mutableStateOf<List<TaskOut>>(emptyList()) }
    // Only the size of the object list is kept, never the objects themselves.
    var objectsCount by remember { mutableStateOf<Int?>(null) }
    // Starts true so the first frame shows the spinner instead of zero stats before the effect has
    // run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val g = LocalGlassColors.current

    // When user is null, the top bar falls back to the fixed "Inspektor" greeting and the
    // "Inspektor paneli" subtitle.
    val user = sessionStore.user

    // Runs once when the screen enters composition. A failed task request is shown in place of the
    // stats; a failed objects request leaves the count null. The two calls run one after the
    // other, and the spinner stays up until both have finished.
    LaunchedEffect(Unit) {
        loading = true
        // On failure the message embeds the exception's message, and tasks keeps its previous
        // empty value.
        runCatching { ApiClient.service.tasksMine() }.onSuccess { tasks = it }.onFailure { error = "Ma'lumot yuklanmadi: ${it.message}" }
        runCatching { ApiClient.service.listObjects() }.onSuccess { objectsCount = it.size }
        loading = false
    }

    val total = tasks.size
    // A task counts as completed only when its status equals "tugatildi" exactly. Any other value
    // counts as not completed.
    val completed = tasks.count { it.status == "tugatildi" }
    // Overdue comes from each task's isOverdue flag, not from comparing the deadline with the
    // current time.
    val overdue = tasks.count { it.isOverdue }
    // Upcoming tasks are those neither overdue nor completed, sorted ascending by deadline, with
    // at most three kept. For example, with six such tasks only the three earliest deadlines
    // appear, and with two tasks both appear.
    val upcoming = tasks
        .filter { !it.isOverdue && it.status != "tugatildi" }
        .sortedBy { it.deadline }
        .take(3)

    Scaffold(topBar = {
        Column(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).padding(16.dp)) {
            Text("Salom, ${user?.fullName ?: "Inspektor"}!", color = g.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(user?.districtName ?: "Inspektor paneli", color = g.sub, style = MaterialTheme.typography.bodySmall)
        }
    }, containerColor = Color.Transparent) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            if (loading) {
                CircularProgressIndicator(Modifier.padding(32.dp).align(Alignment.Center))
            } else {
                LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 130.dp)) {
                    item {
                        // The error text replaces only the stats card. The quick-action section
                        // below still renders, and the upcoming section is skipped because tasks
                        // is empty.
                        if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error)
                        else GlassCard(Modifier.fillMaxWidth(), 22.dp) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                // Equal weights split the card into three columns of the same
                                // width, whatever the digit count.
                                StatColumn(Modifier.weight(1f), "Jami", total.toString(), g.text)
                                StatColumn(Modifier.weight(1f), "Bajarilgan", completed.toString(), StatusGreen)
                                // The overdue number turns red only when at least one task is
                                // overdue. At zero it uses the normal text colour.
                                StatColumn(Modifier.weight(1f), "Kechikkan", overdue.toString(), if (overdue > 0) StatusRed else g.text)
                            }
                        }
                        Spacer(Modifier.height(28.dp))
                    }
                    item {
                        Text("Tezkor harakatlar", color = g.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 12.dp))
                        // IntrinsicSize.Max combined with fillMaxHeight on each tile makes both
                        // tiles as tall as the taller one, for example when only one of them has a
                        // caption line.
                        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            // A null count, meaning the request failed or is still pending, hides
                            // the caption. A zero count still shows "0 ta".
                            QuickActionTile(Modifier.weight(1f).fillMaxHeight(), Icons.Filled.LocationCity, "Ob'ektlar", StatusBlue, objectsCount?.let { "$it ta" }) { onNavigateTab(ROUTE_OBJECTS) }
                            QuickActionTile(Modifier.weight(1f).fillMaxHeight(), Icons.Filled.Map, "Xarita", StatusGreen, null) { onNavigateTab(ROUTE_MAP) }
                        }
                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            // Unlike the objects tile, this caption is hidden at zero tasks, so a
                            // failed load and an empty list look the same here.
                            QuickActionTile(Modifier.weight(1f).fillMaxHeight(), Icons.AutoMirrored.Filled.Assignment, "Topshiriqlar", StatusRed, if (total > 0) "$total ta" else null) { onNavigateTab(ROUTE_TASKS) }
                            QuickActionTile(Modifier.weight(1f).fillMaxHeight(), Icons.Filled.Person, "Profil", MaterialTheme.colorScheme.secondary, null) { onNavigateTab(ROUTE_PROFILE) }
                        }
                        Spacer(Modifier.height(28.dp))
                    }
                    // The heading and the rows are emitted only when at least one upcoming task
                    // exists, so no empty heading is shown.
                    if (upcoming.isNotEmpty()) {
                        item { Text("Yaqin muddatli topshiriqlar", color = g.text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 12.dp)) }
                        // Items are addressed by index with no key, so rows are matched to list
                        // positions rather than to task identity.
                        items(upcoming.size) { i ->
                            val task = upcoming[i]
                            // Tapping a task opens its object through the task's objectId, not the
                            // task itself.
                            MiniTaskRow(task) { onOpenObject(task.objectId) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stacks a large coloured number above a small label in the sub colour. The caller's weight
 * modifier decides the width.
 */
@Composable
private fun StatColumn(modifier: Modifier = Modifier, label: String, value: String, valueColor: Color) {
    val g = LocalGlassColors.current
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = valueColor, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text(label, color = g.sub, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws a clickable glass card with a tinted icon badge, a label and an optional caption line.
 */
@Composable
private fun QuickActionTile(modifier: Modifier = Modifier, icon: ImageVector, label: String, tint: Color, caption: String?, onClick: () -> Unit) {
    val g = LocalGlassColors.current
    GlassCard(modifier, 18.dp, onClick = onClick) {
        // The badge background is the tile's tint at 16% alpha, so the 44 dp square reads as a
        // soft version of the icon colour.
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(tint.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
            // The content description is null, so accessibility relies on the label text below
            // rather than on the icon.
            Icon(icon, null, Modifier.size(24.dp), tint)
        }
        Spacer(Modifier.height(12.dp))
        Text(label, color = g.text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        // A null caption omits the line entirely, which makes this tile shorter than a captioned
        // neighbour unless the row equalizes heights.
        if (caption != null) Text(caption, color = g.sub, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Shows one upcoming task as a tappable card with a status dot, the object id, a deadline line and
 * a completion percentage.
 */
@Composable
private fun MiniTaskRow(task: TaskOut, onClick: () -> Unit) {
    val g = LocalGlassColors.current
    // The dot and the deadline text share one rule: red when overdue, otherwise a blue dot and
    // muted text.
    val color = if (task.isOverdue) StatusRed else StatusBlue
    GlassCard(Modifier.fillMaxWidth().padding(bottom = 10.dp), 16.dp, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).background(color, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(task.objectId, color = g.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Overdue tasks get a "Kechikmoqda" prefix in red. Others show "Muddat:" in the
                // sub colour at 70% alpha, and both print the deadline as is.
                Text(if (task.isOverdue) "Kechikmoqda · ${task.deadline}" else "Muddat: ${task.deadline}", color = if (task.isOverdue) StatusRed else g.sub.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
            }
            // completionPercent is printed unchanged with a percent sign, with no clamping or
            // rounding here.
            Text("${task.completionPercent}%", color = g.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
