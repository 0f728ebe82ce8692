package uz.viloyat.muammolar.inspector.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import retrofit2.HttpException
import uz.viloyat.muammolar.inspector.data.SessionStore
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.ui.GlassCard
import uz.viloyat.muammolar.inspector.ui.GlassFieldShape
import uz.viloyat.muammolar.inspector.ui.PillShape
import uz.viloyat.muammolar.inspector.ui.glassFieldColors
import uz.viloyat.muammolar.inspector.ui.theme.LocalGlassColors

/** Login + parol bilan kirish. Muvaffaqiyatda sessiya saqlanadi va onLoginSuccess chaqiriladi. */
@Composable
fun LoginScreen(sessionStore: SessionStore, onLoginSuccess: () -> Unit) {
    val g = LocalGlassColors.current
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var signingIn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().imePadding().padding(24.dp), contentAlignment = Alignment.Center) {
        GlassCard(Modifier.fillMaxWidth(), 24.dp) {
            Text("Inspektor", color = g.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("Tizimga kirish", color = g.sub, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(20.dp))
            TextField(
                value = username, onValueChange = { username = it },
                label = { Text("Login") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = GlassFieldShape, colors = glassFieldColors(),
            )
            Spacer(Modifier.height(12.dp))
            TextField(
                value = password, onValueChange = { password = it },
                label = { Text("Parol") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
                shape = GlassFieldShape, colors = glassFieldColors(),
            )
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                Text(error!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = {
                    if (username.isBlank() || password.isBlank()) {
                        error = "Login va parolni kiriting"
                        return@Button
                    }
                    signingIn = true; error = null
                    scope.launch {
                        try {
                            sessionStore.save(ApiClient.service.login(username.trim(), password))
                            onLoginSuccess()
                        } catch (e: HttpException) {
                            error = if (e.code() == 401) "Login yoki parol noto'g'ri" else "Server xatosi: ${e.code()}"
                        } catch (e: Exception) {
                            error = "Serverga ulanib bo'lmadi: ${e.message}"
                        } finally {
                            signingIn = false
                        }
                    }
                },
                enabled = !signingIn,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = PillShape,
            ) {
                if (signingIn) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text("Kirish")
            }
        }
    }
}
