package com.beltaria.unity.stripe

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
