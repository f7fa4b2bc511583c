/*
 * Runs a photo import for a new note in three stages: the camera app captures, then a crop editor
 * with 90° rotation, then saving. The outer composable keeps a saveable stage and capture file in
 * the app cache. The camera app writes into that file through a FileProvider URI, and a successful
 * result moves the stage to CROP, where a downscaled decode feeds CropEditor. CropEditor keeps its
 * frame in display pixels, maps it to bitmap pixels on confirm and returns the cut bitmap, which
 * is stored as a photo note via NotesApp.repo before onDone gets its id. Each cancel or failure
 * path shown deletes the capture file before calling onCancel.
 */
package com.brironor.app.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.core.content.FileProvider
import com.brironor.app.NotesApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Komplette Foto-Import-Seite:
 *
 *  1. Direkt beim Aufruf öffnet sich die Kamera ([ActivityResultContracts.TakePicture]).
 *  2. Danach startet ein Crop-Editor mit integriertem Drehen um 90°.
 *  3. Nach dem Bestätigen wird gespeichert und [onDone] aufgerufen.
 */
@Composable
fun CameraImportFlow(
    folderId: String?,
    onDone: (noteId: String) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // Used only to run the save after confirm, so the work is tied to this composable's lifetime
    // rather than to the CROP branch that leaves composition once the stage turns to SAVING.
    val scope = rememberCoroutineScope()
    // Saved with the activity, so a capture survives its recreation while the camera app is open.
    // A save that the recreation cancelled is restored as the crop step, to be confirmed again.
    var stage by rememberSaveable(stateSaver = Saver({ if (it == CameraStage.SAVING) CameraStage.CROP else it }, { it })) {
        mutableStateOf(CameraStage.CAPTURING)
    }
    // Restored with the stage after recreation; java.io.File is Serializable, so it can be saved.
    // A non-null value also tells the launch effect below that a capture is already under way.
    var captureFile by rememberSaveable { mutableStateOf<java.io.File?>(null) }

    // The result callback reads captureFile at call time, so the file must be set before launch;
    // ok is true only when the camera app reports that it wrote to the URI.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = captureFile
        // The exists check also covers a true result for which no file was written; in that case
        // nothing is cropped and the flow ends as a cancel.
        if (ok && f != null && f.exists()) {
            stage = CameraStage.CROP
        } else {
            f?.delete()
            onCancel()
        }
    }

    // Beim Eintritt sofort die Kamera öffnen (nicht erneut, wenn eine Aufnahme schon läuft)
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs again after activity recreation, and the restored file
        // prevents a second camera launch while the first result is still pending.
        if (captureFile != null) return@LaunchedEffect
        // The FileProvider authority packageName + ".fileprovider" must be declared with a path
        // that covers this cache subfolder, otherwise getUriForFile throws
        // IllegalArgumentException.
        val dir = java.io.File(context.cacheDir, "camera").apply { mkdirs() }
        // The millisecond timestamp gives each capture its own file name inside the camera cache
        // folder.
        val f = java.io.File(dir, "capture_${System.currentTimeMillis()}.jpg")
        captureFile = f
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
        // launch can throw, for example ActivityNotFoundException when no app handles the capture
        // intent; the empty file is then removed and the flow is cancelled.
        runCatching { takePicture.launch(uri) }.onFailure {
            f.delete(); onCancel()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // CAPTURING and SAVING show only a spinner with a label; CROP decodes and edits the
        // captured photo.
        when (stage) {
            CameraStage.CAPTURING -> {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                Text("Kamera wird geöffnet…", color = Color.White, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.align(Alignment.Center).padding(top = 48.dp))
            }
            CameraStage.SAVING -> {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                Text("Notiz wird erstellt…", color = Color.White, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.align(Alignment.Center).padding(top = 48.dp))
            }
            CameraStage.CROP -> {
                // file is non-null here because CROP is reached only after a successful capture
                // with a set file, or restored together with that file.
                val file = captureFile
                // Held inside the CROP branch, so leaving CROP, for example on SAVING, drops the
                // decoded bitmap, and a restored CROP decodes it again.
                var bitmap by remember { mutableStateOf<Bitmap?>(null) }
                LaunchedEffect(file) {
                    // Decoding runs off the main thread and is capped at 2048 px per side, which
                    // limits the memory of the bitmap that the editor and its rotation copies work
                    // on.
                    bitmap = withContext(Dispatchers.IO) { decodeSampled(file!!, 2048) }
                    // A photo that cannot be decoded ends the flow like a cancelled capture.
                    if (bitmap == null) { captureFile?.delete(); onCancel() }
                }
                val bmp = bitmap
                if (bmp == null) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
                } else {
                    // Confirming switches to SAVING first, which removes the editor and shows the
                    // saving spinner while the note is written in the outer coroutine scope.
                    CropEditor(
                        bitmap = bmp,
                        onCancel = { captureFile?.delete(); onCancel() },
                        onConfirm = { cropped ->
                            stage = CameraStage.SAVING
                            scope.launch {
                                // The cropped photo becomes a canvas note in the target folder
                                // (null = top level); its id is handed on. The capture file is
                                // deleted only after onDone returns.
                                val title = "Foto " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date())
                                // The title is "Foto " followed by the current day.month.year
                                // hours:minutes, formatted with the device locale.
                                val meta = NotesApp.repo.createPhotoNote(title, folderId, cropped)
                                onDone(meta.id)
                                captureFile?.delete()
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Crop-Editor. Zeigt das Foto mit einem ziehbaren Rahmen + 4 Eckgriffen;
 * das Zuschneiden wird live in Canvas dargestellt.
 * Drehung um 90° per Knopf in der Unterleiste.
 */
@Composable
private fun CropEditor(
    bitmap: Bitmap,
    onCancel: () -> Unit,
    onConfirm: (Bitmap) -> Unit,
) {
    val density = LocalDensity.current
    // The working copy; rotation replaces it with a new bitmap, and the frame and display size are
    // derived again from it.
    var current by remember { mutableStateOf(bitmap) }
    // Anzeige-Größe des Bildes im Container (in px), proportional zur Bitmap
    var dispW by remember { mutableStateOf(0f) }
    var dispH by remember { mutableStateOf(0f) }
    // Crop-Rahmen-Koordinaten in px (innerhalb der Anzeige)
    var cropLeft by remember { mutableStateOf(0f) }
    var cropTop by remember { mutableStateOf(0f) }
    var cropRight by remember { mutableStateOf(0f) }
    var cropBottom by remember { mutableStateOf(0f) }

    Column(Modifier.fillMaxSize().background(Color.Black), verticalArrangement = Arrangement.Top) {
        // Oben: Titel + Abbrechen
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = onCancel) {
                Icon(Icons.Rounded.Close, contentDescription = "Abbrechen", tint = Color.White)
            }
            Spacer(Modifier.weight(1f))
            Text("Foto zuschneiden", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(48.dp))
        }

        // Bildbereich
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(16.dp)
            , contentAlignment = Alignment.Center) {
            // Fits the bitmap into the padded area by aspect ratio: 900×1200 px available and a
            // 1536×2048 bitmap give aspect 0.75, h = 1200 for w = 900, so it fills the area; a
            // 2048×1536 bitmap gives w = 900 and h = 675.
            val maxW = with(density) { maxWidth.toPx() }
            val maxH = with(density) { maxHeight.toPx() }
            val aspect = current.width.toFloat() / current.height.toFloat()
            var w = maxW; var h = w / aspect
            if (h > maxH) { h = maxH; w = h * aspect }
            // Written during composition so that the drag handlers and the confirm mapping use the
            // size of the latest layout.
            dispW = w; dispH = h
            val sizeDpW = with(density) { w.toDp() }
            val sizeDpH = with(density) { h.toDp() }

            // Initialer Crop-Rahmen = ganze Anzeige
            LaunchedEffect(current) {
                cropLeft = 0f; cropTop = 0f; cropRight = w; cropBottom = h
            }

            // The box has exactly the fitted image size, so the crop coordinates and the image
            // share one origin.
            Box(Modifier.size(sizeDpW, sizeDpH)
                .pointerInput(Unit) {
                    // Ganzen Rahmen innerhalb der Anzeige verschieben
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Moving keeps the frame size and clamps the left/top edge: with dispW
                        // 900, a width of 600 and left 250, a drag of +100 gives 350, clamped to
                        // 300, so right becomes 900.
                        val cw = cropRight - cropLeft
                        val ch = cropBottom - cropTop
                        val nl = (cropLeft + drag.x).coerceIn(0f, (dispW - cw).coerceAtLeast(0f))
                        val nt = (cropTop + drag.y).coerceIn(0f, (dispH - ch).coerceAtLeast(0f))
                        cropLeft = nl; cropTop = nt; cropRight = nl + cw; cropBottom = nt + ch
                    }
                }) {
                // FillBounds does not distort, because the box already has the bitmap's aspect
                // ratio.
                Image(
                    bitmap = current.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )

                // Canvas zeichnet Abdunkelung, Rahmen und Eckgriffe
                Canvas(Modifier.fillMaxSize()) {
                    // Clamped only for drawing, so an outdated frame is never drawn outside the
                    // image area; the stored values are left unchanged.
                    val l = cropLeft.coerceIn(0f, size.width)
                    val t = cropTop.coerceIn(0f, size.height)
                    val r = cropRight.coerceIn(0f, size.width)
                    val b = cropBottom.coerceIn(0f, size.height)

                    // Abgedunkelte Außenbereiche
                    val darkAlpha = Color.Black.copy(alpha = 0.55f)
                    // The four shades do not overlap: full-width strips above t and below b, then
                    // left and right strips only between t and b.
                    drawRect(darkAlpha, topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
                        size = androidx.compose.ui.geometry.Size(size.width, t))
                    drawRect(darkAlpha, topLeft = androidx.compose.ui.geometry.Offset(0f, b),
                        size = androidx.compose.ui.geometry.Size(size.width, size.height - b))
                    drawRect(darkAlpha, topLeft = androidx.compose.ui.geometry.Offset(0f, t),
                        size = androidx.compose.ui.geometry.Size(l, b - t))
                    drawRect(darkAlpha, topLeft = androidx.compose.ui.geometry.Offset(r, t),
                        size = androidx.compose.ui.geometry.Size(size.width - r, b - t))

                    // Rahmen + Eckgriffe
                    drawRect(
                        color = Color.White,
                        topLeft = androidx.compose.ui.geometry.Offset(l, t),
                        size = androidx.compose.ui.geometry.Size(r - l, b - t),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                    // The painted dot is 7 dp in radius, while the touch target below is a 28 dp
                    // box, larger than the dot.
                    val handleR = 7.dp.toPx()
                    for (corner in listOf(
                        androidx.compose.ui.geometry.Offset(l, t),
                        androidx.compose.ui.geometry.Offset(r, t),
                        androidx.compose.ui.geometry.Offset(l, b),
                        androidx.compose.ui.geometry.Offset(r, b),
                    )) {
                        drawCircle(Color.White, radius = handleR, center = corner)
                        drawCircle(Color.Black.copy(alpha = 0.35f), radius = handleR,
                            center = corner, style = Stroke(width = 1.dp.toPx()))
                    }
                }

                // Ziehbare Eckgriffe (Touch-Targets über dem Canvas)
                val handleOff = with(density) { 14.dp.toPx() }
                // Minimum frame width and height; each handle stops its edge this far from the
                // opposite edge.
                val minCrop = with(density) { 40.dp.toPx() }
                // Offsets are lambdas read during layout, so handle positions follow the frame
                // state; the top-left handle moves left and top only, e.g. right 500 and minCrop
                // 105 px allow left up to 395.
                CropHandle(offset = { IntOffset((cropLeft - handleOff).roundToInt(), (cropTop - handleOff).roundToInt()) }) { dx, dy ->
                    cropLeft = (cropLeft + dx).coerceIn(0f, cropRight - minCrop)
                    cropTop = (cropTop + dy).coerceIn(0f, cropBottom - minCrop)
                }
                CropHandle(offset = { IntOffset((cropRight - handleOff).roundToInt(), (cropTop - handleOff).roundToInt()) }) { dx, dy ->
                    cropRight = (cropRight + dx).coerceIn(cropLeft + minCrop, dispW)
                    cropTop = (cropTop + dy).coerceIn(0f, cropBottom - minCrop)
                }
                CropHandle(offset = { IntOffset((cropLeft - handleOff).roundToInt(), (cropBottom - handleOff).roundToInt()) }) { dx, dy ->
                    cropLeft = (cropLeft + dx).coerceIn(0f, cropRight - minCrop)
                    cropBottom = (cropBottom + dy).coerceIn(cropTop + minCrop, dispH)
                }
                CropHandle(offset = { IntOffset((cropRight - handleOff).roundToInt(), (cropBottom - handleOff).roundToInt()) }) { dx, dy ->
                    cropRight = (cropRight + dx).coerceIn(cropLeft + minCrop, dispW)
                    cropBottom = (cropBottom + dy).coerceIn(cropTop + minCrop, dispH)
                }
            }
        }

        // Unterleiste: Abbrechen · Drehen · Weiter
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // Both cancel buttons call the same onCancel; the caller deletes the capture file.
            TextButton(onClick = onCancel, content = { Text("Abbrechen", color = Color.White) })
            Spacer(Modifier.weight(1f))
            // postRotate(90f) turns the image clockwise and swaps width and height; the filter
            // flag smooths the result, and the new bitmap resets the frame through the effect
            // keyed on current.
            IconButton(onClick = {
                // Drehen um 90°
                val m = android.graphics.Matrix().apply { postRotate(90f) }
                current = Bitmap.createBitmap(current, 0, 0, current.width, current.height, m, true)
            }) { Icon(Icons.Rounded.Add, contentDescription = "Drehen", tint = Color.White) }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    // Crop von Anzeige- in Bildkoordinaten umrechnen und zurückgeben
                    val sx = current.width / dispW; val sy = current.height / dispH
                    val x = (cropLeft * sx).roundToInt().coerceIn(0, current.width - 2)
                    val y = (cropTop * sy).roundToInt().coerceIn(0, current.height - 2)
                    val w = ((cropRight - cropLeft) * sx).roundToInt().coerceIn(2, current.width - x)
                    val h = ((cropBottom - cropTop) * sy).roundToInt().coerceIn(2, current.height - y)
                    val out = Bitmap.createBitmap(current, x, y, w, h)
                    onConfirm(out)
                },
                shape = RoundedCornerShape(14.dp),
            ) { Text("Weiter") }
        }
    }
}

/**
 * An invisible 28 dp touch target placed by a layout-time offset; it reports raw drag deltas and
 * leaves all limits to the caller.
 */
@Composable
private fun CropHandle(
    offset: () -> IntOffset,
    onDrag: (dx: Float, dy: Float) -> Unit,
) {
    Box(
        Modifier.offset { offset() }.size(28.dp)
            .background(Color.Transparent, CircleShape)
            .pointerInput(Unit) {
                // Consuming each change stops the image box's own drag detector from also moving
                // the whole frame during a handle drag.
                detectDragGestures { change, drag ->
                    change.consume()
                    onDrag(drag.x, drag.y)
                }
            },
    )
}

/**
 * Two-pass decode: a bounds-only pass, then a sampled full decode. BitmapFactory returns null for
 * unreadable data, and runCatching turns any throwable into null as well.
 */
private fun decodeSampled(file: java.io.File, maxDim: Int): Bitmap? = runCatching {
    // With inJustDecodeBounds only outWidth and outHeight are filled in, and no pixels are loaded.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, opts)
    var s = 1
    // Doubles the sample size until both sides fit: 4000×3000 with maxDim 2048 stops at s = 2,
    // giving 2000×1500. Sizes that could not be read (-1) leave s at 1.
    while (opts.outWidth / s > maxDim || opts.outHeight / s > maxDim) s *= 2
    BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
        inSampleSize = s; inPreferredConfig = Bitmap.Config.ARGB_8888
    })
}.getOrNull()
