package com.beltaria.unity.stripe

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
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
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

private const val TAG = "UpdateActivity"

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
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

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

                response.use { apkFile.sink().use { fileSink ->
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
                        // An unknown length (-1) leaves the bar where it is.
                        if (sourceLength > 0) progress.emit(readCount.toFloat() / sourceLength)
                    }
                } }

                Log.i(TAG, "installUpdate: app write: end")
            }

        } else {
            Log.i(TAG, "installUpdate: app download failed: ${response.networkResponse?.message}")
            withContext(Dispatchers.IO) { response.close() }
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
                safedk_Context_startActivity(applicationContext, intent)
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
        fun safedk_Context_startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}

@Composable
fun UpdateView(progress: Float) {
  val transition = rememberInfiniteTransition("steps transition")
  // Animates a Float from 0 to 4 over 3 s, then jumps back to 0. Each whole unit lasts about 750
  // ms and sets how many dots are shown.
  val steps by transition.animateFloat(
    initialValue = 0f,
    targetValue = 4f,
    animationSpec = infiniteRepeatable(
      animation = tween(3_000),
      repeatMode = RepeatMode.Restart
    ),
    label = "steps value"
  )
  // steps is truncated, so 2.7 gives "downloading . .". The text content changes only when steps
  // crosses a whole number.
  val downloadingText by remember(steps) {
    derivedStateOf {
      "downloading" + " .".repeat(steps.toInt())
    }
  }

  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.Center
  ) {
    // Crop fills the whole box while keeping the aspect ratio, cutting off whatever overflows.
    Image(
      painterResource(R.drawable.bg_image),
      contentDescription = "background",
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop
    )
    // background comes before padding, so the gradient also covers the 16 dp and 8 dp margins. It
    // fades from transparent at the top to light gray at the bottom.
    Column(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .background(brush = Brush.verticalGradient(listOf(Color.Transparent, Color.LightGray)))
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      Text(
        text = "DTC update",
        style = MaterialTheme.typography.headlineMedium
      )
      // Passing progress as a lambda lets the indicator read it when it draws.
      LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier
          .fillMaxWidth()
          .requiredHeight(16.dp),
        strokeCap = StrokeCap.Round
      )
      Text(
        text = downloadingText,
        style = MaterialTheme.typography.bodyMedium
      )
    }
  }
}
