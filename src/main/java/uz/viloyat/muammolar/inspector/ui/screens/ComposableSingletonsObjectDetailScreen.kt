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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, non-capturing composable lambdas used by ObjectDetailScreen, keyed by a fixed id.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ObjectDetailScreenKt` {
    /**
     * The first argument is the group key and must stay unique among these instances; false marks
     * the lambda as not tracked, so any captured state would not trigger recomposition.
     */
    val `lambda$442082065` = composableLambdaInstance(
        442082065,
        false,
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Orqaga") }) as Function2<Composer, Int, Unit>

    /**
     * The string argument is the icon's content description, read by accessibility services
     * because this icon has no visible label beside it.
     */
    val `lambda$_107910087` =
        composableLambdaInstance(-107910087, false, @Composable {
            Icon(
                Icons.Outlined.Navigation,
                "Yo'nalish"
            )
        }) as Function2<Composer, Int, Unit>

    val `lambda$868696446` =
        composableLambdaInstance(868696446, false, @Composable {
            Icon(
                Icons.Outlined.Download,
                "Pasportni yuklab olish"
            )
        }) as Function2<Composer, Int, Unit>

    val `lambda$1684301095` =
        composableLambdaInstance(1684301095, false, @Composable {
            Icon(
                Icons.Outlined.Edit,
                "Tahrirlash"
            )
        }) as Function2<Composer, Int, Unit>

    val `lambda$946225483` =
        composableLambdaInstance(946225483, false, @Composable { Text("Holat") }) as Function2<Composer, Int, Unit>

    /**
     * Three-argument form takes a RowScope receiver, so it fits only slots that expect RowScope
     * content, unlike the two-argument instances above.
     */
    val `lambda$_60900108` = (
        @Composable { rowScope: RowScope ->
            Icon(
                Icons.Outlined.CameraAlt,
                null,
                Modifier.size(18.dp)
            )
            // The icon is decorative here (null description) since the Text that follows carries
            // the label; 18 dp icon plus 6 dp gap is repeated in each labelled row below and
            // should change together.
            Spacer(Modifier.width(6.dp))
            Text("Kamera")
        }).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    val `lambda$_1205192149` =
        (@Composable { rowScope: RowScope ->
            Icon(
                Icons.Outlined.Photo,
                null,
                Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("Galereya")
        }).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    val `lambda$2104936463` = (@Composable { rowScope: RowScope ->
        Icon(Icons.Outlined.Description, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Hujjat qo'shish")
    }).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    val `lambda$844183041` =
        (@Composable { rowScope: RowScope ->
            Icon(
                Icons.Filled.CheckCircle,
                null,
                Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text("Bajarildi deb belgilash")
        }).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    /**
     * Text-only instances take no RowScope, so they suit plain composable slots rather than row
     * content.
     */
    val `lambda$_2088366636` =
        composableLambdaInstance(-2088366636, false, @Composable { Text("Izoh yozing...") }) as Function2<Composer, Int, Unit>

    val `lambda$_401455817` =
        composableLambdaInstance(-401455817, false, @Composable {
            Icon(
                Icons.AutoMirrored.Filled.Send,
                "Yuborish"
            )
        }) as Function2<Composer, Int, Unit>

    val `lambda$416419429` =
        composableLambdaInstance(416419429, false, @Composable { Text("Hujjat nomi") }) as Function2<Composer, Int, Unit>

    val `lambda$1318409467` =
        composableLambdaInstance(1318409467, false, @Composable { Text("Hujjat turi") }) as Function2<Composer, Int, Unit>

    /**
     * Although these only show text, they keep the RowScope receiver to match the row-content slot
     * they are passed to.
     */
    val `lambda$_1164092195` =
        (@Composable { rowScope: RowScope -> Text("Qo'shish") }).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()

    val `lambda$407458623` =
        (@Composable { rowScope: RowScope -> Text("Bekor qilish") }).uncheckedCast<Function3<RowScope, Composer, Int, Unit>>()
}

/**
 * A plain checkcast: `as` to a function type also checks the arity, which ComposableLambdaImpl
 * reports as 2. The RowScope lambdas above are not wrapped in composableLambdaInstance again: the
 * compiler already wraps each one, and the outer wrapper would check that inner wrapper for arity 3.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.uncheckedCast(): T = this as T
