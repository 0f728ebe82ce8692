package uz.viloyat.muammolar.inspector.data

import android.content.Context
import uz.viloyat.muammolar.inspector.network.ApiClient
import uz.viloyat.muammolar.inspector.network.LoginResponse
import uz.viloyat.muammolar.inspector.network.UserOut

/** Kirish sessiyasi (token + foydalanuvchi) va qorong'i rejim, SharedPreferences'da saqlanadi. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("inspektor_session", Context.MODE_PRIVATE)
    private val userAdapter = ApiClient.moshi.adapter(UserOut::class.java)

    init {
        ApiClient.sessionStore = this
    }

    val user: UserOut?
        get() = prefs.getString(KEY_USER, null)?.let { userAdapter.fromJson(it) }

    var darkMode: Boolean
        get() = prefs.getBoolean(KEY_DARK, false)
        set(value) = prefs.edit().putBoolean(KEY_DARK, value).apply()

    fun isLoggedIn(): Boolean = authHeader() != null && user != null

    /** "<tokenType> <accessToken>" for the Authorization header, or null with no session. */
    fun authHeader(): String? = prefs.getString(KEY_TOKEN, null)

    fun save(login: LoginResponse) {
        prefs.edit()
            .putString(KEY_TOKEN, "${login.tokenType} ${login.accessToken}")
            .putString(KEY_USER, userAdapter.toJson(login.user))
            .apply()
    }

    /** Ends the session; the dark-mode choice stays. */
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER = "user"
        const val KEY_DARK = "dark_mode"
    }
}
