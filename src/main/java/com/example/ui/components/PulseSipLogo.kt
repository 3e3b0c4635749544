/*
 * Draws the app logo inside a square surface with rounded corners, a light shadow and a faint
 * border in the theme's primary color. A single Dp value sets both the square's side and its
 * corner radius.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.R

@Composable
fun PulseSipLogo(
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    // The corner radius scales with size, so the default 40.dp gives 11.2.dp corners.
    val shape = RoundedCornerShape(size * 0.28f)
    Surface(
        modifier = modifier.size(size),
        shape = shape,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Clipping to the Surface's shape keeps the cropped image inside the rounded outline
            // instead of squaring off its corners.
            Image(
                painter = painterResource(R.drawable.img_pulsesip_logo),
                contentDescription = "PulseSIP Logo",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
