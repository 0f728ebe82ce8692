/*
 * Renders an inspector's profile screen from the user held in SessionStore and the user's own
 * tasks, which are fetched once through ApiClient. The task list lives in remembered state and
 * starts empty, so the four stats show zeros until the request returns, and they stay at zero if
 * it fails. ProfileScreen builds the whole layout and delegates the repeated stat cells and info
 * rows to two private helpers. roleLabel turns the raw role string into the badge text. The logout
 * button clears the session before handing control back through onLoggedOut.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import uz.viloyat.muammolar.inspector.data.SessionStore
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.network.TaskOut
import uz.viloyat.muammolar.inspector.ui.GlassCard
import uz.viloyat.muammolar.inspector.ui.PillShape
import uz.viloyat.muammolar.inspector.ui.DarkModeToggle
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors
import uz.viloyat.muammolar.inspector.ui.theme.StatusGreen
import uz.viloyat.muammolar.inspector.ui.theme.StatusRed

/** Inspektor profil: shaxsiy miqdoriy ko'rsatkichlar + ma'lumot + chiqish. */
@Composable
fun ProfileScreen(
    sessionStore: SessionStore,
    isDark: Boolean,
    onToggleDark: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val gc = LocalGlassColors.current
    // Read on every recomposition and may be null, so each field shown below has its own fallback.
    val user = sessionStore.user
    // Starts empty so the first frame shows "Jami 0" and "0%" instead of waiting for the network.
    var tasks by remember { mutableStateOf<List<TaskOut>>(emptyList()) }

    // The Unit key runs the fetch once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // Any exception thrown by the call becomes null through getOrNull, and the let then skips
        // the assignment. A failed request leaves the previous list in place and shows no error.
        runCatching { ApiClient.service.tasksMine() }.getOrNull()?.let { tasks = it }
    }

    val total = tasks.size
    // Only an exact status of "tugatildi" counts as done. Any other spelling or value is left out.
    val done = tasks.count { it.status == "tugatildi" }
    val overdue = tasks.count { it.isOverdue }
    // The empty check avoids dividing by zero. For example, three tasks at 50, 70 and 90 sum to
    // 210, and 210 divided by 3 gives 60.
    val avgPercent = if (tasks.isEmpty()) 0 else tasks.sumOf { it.completionPercent } / tasks.size

    // The transparent container lets whatever is drawn behind the screen show through the glass
    // cards.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // SpaceBetween pins the title to the left and the toggle to the right. The status
                // bar inset keeps both below the system bar.
                Text("Profil", color = gc.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                DarkModeToggle(isDark, onToggleDark)
            }
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // Header card with the avatar, name, username and role badge.
            GlassCard(modifier = Modifier.fillMaxWidth(), corner = 24.dp) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Trimming first means a name like "  ali" gives "A". A null user, null
                        // name or blank name falls back to "I".
                        val initial = user?.fullName?.trim()?.firstOrNull()?.uppercase() ?: "I"
                        Text(initial, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(user?.fullName ?: "Inspektor", color = gc.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // With no user or username, this shows a bare "@".
                    Text("@${user?.username ?: ""}", color = gc.sub, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .clip(PillShape)
                            .background(gc.panelStrong)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text(
                            roleLabel(user?.role),
                            color = gc.text,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            Spacer(Modifier.height(28.dp))
            Text(
                "Mening ko'rsatkichlarim",
                color = gc.text,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Each stat gets weight 1f, so the four cells split the row width equally.
            GlassCard(modifier = Modifier.fillMaxWidth(), corner = 22.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    ProfileStat(modifier = Modifier.weight(1f), label = "Jami", value = total.toString(), valueColor = gc.text)
                    ProfileStat(modifier = Modifier.weight(1f), label = "Bajarilgan", value = done.toString(), valueColor = StatusGreen)
                    // Turns red only when at least one task is overdue and uses the normal text
                    // colour at zero.
                    ProfileStat(modifier = Modifier.weight(1f), label = "Kechikkan", value = overdue.toString(), valueColor = if (overdue > 0) StatusRed else gc.text)
                    ProfileStat(modifier = Modifier.weight(1f), label = "O'rtacha", value = "$avgPercent%", valueColor = gc.text)
                }
            }

            Spacer(Modifier.height(28.dp))
            Text(
                "Ma'lumot",
                color = gc.text,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            GlassCard(modifier = Modifier.fillMaxWidth(), corner = 20.dp) {
                ProfileInfoRow(Icons.Outlined.LocationCity, "Tuman", user?.districtName ?: "-")
                // Counts the user's mahalla ids and shows 0 when the user or the list is null.
                ProfileInfoRow(Icons.Outlined.Groups, "Mahallalar soni", (user?.mahallaIds?.size ?: 0).toString())
                // The version text is a fixed literal, not read from the build.
                ProfileInfoRow(Icons.Outlined.Info, "Ilova versiyasi", "1.0")
            }

            Spacer(Modifier.height(20.dp))
            // The session is cleared first, so whatever onLoggedOut shows next runs against an
            // already emptied store.
            Button(
                onClick = {
                    sessionStore.clear()
                    onLoggedOut()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = PillShape,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                Text("Chiqish")
            }

            // Extra empty space under the button lets it scroll well clear of the bottom edge.
            Spacer(Modifier.height(130.dp))
        }
    }
}

/**
 * Draws one stat cell with a large coloured value over a small grey label. Wrapping is off and
 * maxLines is 1, so a long label stays on one line instead of making this cell taller than its
 * neighbours.
 */
@Composable
private fun ProfileStat(modifier: Modifier = Modifier, label: String, value: String, valueColor: Color) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = valueColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            label,
            color = LocalGlassColors.current.sub,
            style = MaterialTheme.typography.labelSmall,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/**
 * Draws one info line with a decorative icon, a grey label and a bold value. The label takes
 * weight 1f, which pushes the value to the right edge. The icon has no content description, so
 * screen readers skip it.
 */
@Composable
private fun ProfileInfoRow(icon: ImageVector, label: String, value: String) {
    val gc = LocalGlassColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = gc.sub, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = gc.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The two known roles map to fixed labels. Any other non-null role is shown with its first
 * character uppercased, so "rais" becomes "Rais". A null role gives "Foydalanuvchi".
 */
private fun roleLabel(role: String?): String = when (role) {
    "inspektor" -> "Inspektor"
    "admin" -> "Administrator"
    else -> role?.replaceFirstChar { it.uppercase() } ?: "Foydalanuvchi"
}
