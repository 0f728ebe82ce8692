/*
 * Builds the app's whole Compose UI. MainActivity creates one SessionStore and passes it to
 * AppRoot, which holds the dark-mode flag and wraps AppNav in the theme and the glass backdrop.
 * AppNav picks the start route from the login state, hosts every screen in one NavHost, starts or
 * stops the location service through LocationTrackingController, and shows FloatingGlassTabBar
 * only on the five primary routes. The NavHost and the tab bar share one HazeState: the NavHost is
 * the blur source and the bar draws the blurred effect. Tab taps and drags both end in switchTab.
 */
package uz.viloyat.muammolar.inspector

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.outlined.Assignment as OutlinedAssignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.LocationCity as OutlinedLocationCity
import androidx.compose.material.icons.outlined.Map as OutlinedMap
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import kotlin.math.abs
import kotlin.math.roundToInt
import uz.viloyat.muammolar.inspector.data.SessionStore
import uz.viloyat.muammolar.inspector.ui.screens.LoginScreen
import uz.viloyat.muammolar.inspector.ui.screens.MainScreen
import uz.viloyat.muammolar.inspector.ui.screens.MapScreen
import uz.viloyat.muammolar.inspector.ui.screens.ObjectDetailScreen
import uz.viloyat.muammolar.inspector.ui.screens.ObjectFormScreen
import uz.viloyat.muammolar.inspector.ui.screens.ObjectsListScreen
import uz.viloyat.muammolar.inspector.ui.screens.ProfileScreen
import uz.viloyat.muammolar.inspector.ui.screens.TaskListScreen
import uz.viloyat.muammolar.inspector.ui.theme.InspektorTheme
import uz.viloyat.muammolar.inspector.ui.theme.LiquidGlassBackdrop
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors

/**
 * Route names shared by the NavHost destinations, primaryRoutes, MainPillTabs and switchTab;
 * renaming one here changes all of them together.
 */
const val ROUTE_MAIN = "main"
const val ROUTE_TASKS = "tasks"
const val ROUTE_MAP = "map"
const val ROUTE_OBJECTS = "objects"
const val ROUTE_PROFILE = "profile"

/** Ilova kirish nuqtasi: butun UI — [AppRoot]. */
class MainActivity : ComponentActivity() {
    /**
     * Builds the SessionStore from the application context, so the store does not hold onto this
     * activity instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sessionStore = SessionStore(applicationContext)
        setContent { AppRoot(sessionStore) }
    }
}

/** Bitta pastki tab: marshrut, tanlangan/tanlanmagan ikonka va nom. */
internal data class TabDef(
    val route: String,
    val filledIcon: ImageVector,
    val outlinedIcon: ImageVector,
    val label: String,
)

/** Pastki glass tab-bar o'lchamlari. */
private val TabBarHeight = 62.dp
private val TabBarHorizontalMargin = 21.dp
private val TabBarBottomMargin = 21.dp

/**
 * The list order sets tab positions: indexForX and highlightIndex map an index to a slot in this
 * order. Reordering entries moves both the icons and the hit areas.
 */
internal val MainPillTabs =
    listOf(
        TabDef(ROUTE_MAIN, Icons.Filled.Home, Icons.Outlined.OutlinedHome, "Bosh"),
        TabDef(ROUTE_OBJECTS, Icons.Filled.LocationCity, Icons.Outlined.OutlinedLocationCity, "Ob'ektlar"),
        TabDef(
            ROUTE_TASKS,
            Icons.AutoMirrored.Filled.Assignment,
            Icons.AutoMirrored.Outlined.OutlinedAssignment,
            "Topshiriqlar",
        ),
        TabDef(ROUTE_MAP, Icons.Filled.Map, Icons.Outlined.OutlinedMap, "Xarita"),
        TabDef(ROUTE_PROFILE, Icons.Filled.Person, Icons.Outlined.OutlinedPerson, "Profil"),
    )

/**
 * Owns the dark-mode flag for the whole UI. It starts from the value stored in sessionStore, and
 * every toggle writes the new value back so it is kept for the next launch.
 */
@Composable
fun AppRoot(sessionStore: SessionStore) {
    var isDark by remember { mutableStateOf(sessionStore.darkMode) }
    // The lambda is remembered per sessionStore, yet it still sees the latest value because isDark
    // is read through the state delegate on each call. It flips the state and then saves it.
    val toggleDark =
        remember(sessionStore) {
            {
                isDark = !isDark
                sessionStore.darkMode = isDark
            }
        }

    InspektorTheme(darkTheme = isDark) {
        Box(Modifier.fillMaxSize()) {
            // The backdrop is drawn first, so it sits behind every screen, including the login
            // screen.
            LiquidGlassBackdrop()
            // Login ham, keyin ham — yagona suyuq shisha fon.
            AppNav(
                sessionStore = sessionStore,
                isDark = isDark,
                onToggleDark = toggleDark,
            )
        }
    }
}

/**
 * Holds the single NavController. It maps each route to its screen and decides when the tab bar
 * and the location service are active.
 */
@Composable
fun AppNav(
    sessionStore: SessionStore,
    isDark: Boolean,
    onToggleDark: () -> Unit,
) {
    val navController = rememberNavController()
    // Read on every recomposition, but NavHost only uses the start destination when it builds its
    // graph. Logged-in users start on main; everyone else starts on login.
    val startDest = if (sessionStore.isLoggedIn()) ROUTE_MAIN else "login"

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the back stack has an entry. In that case showTabBar is false because null is not
    // in primaryRoutes.
    val currentRoute = navBackStackEntry?.destination?.route
    // Pastki tab-bar ko'rinadigan marshrutlar.
    val primaryRoutes =
        remember {
            setOf(ROUTE_MAIN, ROUTE_TASKS, ROUTE_MAP, ROUTE_OBJECTS, ROUTE_PROFILE)
        }
    val showTabBar = currentRoute in primaryRoutes

    // Yagona Haze holati — NavHost manba, pill tab-bar esa effekt qatlami.
    val hazeState = rememberHazeState()

    // The service also stays off while the login route is on screen, even if the store still
    // reports a session.
    LocationTrackingController(
        sessionStore = sessionStore,
        loggedIn = sessionStore.isLoggedIn() && currentRoute != "login",
    )

    Box(Modifier.fillMaxSize()) {
        // Destinations with an argument, such as object_detail/{objectId}, are not in
        // primaryRoutes, so opening an object hides the tab bar.
        NavHost(
            navController = navController,
            startDestination = startDest,
            // Butun NavHost — pill tab-bar ostidagi blur uchun yagona Haze manbasi.
            modifier = Modifier.fillMaxSize().hazeSource(hazeState),
        ) {
            composable("login") {
                LoginScreen(
                    sessionStore = sessionStore,
                    onLoginSuccess = {
                        navController.navigate(ROUTE_MAIN) {
                            // Removes login from the back stack, so Back from main does not return
                            // to the login screen.
                            popUpTo("login") { inclusive = true }
                        }
                    },
                )
            }
            composable(ROUTE_MAIN) {
                MainScreen(
                    sessionStore = sessionStore,
                    onOpenObject = { id -> navController.navigate("object_detail/$id") },
                    onNavigateTab = { route -> switchTab(navController, route) },
                )
            }
            composable(ROUTE_TASKS) {
                TaskListScreen(
                    sessionStore = sessionStore,
                    onOpenObject = { id ->
                        navController.navigate("object_detail/$id")
                    },
                    onLoggedOut = {
                        navController.navigate("login") {
                            // Logout navigates to login with the popUpTo(0) inclusive option
                            // applied to the back stack.
                            popUpTo(0) { inclusive = true }
                        }
                    },
                )
            }
            composable(ROUTE_MAP) {
                MapScreen(onOpenObject = { id -> navController.navigate("object_detail/$id") })
            }
            composable(ROUTE_OBJECTS) {
                ObjectsListScreen(
                    onOpenObject = { id -> navController.navigate("object_detail/$id") },
                    onCreateNew = { navController.navigate("object_form_new") },
                )
            }
            composable(ROUTE_PROFILE) {
                ProfileScreen(
                    sessionStore = sessionStore,
                    isDark = isDark,
                    onToggleDark = onToggleDark,
                    onLoggedOut = {
                        navController.navigate("login") {
                            popUpTo(0) { inclusive = true }
                        }
                    },
                )
            }
            // If the objectId argument is missing, the destination draws nothing instead of
            // opening a detail screen without an id.
            composable("object_detail/{objectId}") { backStackEntry ->
                val objectId = backStackEntry.arguments?.getString("objectId") ?: return@composable
                ObjectDetailScreen(
                    objectId = objectId,
                    sessionStore = sessionStore,
                    onBack = { navController.popBackStack() },
                    onEdit = { id -> navController.navigate("object_form_edit/$id") },
                )
            }
            composable("object_form_new") {
                ObjectFormScreen(
                    objectId = null,
                    sessionStore = sessionStore,
                    onSaved = { newId ->
                        navController.navigate("object_detail/$newId") {
                            // Replaces the creation form with the new object's detail screen. Back
                            // from the detail then returns to whatever was under the form, not to
                            // the form itself.
                            popUpTo("object_form_new") { inclusive = true }
                        }
                    },
                    onBack = { navController.popBackStack() },
                )
            }
            composable("object_form_edit/{objectId}") { backStackEntry ->
                val objectId = backStackEntry.arguments?.getString("objectId") ?: return@composable
                // Editing reuses the same form with a non-null id. On save it only pops back, so
                // the detail screen under it is shown again.
                ObjectFormScreen(
                    objectId = objectId,
                    sessionStore = sessionStore,
                    onSaved = { _ ->
                        navController.popBackStack()
                    },
                    onBack = { navController.popBackStack() },
                )
            }
        }

        // Declared after the NavHost, so it is drawn on top of the screens, anchored to the bottom
        // centre.
        if (showTabBar) {
            FloatingGlassTabBar(
                hazeState = hazeState,
                currentRoute = currentRoute,
                onSelect = { route -> switchTab(navController, route) },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/** Pastki tab almashtirish — har bir tab holati saqlanadi va qayta tiklanadi. */
private fun switchTab(
    navController: NavHostController,
    route: String,
) {
    // Pops back to the graph's start destination and saves the state of the popped entries.
    // launchSingleTop avoids stacking a second copy of the current tab, and restoreState brings
    // back any saved stack for the target tab. Each tab keeps its own history this way.
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Keeps LocationReportingService in step with the login state and the fine-location permission. It
 * requests any missing permissions through activity-result launchers.
 */
@Composable
private fun LocationTrackingController(
    sessionStore: SessionStore,
    loggedIn: Boolean,
) {
    val context = LocalContext.current
    // Starts from the permission's current status, so an already granted permission starts the
    // service without a prompt.
    var hasLocationPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Writes the user's answer into state, which is a key of the LaunchedEffect below. A grant
    // changes the key from false to true and reruns the effect, which then starts the service. A
    // denial leaves the value false, so the effect does not run again and the prompt is not
    // repeated in a loop.
    val locationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            granted ->
            hasLocationPermission = granted
        }
    // The result is ignored: the service is started whether or not notifications are allowed.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Reruns whenever login or permission changes. The branches run in order: logged out stops the
    // service, a missing location permission asks for it, and otherwise the service is started.
    LaunchedEffect(loggedIn, hasLocationPermission) {
        val intent = Intent(context, LocationReportingService::class.java)
        when {
            !loggedIn -> context.stopService(intent)
            !hasLocationPermission ->
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            else -> {
                // The POST_NOTIFICATIONS permission exists only from API 33. Older versions skip
                // the request entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Started as a foreground service right after the notification request is
                // launched; it does not wait for that answer.
                ContextCompat.startForegroundService(context, intent)
            }
        }
    }
}

/**
 * Gorizontal surilish X'idagi tab indeksini aniqlaydi. X tashqi pill box'iga
 * nisbatan olinadi, shuning uchun barcha tab uyalariga to'g'ri mos keladi.
 */
internal fun PointerInputScope.indexForX(x: Float): Int {
    // Before layout the width is zero, which would make tabWidth zero; returning 0 avoids dividing
    // by it.
    if (size.width <= 0) return 0
    // Example: a 500 px bar with 5 tabs gives 100 px per slot. x = 250 maps to index 2, x = 520
    // gives 5 and is clamped to 4, and x = -10 truncates to 0.
    val tabWidth = size.width.toFloat() / MainPillTabs.size
    return (x / tabWidth).toInt().coerceIn(0, MainPillTabs.lastIndex)
}

/**
 * Pastki suzuvchi glass tab-bar. Tab bosish yoki surish bilan tanlanadi, tanlangan
 * tab ostida cho'ziluvchi pufakcha indikator ko'chadi; fon [hazeState] orqali xiralashadi.
 */
@Composable
private fun FloatingGlassTabBar(
    hazeState: HazeState,
    currentRoute: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // glass is a key of the remembered HazeStyle below, so the style is rebuilt only when the
    // glass colours change, for example on a theme switch.
    val glass = LocalGlassColors.current
    val pillShape = RoundedCornerShape(50)
    val density = LocalDensity.current

    // Pill tab-bar uchun blur + tint uslubi.
    val navBarStyle =
        remember(glass) {
            HazeStyle(
                backgroundColor = glass.panel,
                tints = listOf(HazeTint(glass.railGlass)),
                blurRadius = 24.dp,
            )
        }

    // Surish paytida [dragIndex] ajratiladi, aks holda joriy marshrutning tabi.
    var pillWidthPx by remember { mutableStateOf(0f) }
    // Non-null only while a finger is down. It lets the bubble follow the finger before any
    // navigation happens.
    var dragIndex by remember { mutableStateOf<Int?>(null) }
    var isPressed by remember { mutableStateOf(false) }
    // When no tab matches the route, indexOfFirst returns -1, which is raised to 0, so the first
    // tab is highlighted.
    val highlightIndex =
        dragIndex
            ?: MainPillTabs.indexOfFirst { it.route == currentRoute }.coerceAtLeast(0)
    // Stays 0 until onSizeChanged reports the bar width. While it is 0 the bubble is not drawn.
    val tabWidthPx =
        if (MainPillTabs.isNotEmpty() && pillWidthPx > 0f) pillWidthPx / MainPillTabs.size else 0f

    // Pufakcha indikatorining o'lchamlari.
    val bubbleWidth = 54.dp
    val bubbleHeight = 48.dp
    // Example: 54 dp at a density of 2 gives 108 px.
    val bubbleWidthPx = with(density) { bubbleWidth.toPx() }

    // Pufakcha tanlangan tab markazida turadigan chap chekka.
    val targetOffsetPx = highlightIndex * tabWidthPx + (tabWidthPx - bubbleWidthPx) / 2f

    // Old va orqa chekka har xil tezlikda ergashadi — o'tishda pufakcha cho'ziladi.
    val frontOffset = remember { Animatable(0f) }
    val backOffset = remember { Animatable(0f) }

    // Two effects share the same key, so both edges start together. The stiffer spring reaches the
    // target almost at once, and the softer one trails behind.
    LaunchedEffect(targetOffsetPx) {
        frontOffset.animateTo(
            targetValue = targetOffsetPx,
            animationSpec = spring(dampingRatio = 1f, stiffness = 10000f)
        )
    }

    LaunchedEffect(targetOffsetPx) {
        backOffset.animateTo(
            targetValue = targetOffsetPx,
            animationSpec = spring(dampingRatio = 1f, stiffness = 400f)
        )
    }

    // Pufakcha ikki chekka orasidagi masofaga cho'ziladi.
    val bubbleLeftPx = minOf(frontOffset.value, backOffset.value)
    val bubbleStretchPx = abs(frontOffset.value - backOffset.value)
    // The low damping lets the bubble overshoot and bounce while it grows or shrinks on press.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 1.18f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "tabBubblePressScale",
    )
    val view = LocalView.current

    val barModifier =
        modifier
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = TabBarHorizontalMargin, vertical = TabBarBottomMargin)
            .fillMaxWidth()
            .height(TabBarHeight)

    // The size recorded in pillWidthPx and the pointer scope size used by indexForX both come from
    // this same padded chain. That keeps the drawn slots and the hit slots the same width.
    val tabModifier =
        barModifier
            .onGloballyPositioned { coordinates ->
                // Tizim orqaga-qaytish imo-ishorasi tab-bar surishiga xalal bermasin.
                val rect = coordinates.boundsInWindow()
                // Replaces the exclusion list with the bar's current window bounds each time it is
                // laid out, so edge swipes over the bar reach the drag handler instead of the
                // system back gesture.
                ViewCompat.setSystemGestureExclusionRects(
                    view,
                    listOf(
                        Rect(
                            rect.left.toInt(),
                            rect.top.toInt(),
                            rect.right.toInt(),
                            rect.bottom.toInt()
                        )
                    )
                )
            }
            .onSizeChanged { size -> pillWidthPx = size.width.toFloat() }
            .pointerInput(MainPillTabs.size) {
                // One loop per gesture: the bubble follows the finger while the first pointer
                // stays down. The tab under the last position is selected on release, so a drag
                // and a plain tap behave the same way.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    isPressed = true
                    dragIndex = indexForX(down.position.x)
                    while (true) {
                        // Stops following when the event no longer contains the original pointer.
                        // The last dragIndex is still selected in that case.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        dragIndex = indexForX(change.position.x)
                        // Consumes the move so other gesture handlers do not also react to it.
                        change.consume()
                    }
                    dragIndex?.let { onSelect(MainPillTabs[it].route) }
                    // Cleared after onSelect, so highlightIndex falls back to the route-derived
                    // index once navigation updates currentRoute.
                    dragIndex = null
                    isPressed = false
                }
            }

    Box(
        modifier = tabModifier,
    ) {
        // Pill shaklida kesilgan blur qatlami.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .clip(pillShape)
                    .hazeEffect(state = hazeState, style = navBarStyle),
        )

        // Ko'chib yuruvchi pufakcha indikatori.
        if (tabWidthPx > 0f) {
            // Anchored at the vertical centre on the left edge. Only the horizontal offset and the
            // width change while animating.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterStart)
                        .offset { IntOffset(bubbleLeftPx.roundToInt(), 0) }
                        .width(with(density) { (bubbleWidthPx + bubbleStretchPx).toDp() })
                        .height(bubbleHeight)
                        .graphicsLayer {
                            // Scaling happens at draw time, so a press enlarges the bubble without
                            // changing layout or the tab hit areas.
                            scaleX = pressScale
                            scaleY = pressScale
                        }
                        .clip(pillShape)
                        .background(glass.panelStrong)
                        .border(1.dp, glass.edge, pillShape),
            )
        }

        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights give every item the same width as the indexForX slots, so the
            // highlighted icon sits under the bubble.
            MainPillTabs.forEachIndexed { index, tab ->
                TabBarItem(
                    modifier = Modifier.weight(1f),
                    selected = index == highlightIndex,
                    filledIcon = tab.filledIcon,
                    outlinedIcon = tab.outlinedIcon,
                    label = tab.label,
                )
            }
        }
    }
}

@Composable
private fun TabBarItem(
    modifier: Modifier = Modifier,
    selected: Boolean,
    filledIcon: ImageVector,
    outlinedIcon: ImageVector,
    label: String,
) {
    // The selected tab takes the primary colour and the filled icon; the others use
    // onSurfaceVariant and the outlined icon.
    val tint =
        if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    Box(
        modifier = modifier.fillMaxHeight(),
        contentAlignment = Alignment.Center,
    ) {
        // The label is only used as the content description; no text is drawn under the icon.
        Icon(
            imageVector = if (selected) filledIcon else outlinedIcon,
            contentDescription = label,
            modifier = Modifier.size(26.dp),
            tint = tint,
        )
    }
}
