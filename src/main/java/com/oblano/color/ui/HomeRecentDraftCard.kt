/*
 * Renders the home screen's recent-draft card and a centered footer line, and loads the bitmaps
 * they show. A draft card first reads a cached thumbnail for the draft's image path. If the cache
 * has none, it decodes a 256 px thumbnail off the main thread through loadDraftThumbnail
 * (LoadDraftThumbnail.kt), which also fills the cache. The card also counts how many adjustment
 * groups are non-neutral and shows that count as a badge. loadStyleReferencePreview decodes a
 * bundled asset JPEG, caps its longer edge at 512 pixels keeping its proportions, and returns null
 * on any failure.
 */
package com.oblano.color.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblano.color.data.Draft
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Shows one draft as a 116×152 dp tile. Children of the Box draw in order, so the image sits at
 * the bottom of the stack, followed by the badge, then the gradient, then the title text on top.
 * Tapping anywhere on the tile calls onClick.
 */
@Composable
internal fun HomeRecentDraftCard(draft: Draft, onClick: () -> Unit) {
    val context = LocalContext.current
    // Keying remember on the image path resets the state whenever the card is reused for a draft
    // with a different path. The state starts from the cache lookup, so a cached thumbnail appears
    // on the first frame with no placeholder.
    var thumbnail by remember(draft.imagePath) {
        mutableStateOf(DraftThumbnails.getImageBitmap(draft.imagePath))
    }
    // The effect restarts on the same key as the state above. It only decodes when the cache
    // lookup came back empty. The decode runs on Dispatchers.IO, and assigning the result triggers
    // recomposition. A null result leaves the placeholder text in place.
    LaunchedEffect(draft.imagePath) {
        if (thumbnail == null) {
            thumbnail = withContext(Dispatchers.IO) { loadDraftThumbnail(context, draft) }
        }
    }
    // Number of adjustment groups that differ from their neutral state
    val adjustedKinds = remember(draft.params) {
        // Each entry is one adjustment group, so the count ranges from 0 to 6. For example, a
        // draft with changed tone and two masks counts as 2, no matter how many masks it has.
        listOf(
            !draft.params.isToneNeutral,
            !draft.params.curves.isIdentity,
            !draft.params.isHslNeutral,
            draft.params.masks.isNotEmpty(),
            !draft.params.retouch.isNeutral,
            draft.params.repairs.isNotEmpty()
        ).count { it }
    }
    Box(
        Modifier
            .width(116.dp)
            .height(152.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Palette.surfaceSunken)
            .border(1.2.dp, Palette.cardBorder, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
    ) {
        // Until a bitmap is available, a centered loading label fills the tile instead of the
        // image.
        thumbnail?.let { thumb ->
            Image(
                bitmap = thumb,
                contentDescription = "草稿缩略图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } ?: Text(
            "加载中",
            color = Palette.textTertiary,
            fontSize = 10.sp,
            modifier = Modifier.align(Alignment.Center)
        )
        // The badge is omitted entirely for an untouched draft, so a zero count is never
        // displayed.
        if (adjustedKinds > 0) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.56f),
                border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.2f))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Box(
                        Modifier
                            .size(4.dp)
                            .background(Palette.accent, CircleShape)
                    )
                    Text(
                        "$adjustedKinds 项",
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        // This 58 dp bottom gradient goes from transparent to 82% black. It keeps the white title
        // and exposure text legible over light images, which is why it is drawn before the Column.
        Box(
            Modifier
                .fillMaxWidth()
                .height(58.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.82f))
                    )
                )
        )
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 9.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title prefers the assisted preset's name, then the assisted style's name, and
            // otherwise uses a fixed manual label, which also covers drafts with no assisted data.
            val title = draft.assisted?.preset?.name ?: draft.assisted?.style?.name ?: "手动暗房"
            Text(
                text = title,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Exposure is shown only when it is not exactly zero. The format always carries a sign
            // and one decimal, so 0.5 prints as "+0.5 EV" and -1.0 as "-1.0 EV". Locale.US keeps
            // the decimal point a dot on every device.
            if (draft.params.exposure != 0.0f) {
                Text(
                    String.format(Locale.US, "%+.1f EV", draft.params.exposure),
                    color = Palette.accent,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Lays out a single centered row of dot, name, hairline, tagline, dot. The texts do not wrap and
 * are ellipsized, so the row keeps one line on narrow screens.
 */
@Composable
private fun OblaNoFooter() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp, horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally)
    ) {
        Text(
            text = "·",
            color = Palette.textTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Light
        )
        Text(
            text = "SAMPLE STUDIO",
            color = Palette.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 2.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
        Box(
            Modifier
                .width(16.dp)
                .height(0.5.dp)
                .background(Palette.textTertiary.copy(alpha = 0.55f))
        )
        Text(
            text = "SAMPLE TAGLINE",
            color = Palette.textTertiary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.6.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = "·",
            color = Palette.textTertiary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Light
        )
    }
}

/**
 * Any exception from opening or decoding the asset is turned into null by runCatching. Callers
 * therefore only need to handle a missing preview.
 */
private fun loadStyleReferencePreview(context: Context): Bitmap? {
    return runCatching {
        // The stream is closed by use before scaling. A null decode skips the scaling step and
        // yields null.
        context.assets.open("style_references/sony_v_series_positive.jpg").use {
            BitmapFactory.decodeStream(it)
        }?.let { bitmap ->
            val scale = (512f / maxOf(bitmap.width, bitmap.height)).coerceAtMost(1f)
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                (bitmap.height * scale).roundToInt().coerceAtLeast(1),
                true
            )
        }
    }.getOrNull()
}
