/*
 * Builds a Compose screen that creates a new problem object, or edits an existing one when
 * objectId is non-null. On first composition it loads the district's mahallas, keeps only those
 * the user is assigned to, and in edit mode copies the stored object into local state. The user
 * edits text fields, picks a start date with the platform date dialog, and captures coordinates
 * through captureLocationOnce, either directly or after a runtime permission request. On save it
 * checks the address and location, sends an update or a create request, and passes the returned id
 * to onSaved. All failures land in one shared error state shown under the location row.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import uz.viloyat.muammolar.inspector.data.SessionStore
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.network.LatLng
import uz.viloyat.muammolar.inspector.network.MahallaOut
import uz.viloyat.muammolar.inspector.network.ProblemObjectCreateRequest
import uz.viloyat.muammolar.inspector.network.ProblemObjectUpdateRequest
import uz.viloyat.muammolar.inspector.ui.OBJECT_TYPE_LABEL
import uz.viloyat.muammolar.inspector.ui.glassFieldColors
import uz.viloyat.muammolar.inspector.ui.GlassFieldShape
import uz.viloyat.muammolar.inspector.ui.PillShape
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors
import java.util.Calendar
import kotlin.coroutines.resume

/** Ob'ektni yaratish yoki tahrirlash. objectId == null — yaratish. */
@Composable
fun ObjectFormScreen(
    objectId: String?,
    sessionStore: SessionStore,
    onSaved: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The context is used for the permission check, the DatePickerDialog and the LocationManager
    // lookup inside captureLocationOnce.
    val ctx = LocalContext.current
    // Location and save jobs run in this composition-bound scope, so they are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // isEdit selects the initial loading state, the title, which API call is made and the save
    // button label.
    val isEdit = objectId != null
    // In create mode a null user or districtId makes user!!.districtId!! throw inside the save try
    // block, which shows it as a save error.
    val user = sessionStore.user

    // Only edit mode starts with the spinner; in create mode the form shows at once while mahallas
    // load in the background.
    var loading by remember { mutableStateOf(isEdit) }
    var saving by remember { mutableStateOf(false) }
    // One slot is shared by load, location, validation and save failures, so each new message
    // replaces the previous one.
    var error by remember { mutableStateOf<String?>(null) }

    // Forma maydonlari
    var objectType by remember { mutableStateOf("illegal_construction") }
    // The size of this list picks the mahalla UI: a dropdown when above one, plain text when
    // exactly one, nothing when empty.
    var mahallas by remember { mutableStateOf<List<MahallaOut>>(emptyList()) }
    // Null means no mahalla is chosen, and it is sent to the server as null.
    var selectedMahallaId by remember { mutableStateOf<Int?>(null) }
    var address by remember { mutableStateOf("") }
    var cadastre by remember { mutableStateOf("") }
    var org by remember { mutableStateOf("") }
    var person by remember { mutableStateOf("") }
    var startDate by remember {
        mutableStateOf(
            Calendar.getInstance().let { // default hozirgi sana
                // Calendar.MONTH is zero-based, so month index 2 is written as 03 in the
                // yyyy-MM-dd string.
                String.format("%04d-%02d-%02d", it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH))
            }
        )
    }
    // Both coordinates stay null until a fix arrives or edit data loads, and save requires both to
    // be set.
    var lat by remember { mutableStateOf<Double?>(null) }
    var lng by remember { mutableStateOf<Double?>(null) }
    // While true, the GPS button is disabled and a small spinner shows beside it.
    var locating by remember { mutableStateOf(false) }

    // Boshlang'ich ma'lumot: mahalla ro'yxati + (tahrirda) mavjud ob'ekt
    LaunchedEffect(Unit) {
        // One try covers both requests, so a failed mahalla fetch also skips the object load and
        // reports a single load error.
        try {
            // Copied to a local val so the null check smart-casts for the getMahallas call.
            val districtId = user?.districtId
            if (user != null && districtId != null) {
                val all = ApiClient.service.getMahallas(districtId)
                // faqat o'z mahallalari
                mahallas = all.filter { it.id in user.mahallaIds }
                // With exactly one allowed mahalla it is preselected, because no dropdown will be
                // shown to choose it.
                if (mahallas.size == 1) selectedMahallaId = mahallas.first().id
            }
            // The object load runs after the mahalla fetch, so its mahallaId overrides any
            // automatic selection made above.
            if (isEdit) {
                val o = ApiClient.service.getObject(objectId!!)
                objectType = o.objectType
                selectedMahallaId = o.mahallaId
                address = o.address
                // Nullable server fields become empty strings for the text fields, and save turns
                // blank ones back into null with ifBlank.
                cadastre = o.cadastreNumber.orEmpty()
                org = o.responsibleOrg.orEmpty()
                person = o.responsiblePerson.orEmpty()
                startDate = o.startDate
                lat = o.location.lat
                lng = o.location.lng
            }
        } catch (e: Exception) {
            error = "Yuklashda xatolik: ${e.message}"
        } finally {
            // Runs on success and on failure, so the form always replaces the spinner, with the
            // error shown if loading failed.
            loading = false
        }
    }

    // Joylashuvni olish — runtime ruxsat + bir marta aniqlash
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scope.launch {
            locating = true
            error = null
            // Suspends for up to 15 seconds; a null result means no provider was enabled or no fix
            // arrived in time.
            val got = captureLocationOnce(ctx)
            if (got != null) { lat = got.latitude; lng = got.longitude }
            else error = "Joylashuvni olib bo'lmadi. Ochiq joyga chiqib qayta urining"
            locating = false
        }
        else error = "Joylashuv ruxsati berilmadi"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEdit) "Ob'ektni tahrirlash" else "Yangi ob'ekt") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // While loading, the spinner replaces the whole form, so no field can be edited before
            // the stored values arrive.
            if (loading) {
                CircularProgressIndicator(Modifier.padding(32.dp))
            } else {
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(16.dp),
                ) {
                    // Ob'ekt turi
                    var typeExpanded by remember { mutableStateOf(false) }
                    ExposedDropdownMenuBox(expanded = typeExpanded, onExpandedChange = { typeExpanded = it }) {
                        TextField(
                            value = OBJECT_TYPE_LABEL[objectType] ?: objectType,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Ob'ekt turi") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(typeExpanded) },
                            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                            shape = GlassFieldShape, colors = glassFieldColors(),
                        )
                        // Each map entry becomes a menu item whose click stores the key, not the
                        // label, into objectType.
                        ExposedDropdownMenu(expanded = typeExpanded, onDismissRequest = { typeExpanded = false }, shape = GlassFieldShape, containerColor = LocalGlassColors.current.panelStrong) {
                            OBJECT_TYPE_LABEL.forEach { (v, l) ->
                                DropdownMenuItem(text = { Text(l) }, onClick = { objectType = v; typeExpanded = false })
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))

                    // Mahalla
                    if (mahallas.size > 1) {
                        var mExpanded by remember { mutableStateOf(false) }
                        // Shows a placeholder when selectedMahallaId is null or matches no loaded
                        // mahalla.
                        val mName = mahallas.firstOrNull { it.id == selectedMahallaId }?.name ?: "— tanlang —"
                        ExposedDropdownMenuBox(expanded = mExpanded, onExpandedChange = { mExpanded = it }) {
                            TextField(
                                value = mName, onValueChange = {}, readOnly = true,
                                label = { Text("Mahalla") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(mExpanded) },
                                modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                                shape = GlassFieldShape, colors = glassFieldColors(),
                            )
                            ExposedDropdownMenu(expanded = mExpanded, onDismissRequest = { mExpanded = false }, shape = GlassFieldShape, containerColor = LocalGlassColors.current.panelStrong) {
                                mahallas.forEach { m ->
                                    DropdownMenuItem(text = { Text(m.name) }, onClick = { selectedMahallaId = m.id; mExpanded = false })
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                    } else if (mahallas.size == 1) {
                        // With one mahalla there is nothing to choose, so only that mahalla's name
                        // is shown as text.
                        Text("Mahalla: ${mahallas.first().name}", style = MaterialTheme.typography.bodySmall, color = LocalGlassColors.current.text)
                        Spacer(Modifier.height(12.dp))
                    }

                    // The asterisk marks a required field, and the save button rejects an address
                    // that is blank after trimming.
                    TextField(
                        value = address, onValueChange = { address = it },
                        label = { Text("Manzil *") },
                        placeholder = { Text("Ko'cha, uy raqami") },
                        modifier = Modifier.fillMaxWidth(),
                        shape = GlassFieldShape, colors = glassFieldColors(),
                    )
                    Spacer(Modifier.height(12.dp))
                    TextField(
                        value = cadastre, onValueChange = { cadastre = it },
                        label = { Text("Kadastr raqami") }, modifier = Modifier.fillMaxWidth(),
                        shape = GlassFieldShape, colors = glassFieldColors(),
                    )
                    Spacer(Modifier.height(12.dp))
                    TextField(
                        value = org, onValueChange = { org = it },
                        label = { Text("Mas'ul tashkilot") }, modifier = Modifier.fillMaxWidth(),
                        shape = GlassFieldShape, colors = glassFieldColors(),
                    )
                    Spacer(Modifier.height(12.dp))
                    TextField(
                        value = person, onValueChange = { person = it },
                        label = { Text("Mas'ul shaxs") }, modifier = Modifier.fillMaxWidth(),
                        shape = GlassFieldShape, colors = glassFieldColors(),
                    )
                    Spacer(Modifier.height(12.dp))

                    // Boshlanish sanasi — native DatePicker
                    val cal = Calendar.getInstance()
                    // The yyyy-MM-dd string is split into numbers; month part 03 becomes 3, then 2
                    // for the zero-based dialog, and the callback adds 1 back.
                    FilledTonalButton(
                        onClick = {
                            val parts = startDate.split("-").map { it.toInt() }
                            DatePickerDialog(
                                ctx,
                                { _, y, m, d -> startDate = String.format("%04d-%02d-%02d", y, m + 1, d) },
                                parts.getOrElse(0) { cal.get(Calendar.YEAR) },
                                parts.getOrElse(1) { cal.get(Calendar.MONTH) + 1 } - 1,
                                parts.getOrElse(2) { cal.get(Calendar.DAY_OF_MONTH) },
                            ).show()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Boshlanish sanasi: $startDate") }
                    Spacer(Modifier.height(16.dp))

                    // Joylashuv
                    Text("Joylashuv *", style = MaterialTheme.typography.titleSmall, color = LocalGlassColors.current.text)
                    Spacer(Modifier.height(6.dp))
                    // Coordinates appear only when both are set, formatted to six decimal places.
                    if (lat != null && lng != null) {
                        Text("Lat: %.6f   Lng: %.6f".format(lat, lng), style = MaterialTheme.typography.bodySmall, color = LocalGlassColors.current.text)
                        Spacer(Modifier.height(6.dp))
                    }
                    // The button checks fine-location permission first: if granted it captures at
                    // once, otherwise the launcher asks and its callback does the capture.
                    Row {
                        FilledTonalButton(
                            onClick = {
                                val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                if (granted) scope.launch {
                                    locating = true
                                    error = null
                                    val got = captureLocationOnce(ctx)
                                    if (got != null) { lat = got.latitude; lng = got.longitude }
                                    else error = "Joylashuvni olib bo'lmadi. Ochiq joyga chiqib qayta urining"
                                    locating = false
                                }
                                else permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                            },
                            enabled = !locating,
                        ) {
                            Icon(Icons.Filled.LocationOn, null, Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            // The label checks only lat, since both coordinates are always set
                            // together.
                            Text(if (lat != null) "Qayta aniqlash" else "Joriy joylashuvni olish")
                        }
                        if (locating) { Spacer(Modifier.width(10.dp)); CircularProgressIndicator(Modifier.size(20.dp)) }
                    }

                    // Every error source writes to this single message shown above the save
                    // button.
                    if (error != null) {
                        Spacer(Modifier.height(10.dp))
                        Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = {
                            val loc = if (lat != null && lng != null) LatLng(lat!!, lng!!) else null
                            when {
                                address.isBlank() -> error = "Manzilni kiriting"
                                loc == null -> error = "Joylashuvni aniqlang (GPS tugmasi)"
                                else -> {
                                    // saving is set before the coroutine starts, so the button is
                                    // disabled at once and a second tap cannot start another
                                    // request.
                                    saving = true; error = null
                                    scope.launch {
                                        try {
                                            // Edit mode sends an update for objectId; create mode
                                            // must also send the user's districtId.
                                            val saved = if (isEdit) {
                                                ApiClient.service.updateObject(
                                                    objectId!!,
                                                    ProblemObjectUpdateRequest(
                                                        objectType = objectType, mahallaId = selectedMahallaId,
                                                        address = address,
                                                        cadastreNumber = cadastre.ifBlank { null },
                                                        responsibleOrg = org.ifBlank { null },
                                                        responsiblePerson = person.ifBlank { null },
                                                        startDate = startDate, location = loc,
                                                    ),
                                                )
                                            } else {
                                                ApiClient.service.createObject(
                                                    ProblemObjectCreateRequest(
                                                        objectType = objectType, districtId = user!!.districtId!!,
                                                        mahallaId = selectedMahallaId, address = address,
                                                        cadastreNumber = cadastre.ifBlank { null },
                                                        responsibleOrg = org.ifBlank { null },
                                                        responsiblePerson = person.ifBlank { null },
                                                        startDate = startDate, location = loc,
                                                    ),
                                                )
                                            }
                                            // Both branches return the saved object, and its
                                            // server id is handed to the caller for navigation.
                                            onSaved(saved.id)
                                        } catch (e: Exception) {
                                            // finally re-enables the button after either outcome,
                                            // so the user can retry once the error is shown.
                                            error = "Saqlashda xatolik: ${e.message}"
                                        } finally { saving = false }
                                    }
                                }
                            }
                        },
                        enabled = !saving,
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = PillShape,
                    ) { Text(if (saving) "Saqlanmoqda..." else if (isEdit) "Saqlash" else "Yaratish") }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/** Bir martalik joylashuvni olish (LocationManager). GMS talab qilinmaydi. */
@Suppress("MissingPermission")
internal suspend fun captureLocationOnce(context: Context): Location? {
    // The system LocationManager is used directly, with no Google Play services dependency.
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only enabled providers are listed, GPS first and then network, so each can deliver the first
    // fix.
    val providers = listOfNotNull(
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else null,
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else null,
    )
    // With no enabled provider it returns null at once instead of waiting for the timeout.
    if (providers.isEmpty()) return null
    // Waits at most 15,000 ms; on timeout the inner coroutine is cancelled and the result is null.
    return withTimeoutOrNull(15_000) {
        // One listener is registered on every enabled provider, so whichever delivers a fix first
        // supplies the result.
        suspendCancellableCoroutine<Location?> { cont ->
            val listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    // Removing the listener ends its registration on all providers, so later fixes
                    // from the other provider stop.
                    lm.removeUpdates(this)
                    // The isActive check keeps a late or second callback from resuming an already
                    // resumed or cancelled continuation.
                    if (cont.isActive) cont.resume(loc)
                }
            }
            // On timeout or caller cancellation the listener is unregistered, so no updates keep
            // running in the background.
            cont.invokeOnCancellation { lm.removeUpdates(listener) }
            // A zero interval and zero distance ask for the first available update at once,
            // delivered on the main looper.
            providers.forEach { lm.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
        }
    }
}
