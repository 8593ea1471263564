package com.beltaria.unity.stripe

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.collectAsState
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.safedk.android.utils.Logger
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okio.Buffer
import okio.sink

class UpdateActivity : AppCompatActivity() {
    // Retries the installation once the user returns from the unknown sources settings screen
    private val activityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        { result ->
            Log.i(TAG, "activityResultLauncher: code = ${result.resultCode}, data = ${result.data}")
            lifecycleScope.launch(CoroutineExceptionHandler { _ , t ->
                Toast.makeText(applicationContext, t.message, Toast.LENGTH_LONG).show()
                finish()
            }) {
                installUpdate()
            }
        }
    )
    private val progress = MutableStateFlow<Float>(0f)

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        WindowCompat.getInsetsController(window, window.decorView).apply {
            hide(WindowInsetsCompat.Type.systemBars())
            hide(WindowInsetsCompat.Type.navigationBars())
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContent {
            UpdateView(progress.collectAsState().value)
        }

        Log.i(TAG, "onCreate; savedInstanceState is null: ${savedInstanceState == null}")
        lifecycleScope.launch(CoroutineExceptionHandler { _ , t ->
            Toast.makeText(applicationContext, t.message, Toast.LENGTH_LONG).show()
            finish()
        }) {
            Log.i(TAG, "onCreate; lifecycleScope launch")
            installUpdate()
        }
    }

    private suspend fun installUpdate() {
        Log.i(TAG, "installUpdate")
        val link = intent.getStringExtra("KEY_UPDATE_LINK")!!
        Log.i(TAG, "installUpdate: link = $link")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                Log.i(TAG, "installUpdate: request permission; package:${packageName}")
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse(String.format("package:%s", packageName))
                }
                activityResultLauncher.launch(intent)
                return
            }
        }

        val apkFile = File(cacheDir, "app.apk")

        if (apkFile.exists()) {
            apkFile.delete()
        }
        Log.i(TAG, "installUpdate: apkFile internal path:${apkFile.path}")

        val request = okhttp3.Request.Builder()
            .url(link)
            .build()
        val response = withContext(Dispatchers.IO) {
            Log.i(TAG, "installUpdate: start app download")
            OkHttpClient.Builder()
                .build()
                .newCall(request).execute()
        }

        if (response.isSuccessful) {
            Log.i(TAG, "installUpdate: app download isSuccessful")

            withContext(Dispatchers.IO + CoroutineExceptionHandler { _, t ->
                Log.i(TAG, "installUpdate: app write: error", t)
            }) {
                Log.i(TAG, "installUpdate: app write: start")

                apkFile.sink().use { fileSink ->
                    val source = response.body!!.source()
                    val sourceLength = response.body!!.contentLength()
                    val buffer = Buffer()
                    var readCount = 0L
                    while (true) {
                        val read = source.read(buffer, DEFAULT_BUFFER_SIZE.toLong())
                        if (read == -1L) {
                            break
                        }
                        fileSink.write(buffer, read)
                        fileSink.flush()
                        readCount += read
                        progress.emit(readCount.toFloat() / sourceLength)
                    }
                }

                Log.i(TAG, "installUpdate: app write: end")
            }

        } else {
            Log.i(TAG, "installUpdate: app download failed: ${response.networkResponse?.message}")
            finish()
        }

        Log.i(TAG, "installUpdate: file size: ${apkFile.length()}")

        if (apkFile.exists()) {
            Log.i(TAG, "installUpdate: file exists")

            val intent = Intent(Intent.ACTION_VIEW)
            val authority = applicationContext.packageName + ".provider"
            val apkUri = FileProvider.getUriForFile(this, authority, apkFile)

            Log.i(TAG, "installUpdate: authority: $authority")
            Log.i(TAG, "installUpdate: apkUri: ${apkUri.path}")

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(applicationContext, intent)
                finish()
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                finish()
            }
        } else {
            Toast.makeText(applicationContext, "install failed :(", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
