/*
 * Builds the fixed icons, field labels, placeholder and button contents for the object detail
 * screen once, as fields of a singleton object, so the same instances are reused rather than
 * rebuilt. Slots that take no receiver are wrapped with composableLambdaInstance under a constant
 * key. Contents that take a RowScope stay bare composable lambdas. uncheckedCast below gives a
 * wrapped instance the function type a slot parameter is declared with.
 */
package uz.viloyat.muammolar.inspector.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, non-capturing composable lambdas used by ObjectDetailScreen, keyed by a fixed id.
internal object ObjectDetailSlots {
    /**
     * An icon-only slot has no visible text, so the content description string is what names the
     * action for accessibility services; each icon below follows the same rule.
     */
    val backIcon = composableLambdaInstance(
        442082065,
        false,
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Orqaga") })

    val directionsIcon =
        composableLambdaInstance(-107910087, false, @Composable {
            Icon(
                Icons.Outlined.Navigation,
                "Yo'nalish"
            )
        })

    val passportDownloadIcon =
        composableLambdaInstance(868696446, false, @Composable {
            Icon(
                Icons.Outlined.Download,
                "Pasportni yuklab olish"
            )
        })

    val editIcon =
        composableLambdaInstance(1684301095, false, @Composable {
            Icon(
                Icons.Outlined.Edit,
                "Tahrirlash"
            )
        })

    /**
     * A label slot holding just a Text; it has no icon, so no content description is involved.
     */
    val statusFieldLabel =
        composableLambdaInstance(946225483, false, @Composable { Text("Holat") })

    /**
     * Button content of an 18 dp icon, then a 6 dp gap, then a Text. The icon's content
     * description is null because the Text after it already names the action.
     */
    val cameraButtonContent =
        @Composable { rowScope: RowScope ->
            Icon(
                Icons.Outlined.CameraAlt,
                null,
                Modifier.size(18.dp)
            )
            // The same 18 dp icon and 6 dp gap recur in the gallery, document and done contents,
            // so those buttons keep one layout.
            Spacer(Modifier.width(6.dp))
            Text("Kamera")
        }

    val galleryButtonContent =
        @Composable { rowScope: RowScope ->
            Icon(
                Icons.Outlined.Photo,
                null,
                Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("Galereya")
        }

    val addDocumentButtonContent = @Composable { rowScope: RowScope ->
        Icon(Icons.Outlined.Description, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Hujjat qo'shish")
    }

    val markDoneButtonContent =
        @Composable { rowScope: RowScope ->
            Icon(
                Icons.Filled.CheckCircle,
                null,
                Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("Bajarildi deb belgilash")
        }

    val commentPlaceholder =
        composableLambdaInstance(-2088366636, false, @Composable { Text("Izoh yozing...") })

    /**
     * Icon-only like the back icon, so it carries its own description instead of relying on a
     * label.
     */
    val sendIcon =
        composableLambdaInstance(-401455817, false, @Composable {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                "Yuborish"
            )
        })

    val documentNameFieldLabel =
        composableLambdaInstance(416419429, false, @Composable { Text("Hujjat nomi") })

    val documentTypeFieldLabel =
        composableLambdaInstance(1318409467, false, @Composable { Text("Hujjat turi") })

    /**
     * Text-only RowScope contents, unlike the four above, so they need no icon size or spacer and
     * stay bare lambdas rather than wrapped instances.
     */
    val addButtonContent =
        @Composable { rowScope: RowScope -> Text("Qo'shish") }

    val cancelButtonContent =
        @Composable { rowScope: RowScope -> Text("Bekor qilish") }
}

/**
 * Hands a composableLambdaInstance to a composable slot. A plain checkcast: `as` to a function type
 * also checks the arity, which ComposableLambdaImpl reports as 2. The RowScope lambdas above are not
 * wrapped in composableLambdaInstance: the compiler already wraps each one, and an outer wrapper
 * would check that inner wrapper for arity 3.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.uncheckedCast(): T = this as T
