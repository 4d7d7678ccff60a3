/*
 * Shows one of five views, chosen from access, error, loading and list state: a permission prompt,
 * a retry button, a spinner, an empty note or a three-column grid of the device's images. Access
 * is checked for READ_MEDIA_IMAGES at start, after the permission dialog returns and on every
 * resume. Any change to access or to reloadKey reruns the loader on the IO dispatcher. The loader
 * is given the shared error state, which the retry branch shows and the next load clears.
 * GalleryThumbnail draws one image, reading the GalleryThumbnails cache first and loading on IO
 * only on a miss.
 */
package com.oblano.color.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The phone's photos (MediaStore, newest first) in a grid; a tap hands the photo to [onPick].
 * Without READ_MEDIA_IMAGES it asks for it and offers the app's settings page; a failed read
 * offers a retry.
 */
@Composable
fun GalleryScreen(onBack: () -> Unit, onPick: (Uri) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A local function, so each call reads the permission as it stands at that moment instead of a
    // cached result.
    fun granted() = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
    // Starts from the check at first composition; afterwards the launcher result and each resume
    // update it.
    var hasAccess by remember { mutableStateOf(granted()) }
    // Bumping this counter reruns the loader even when access has not changed; both the resume
    // observer and the retry button do this.
    var reloadKey by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var uris by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Access counts as granted if any requested permission came back true, or if the plain check
    // passes now.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        hasAccess = result.values.any { it } || granted()
    }
    // Coming back from the system settings page re-checks access and reloads the list.
    DisposableEffect(lifecycleOwner) {
        // Adding an observer replays events up to the current state, so an already resumed screen
        // gets ON_RESUME at once; that bumps reloadKey and restarts the first load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasAccess = granted()
                reloadKey++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's cleanup, which runs when lifecycleOwner changes or the screen
        // leaves composition.
        GalleryLifecycleDisposable(lifecycleOwner, observer)
    }
    // Asks only once, on first composition, and only if access is missing; any later request goes
    // through the permission content shown below.
    LaunchedEffect(Unit) { if (!hasAccess) requestGalleryAccess(permissionLauncher) }
    LaunchedEffect(hasAccess, reloadKey) {
        // With no access there is no load; the effect runs again when hasAccess turns true.
        if (!hasAccess) return@LaunchedEffect
        // Clears the old error first, so the error branch gives way while the new load runs.
        error.value = null
        loading = true
        // The list is replaced as a whole, so the previous list stays on screen until the new one
        // arrives.
        uris = withContext(Dispatchers.IO) { loadImageUris(context, error) }
        loading = false
    }

    MorandiBackground {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 16.dp)) {
            MorandiPageHeader("选择照片", if (hasAccess) "${uris.size} 张照片" else null, onBack, Modifier.padding(vertical = 10.dp))
            // Order matters: missing access outranks an error, and an error outranks loading. The
            // spinner shows only while no list exists yet, so a reload keeps the old grid visible.
            when {
                !hasAccess -> Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    GalleryPermissionContent(context, permissionLauncher)
                }
                // Retry only bumps reloadKey; the load effect then clears the error and queries
                // again.
                error.value != null -> TextButton(onClick = { reloadKey++ }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    GalleryRetryLabel(error)
                }
                loading && uris.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Palette.accent, strokeWidth = 2.dp)
                }
                uris.isEmpty() -> Text("相册里还没有照片", color = Palette.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 24.dp))
                else -> {
                    val cell = GalleryItemContent(uris, onPick)
                    LazyVerticalGrid(
                        GridCells.Fixed(3),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Items are addressed by index, and GalleryItemKey builds their keys from
                        // the list and each Uri's string form.
                        items(uris.size, key = GalleryItemKey({ it.toString() }, uris)) { index -> with(cell) { invoke(index) } }
                    }
                }
            }
        }
    }
}

/** One cell's thumbnail, loaded once and kept in GalleryThumbnails. */
@Composable
internal fun GalleryThumbnail(uri: Uri, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val key = uri.toString()
    // Keyed on the Uri string, so a cell that gets a new Uri starts again from the cache instead
    // of keeping the old image.
    var image by remember(key) { mutableStateOf<ImageBitmap?>(GalleryThumbnails.getImageBitmap(key)) }
    LaunchedEffect(key) {
        // Loads only on a cache miss; an image already taken from the cache is not read again.
        if (image == null) image = withContext(Dispatchers.IO) { loadThumbnail(key, context, uri) }
    }
    Box(modifier.background(Palette.surfaceHigh)) {
        image?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
