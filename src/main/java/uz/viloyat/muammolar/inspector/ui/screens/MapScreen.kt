/*
 * Shows problem objects on an osmdroid map, with a search box, status filter chips, a collapsible
 * list panel and floating locate and zoom buttons. MapScreen loads the object list once from
 * ApiClient and drops points at exactly (0, 0). It then derives visibleObjects from the active
 * filter keys and a 300 ms debounced query, and that one list feeds both the map markers (rebuilt
 * in the AndroidView update block) and the bottom panel. The MapView and its location overlay are
 * created in the AndroidView factory and held in state, so the buttons, the permission callback
 * and the lifecycle observer can drive them.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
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
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.DisposableEffect
import kotlinx.coroutines.delay
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.network.ProblemObjectOut
import uz.viloyat.muammolar.inspector.ui.GlassCard
import uz.viloyat.muammolar.inspector.ui.GlassFieldShape
import uz.viloyat.muammolar.inspector.ui.PillShape
import uz.viloyat.muammolar.inspector.ui.glassFieldColors
import uz.viloyat.muammolar.inspector.ui.statusColor
import uz.viloyat.muammolar.inspector.ui.statusLabel
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors
import uz.viloyat.muammolar.inspector.ui.theme.StatusAmber
import uz.viloyat.muammolar.inspector.ui.theme.StatusBlue
import uz.viloyat.muammolar.inspector.ui.theme.StatusGreen
import uz.viloyat.muammolar.inspector.ui.theme.StatusRed
import java.io.File

// One cached map marker icon per status colour.
private val markerIconCache = HashMap<Int, BitmapDrawable>()

/** Esri World Imagery (satellite) tile source. */
private val SatelliteTileSource = object : OnlineTileSourceBase(
    "EsriWorldImagery",
    0, 19, 256, ".jpg",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
) {
    // Builds baseUrl + zoom/y/x.jpg, with the row (y) before the column (x); for example zoom 5, x
    // 20, y 12 gives baseUrl + "5/12/20.jpg".
    override fun getTileURLString(pMapTileIndex: Long): String =
        baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
            MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + ".jpg"
}

/**
 * Returns the cached drawable for this colour if one exists, otherwise draws a filled circle with
 * a white outline and caches it. The cache is keyed only by colour and is never cleared, so every
 * marker of one colour shares a single drawable built with the resources of the first context that
 * asked for it.
 */
private fun coloredMarkerIcon(context: Context, colorArgb: Int): BitmapDrawable {
    markerIconCache[colorArgb]?.let { return it }
    // Converts 26dp to whole pixels by truncation; at density 2.75, 26 × 2.75 = 71.5 gives a 71 px
    // square, with half = 35.5 and r = 32.5.
    val size = (26 * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val half = size / 2f
    // Insets the radius 3 px from the edge so the 3 px stroke, centred on the circle's outline,
    // stays inside the bitmap instead of being clipped.
    val r = half - 3f
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorArgb }
    canvas.drawCircle(half, half, r, fill)
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.White.toArgb(); style = Paint.Style.STROKE; strokeWidth = 3f
    }
    canvas.drawCircle(half, half, r, stroke)
    return BitmapDrawable(context.resources, bitmap).also { markerIconCache[colorArgb] = it }
}

/**
 * Maps an object to one of the four chip keys, testing status before risk: a "new" object with
 * riskScore 90 is "yangi", not "xavfli". Any other status falls to the risk test, where 70 counts
 * as "xavfli" and 69 as "nazoratda".
 */
private fun filterKey(status: String, riskScore: Int): String = when {
    status == "new" -> "yangi"
    status == "resolved" -> "hal_qilingan"
    riskScore >= 70 -> "xavfli"
    else -> "nazoratda"
}

/**
 * Owns all screen state. Object loading, filtering, map setup and lifecycle forwarding meet here,
 * and each child composable only receives values and callbacks from it.
 */
@Composable
fun MapScreen(onOpenObject: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Filled once by the loading effect; it stays empty when the request fails.
    var objects by remember { mutableStateOf<List<ProblemObjectOut>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Null until the AndroidView factory runs; the permission callback, the buttons and the
    // lifecycle effect reach the map only through this reference and must tolerate null.
    var mapViewRef by remember { mutableStateOf<MapView?>(null) }
    var myLocationOverlay by remember { mutableStateOf<MyLocationNewOverlay?>(null) }
    // Read once on first composition; afterwards only the permission launcher's result changes it.
    var hasLocationPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    var query by remember { mutableStateOf("") }
    // Starts with all four keys, so every object shows. Emptying the set hides every marker and
    // list row, because filterKey always returns one of these keys.
    var activeFilters by remember { mutableStateOf(setOf("yangi", "nazoratda", "xavfli", "hal_qilingan")) }
    // Standard OSM tiles or Esri satellite tiles, switched by the layer toggle.
    var useSatellite by remember { mutableStateOf(false) }
    // Bottom object panel starts collapsed to a single bar so the map is front and centre.
    var showList by remember { mutableStateOf(false) }

    // Location permission prompt; once granted, center on the user.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasLocationPermission = granted
        // If the map or overlay does not exist yet, centerOnMyLocation returns without moving.
        if (granted) centerOnMyLocation(myLocationOverlay, mapViewRef)
    }

    // Runs once per entry into composition. The osmdroid configuration is set before loading turns
    // false, and the MapView is only created after that, so tiles always use this user agent and
    // cache directory.
    LaunchedEffect(Unit) {
        Configuration.getInstance().apply {
            userAgentValue = context.packageName
            osmdroidTileCache = File(context.cacheDir, "osmdroid")
        }
        try {
            // Keeps a point unless both coordinates are exactly 0.0; an object with lat 0.0 and
            // lng 69.2 stays.
            objects = ApiClient.service.listObjects()
                .filter { it.location.lat != 0.0 || it.location.lng != 0.0 }
        } catch (e: Exception) {
            // A failure replaces the whole map with this message; nothing on this screen retries.
            error = "Xaritani yuklashda xatolik: ${e.message}"
        } finally {
            // Runs on success and failure alike, so the spinner never stays up.
            loading = false
        }
    }

    // 300ms debounce on the query so the marker list only rebuilds after typing pauses.
    var debouncedQuery by remember { mutableStateOf("") }
    // Each keystroke restarts this effect and cancels the pending delay, so typing "ab" quickly
    // applies only "ab", 300 ms after the last key.
    LaunchedEffect(query) {
        delay(300)
        debouncedQuery = query
    }

    // Recomputed on every recomposition. A blank query matches everything; otherwise the id or the
    // address must contain the query, ignoring case.
    val visibleObjects = objects.filter {
        val inFilter = filterKey(it.status, it.riskScore) in activeFilters
        val inQuery =
            debouncedQuery.isBlank() || it.id.contains(debouncedQuery, true) ||
                it.address.contains(debouncedQuery, true)
        inFilter && inQuery
    }

    // Children stack in order: the map or its placeholder at the bottom, then the list panel and
    // controls, with the header card drawn last and on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            loading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp).align(Alignment.Center))
            error != null -> Text(
                text = error!!,
                modifier = Modifier.padding(16.dp).align(Alignment.Center),
                color = MaterialTheme.colorScheme.error,
            )
            else -> {
                // osmdroid map with one coloured marker per visible object.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        MapView(ctx).apply {
                            // Writing state here triggers the recomposition that restarts the
                            // lifecycle effect with the new MapView.
                            mapViewRef = this
                            // The factory runs only once, so later layer toggles are applied in
                            // the update block.
                            setTileSource(if (useSatellite) SatelliteTileSource else TileSourceFactory.MAPNIK)
                            setMultiTouchControls(true)
                            // Initial zoom, replaced by the bounding-box fit below when there are
                            // objects.
                            controller.setZoom(12.0)
                            // Fit the fetched points, or fall back to a default center.
                            if (objects.isNotEmpty()) {
                                val points = objects.map { GeoPoint(it.location.lat, it.location.lng) }
                                // Posted so it runs after layout, once the view has a size to fit
                                // the box into. It fits every loaded object, not just the filtered
                                // ones, with a 120 px border and no animation.
                                post { zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 120) }
                            } else {
                                // Fallback centre, used only when the load returned no usable
                                // points.
                                controller.setCenter(GeoPoint(41.05, 69.30))
                            }
                            // Blue "you are here" dot. Only enabled if the user has already
                            // granted location; otherwise a tap on the locate button fires
                            // the permission prompt and centers via the launcher.
                            val locationOverlay =
                                MyLocationNewOverlay(GpsMyLocationProvider(ctx), this).apply {
                                    // Without permission the overlay is added but left disabled;
                                    // the launcher and the ON_RESUME handler enable it later.
                                    if (hasLocationPermission) enableMyLocation()
                                }
                            // Added as a non-Marker overlay, so the removeAll in update keeps it
                            // while markers are rebuilt.
                            overlays.add(locationOverlay)
                            myLocationOverlay = locationOverlay
                        }
                    },
                    update = { mapView ->
                        // Switch tile source when the layer toggle flips, then rebuild the markers.
                        val desired = if (useSatellite) SatelliteTileSource else TileSourceFactory.MAPNIK
                        if (mapView.tileProvider.tileSource.name() != desired.name()) {
                            // Compares source names so the tile source is only replaced when the
                            // toggle actually changes it, not on every recomposition.
                            mapView.setTileSource(desired)
                        }
                        mapView.overlays.removeAll { it is Marker }
                        visibleObjects.forEach { obj ->
                            mapView.overlays.add(
                                Marker(mapView).apply {
                                    // Each update rebuilds every marker from visibleObjects, so
                                    // filtering or searching adds and removes markers without
                                    // diffing.
                                    position = GeoPoint(obj.location.lat, obj.location.lng)
                                    // Centre anchoring puts the circle's middle on the coordinate
                                    // rather than its bottom edge.
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                                    title = obj.id
                                    snippet = obj.address
                                    // Objects with the same status colour share one cached
                                    // drawable.
                                    icon = coloredMarkerIcon(
                                        mapView.context,
                                        statusColor(obj.status, obj.riskScore).toArgb(),
                                    )
                                    // Returns true to mark the tap as handled after navigating
                                    // with the object's id.
                                    setOnMarkerClickListener { _, _ -> onOpenObject(obj.id); true }
                                },
                            )
                        }
                        mapView.invalidate()
                    },
                )
            }
        }

        // Places list as a compact bottom drawer plus floating map controls.
        if (!loading && error == null) {
            // Always mounted so the panel can animate open and closed.
            MapObjectListPanel(
                objects = visibleObjects,
                expanded = showList,
                onToggleExpanded = { showList = !showList },
                onSelect = { obj ->
                    mapViewRef?.controller?.animateTo(GeoPoint(obj.location.lat, obj.location.lng))
                    mapViewRef?.controller?.setZoom(17.0)
                    showList = false // collapse so the map shows the focused point
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 16.dp, end = 16.dp, bottom = 100.dp),
            )
            // Floating controls: recenter and fixed +/- zoom stacked on the right.
            // They hide when the places panel opens.
            if (!showList) {
                // A bottom padding of 166dp is the panel's 100dp offset plus its 56dp collapsed
                // height plus a 10dp gap, so the controls sit just above the collapsed bar.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = 166.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Without permission, ask for it; otherwise recenter on my location.
                    MapLocateButton(onClick = {
                        if (!hasLocationPermission) {
                            // Its result arrives in the launcher callback above, which records the
                            // grant and then centres.
                            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        } else {
                            // Enables the overlay if needed and centres, or waits for a first fix.
                            centerOnMyLocation(myLocationOverlay, mapViewRef)
                        }
                    })
                    // Fixed zoom buttons.
                    MapZoomControls(
                        onZoomIn = { mapViewRef?.controller?.zoomIn() },
                        onZoomOut = { mapViewRef?.controller?.zoomOut() },
                    )
                }
            }
        }

        // Floating glass header + search + filters: always on one card over the map.
        GlassCard(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(12.dp),
            22.dp,
        ) {
            // Title block on the left takes the spare width; the layer toggle sits on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "Xarita",
                        color = LocalGlassColors.current.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The generic subtitle appears only when nothing loaded; when filters hide
                    // everything it reads with a count of 0.
                    Text(
                        if (objects.isEmpty()) "Mahallangizdagi ob'ektlar"
                        else "Mahallangizdagi ${visibleObjects.size} ta ob'ekt",
                        color = LocalGlassColors.current.sub,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Layers / style selector (standard vs satellite).
                IconButton(onClick = { useSatellite = !useSatellite }) {
                    // The primary tint marks satellite mode as on.
                    Icon(
                        Icons.Outlined.Layers,
                        contentDescription = "Xarita ko'rinishi",
                        tint = if (useSatellite) MaterialTheme.colorScheme.primary else LocalGlassColors.current.text,
                    )
                }
            }

            // Padding on an empty Spacer acts as a 4dp vertical gap.
            Spacer(Modifier.padding(top = 4.dp))

            // Updates query at once; the map and list only follow after the debounce.
            TextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Qidirish") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
                shape = GlassFieldShape,
                colors = glassFieldColors(),
            )

            // 10dp gap between the search field and the chips.
            Spacer(Modifier.padding(top = 10.dp))

            // The chip keys must match the strings returned by filterKey, or the chip would never
            // match an object.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip passes its own key back, and the lambda adds it to the set if absent
                // or removes it if present.
                MapFilterChip(StatusBlue, "Yangi", "yangi", "yangi" in activeFilters) { key ->
                    activeFilters = if (key in activeFilters) activeFilters - key else activeFilters + key
                }
                MapFilterChip(StatusAmber, "Nazoratda", "nazoratda", "nazoratda" in activeFilters) { key ->
                    activeFilters = if (key in activeFilters) activeFilters - key else activeFilters + key
                }
                MapFilterChip(StatusRed, "Xavfli", "xavfli", "xavfli" in activeFilters) { key ->
                    activeFilters = if (key in activeFilters) activeFilters - key else activeFilters + key
                }
                MapFilterChip(StatusGreen, "Hal qilingan", "hal_qilingan", "hal_qilingan" in activeFilters) { key ->
                    activeFilters = if (key in activeFilters) activeFilters - key else activeFilters + key
                }
            }
        }
    }

    // Forward lifecycle events to the MapView and the location overlay.
    DisposableEffect(lifecycleOwner, mapViewRef) {
        // Captures the map and overlay current at effect start. Both are set in the same factory
        // call, so when mapViewRef changes the overlay is already available here.
        val mv = mapViewRef
        val overlay = myLocationOverlay
        // Reading hasLocationPermission inside the lambda reads the state at event time, not at
        // capture.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    mv?.onResume()
                    // Re-enables location on resume only when permission is held, matching the
                    // rule in the factory.
                    if (hasLocationPermission) overlay?.enableMyLocation()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    mv?.onPause()
                    // Stops location updates while the screen is paused.
                    overlay?.disableMyLocation()
                }
                else -> {}
            }
        }
        // The effect first runs with a null map; that run only registers and later removes the
        // observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removal comes first so no lifecycle event reaches a map that is being detached.
            lifecycleOwner.lifecycle.removeObserver(observer)
            overlay?.disableMyLocation()
            // Detaches the map when the screen leaves composition or when the effect restarts for
            // a new map.
            mv?.onDetach()
        }
    }
}

/**
 * Animate to the user's current fix and zoom in close. Without a fix yet, wait
 * for the first one and then re-center on the UI thread.
 */
private fun centerOnMyLocation(
    overlay: MyLocationNewOverlay?,
    mapView: MapView?,
) {
    // Does nothing when the map has not been created yet.
    overlay ?: return
    val mv = mapView ?: return
    // Enables location if it was not yet on, for example right after the permission grant.
    if (!overlay.isMyLocationEnabled) overlay.enableMyLocation()
    // Null until the provider has delivered its first fix.
    val fix = overlay.myLocation
    if (fix != null) {
        mv.controller.animateTo(fix)
        mv.controller.setZoom(17.0)
    } else {
        // Waits for the first fix, then re-reads the location on the view's thread. If it is still
        // null, nothing moves.
        overlay.runOnFirstFix {
            // Posting through the view keeps the controller calls on the view's UI thread.
            mv.post {
                overlay.myLocation?.let {
                    mv.controller.animateTo(it)
                    mv.controller.setZoom(17.0)
                }
            }
        }
    }
}

/** Round recenter button (bottom-right). */
@Composable
private fun MapLocateButton(onClick: () -> Unit) {
    // A 48dp circular button; a null indication means no ripple on tap.
    val g = LocalGlassColors.current
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(g.panel)
            .border(1.dp, g.edge, CircleShape)
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.MyLocation,
            contentDescription = "Joylashuvim",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Always-visible +/- zoom buttons (bottom-right) that forward to
 * MapController.zoomIn/zoomOut.
 */
@Composable
private fun MapZoomControls(onZoomIn: () -> Unit, onZoomOut: () -> Unit) {
    // The zoom buttons share one rounded glass panel, split by a thin divider.
    val g = LocalGlassColors.current
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .background(g.panel, shape)
            .border(1.dp, g.edge, shape),
    ) {
        IconButton(onClick = onZoomIn) {
            Icon(Icons.Filled.Add, contentDescription = "Kattalashtirish", tint = g.text)
        }
        // A 1dp divider 48dp wide, matching the width of the IconButtons around it.
        Box(modifier = Modifier.width(48.dp).height(1.dp).background(g.edge))
        IconButton(onClick = onZoomOut) {
            Icon(Icons.Filled.Remove, contentDescription = "Kichraytirish", tint = g.text)
        }
    }
}

/**
 * A pill with a colour dot and a label; when active, the pill is tinted with the colour at 16%
 * alpha and the label uses the main text colour.
 */
@Composable
private fun MapFilterChip(
    color: Color,
    label: String,
    key: String,
    active: Boolean,
    onToggle: (String) -> Unit,
) {
    val g = LocalGlassColors.current
    val interactionSource = remember { MutableInteractionSource() }
    // Clipping before clickable and background makes both the touch area and the tint follow the
    // pill shape.
    Row(
        modifier = Modifier
            .clip(PillShape)
            .clickable(interactionSource = interactionSource, indication = null) { onToggle(key) }
            .background(if (active) color.copy(alpha = 0.16f) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(color, CircleShape),
        )
        // Gives 4dp of horizontal space between the dot and the label.
        Spacer(Modifier.padding(start = 4.dp))
        Text(
            label,
            color = if (active) g.text else g.sub,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Compact bottom drawer of map places. Always mounted; [expanded] grows the
 * panel height (animated) and shows the list. Collapsed it shows a single
 * tappable bar to open the full list.
 */
@Composable
private fun MapObjectListPanel(
    objects: List<ProblemObjectOut>,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onSelect: (ProblemObjectOut) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collapsed, only the header bar fits; expanded, the list fills the rest of the 420dp.
    val g = LocalGlassColors.current
    val shape = RoundedCornerShape(22.dp)
    // Animates between 56dp and 420dp whenever expanded flips.
    val height by animateDpAsState(if (expanded) 420.dp else 56.dp, label = "mapListPanelHeight")
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(g.panel)
            .border(1.dp, g.edge, shape),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header bar — tapping it toggles the expanded list.
        val interactionSource = remember { MutableInteractionSource() }
        // The whole header row toggles the panel, without a ripple.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = interactionSource, indication = null, onClick = onToggleExpanded)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Counts the filtered objects, so it matches the markers on the map.
            Text(
                "${objects.size} ta ob'ekt ko'rsatilmoqda",
                color = g.text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The arrow points down when the panel is open and up when it is closed.
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
                contentDescription = null,
                tint = g.text,
            )
        }
        // The list leaves composition as soon as expanded turns false, while the height is still
        // shrinking.
        if (expanded) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // Rows carry no stable key, so they are identified by position.
                items(objects) { obj ->
                    MapObjectRow(obj, onClick = { onSelect(obj) })
                }
            }
        }
    }
}

/**
 * One list row: a status-coloured dot, the id and the address, then the status label in the same
 * colour as the map marker.
 */
@Composable
private fun MapObjectRow(obj: ProblemObjectOut, onClick: () -> Unit) {
    val g = LocalGlassColors.current
    val color = statusColor(obj.status, obj.riskScore)
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .background(color, CircleShape),
        )
        Spacer(Modifier.padding(start = 10.dp))
        // The weight pushes the status label to the row's end; the address is cut to one line.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                obj.id,
                color = g.text,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                obj.address,
                color = g.sub,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
        Text(
            statusLabel(obj.status),
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
