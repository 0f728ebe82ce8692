package uz.viloyat.muammolar.inspector.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import uz.viloyat.muammolar.inspector.data.SessionStore

/** Inspeksiya API'si chaqiruvlari. */
interface ApiService {
    @FormUrlEncoded
    @POST("auth/login")
    suspend fun login(@Field("username") username: String, @Field("password") password: String): LoginResponse

    @GET("tasks/mine")
    suspend fun tasksMine(): List<TaskOut>

    @PATCH("tasks/{id}")
    suspend fun updateTask(@Path("id") id: Int, @Body body: TaskUpdateRequest): TaskOut

    @GET("objects")
    suspend fun listObjects(): List<ProblemObjectOut>

    @GET("objects/{id}")
    suspend fun getObject(@Path("id") id: String): ProblemObjectOut

    @POST("objects")
    suspend fun createObject(@Body body: ProblemObjectCreateRequest): ProblemObjectOut

    @PATCH("objects/{id}")
    suspend fun updateObject(@Path("id") id: String, @Body body: ProblemObjectUpdateRequest): ProblemObjectOut

    @GET("mahallas")
    suspend fun getMahallas(@Query("districtId") districtId: Int): List<MahallaOut>

    @GET("objects/{id}/comments")
    suspend fun getComments(@Path("id") id: String): List<CommentOut>

    @POST("objects/{id}/comments")
    suspend fun addComment(@Path("id") id: String, @Body body: CommentCreateRequest): CommentOut

    @Streaming
    @GET("objects/{id}/passport")
    suspend fun getPassport(@Path("id") id: String): ResponseBody

    @Multipart
    @POST("uploads")
    suspend fun upload(@Part file: MultipartBody.Part): UploadResult

    @POST("locations")
    suspend fun reportLocation(@Body location: LatLng)
}

/**
 * Retrofit mijozi. Every call carries the signed-in session's token. The base URL is a setting:
 * the system property "inspektor.api.url", or [baseUrl] set before the first call.
 */
object ApiClient {
    const val DEFAULT_BASE_URL = "http://api.inspektor.local:8000/"

    /** The store whose session signs the calls; each SessionStore registers itself. */
    @Volatile
    var sessionStore: SessionStore? = null

    var baseUrl: String = System.getProperty("inspektor.api.url") ?: DEFAULT_BASE_URL
        set(value) {
            field = value
            built = null
        }

    @Volatile
    private var built: ApiService? = null

    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    val service: ApiService
        get() = built ?: synchronized(this) { built ?: create().also { built = it } }

    private fun create(): ApiService {
        val http = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = sessionStore?.authHeader()
                val request = chain.request().newBuilder()
                if (token != null) request.header("Authorization", token)
                chain.proceed(request.build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(ApiService::class.java)
    }
}
