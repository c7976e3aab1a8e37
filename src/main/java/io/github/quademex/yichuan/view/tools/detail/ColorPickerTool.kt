/*
 * Lets the user choose an image with the system document picker, shows it letterboxed in a 4:3
 * box, and reports the colour of the tapped pixel as HEX, RGB and HSL, with a button that copies
 * the HEX. ColorPickerTool keeps all screen state in remembered MutableStates: the picker callback
 * hands them to loadPickedImage, and PickerTapHandler receives the tap-related ones. decodeSampled
 * separately turns a content URI into a DecodeResult holding a size-capped software bitmap plus
 * the header dimensions. Tap mapping and the on-screen marker both rebuild the same
 * ContentScale.Fit layout through fittedRect, so mapTapToPixel and pixelToDisplay invert each
 * other for a given box size.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import kotlinx.coroutines.launch
import android.graphics.Color as AColor

/**
 * Caps the longest decoded side; at four bytes per pixel a 2048 × 2048 bitmap is 2048 × 2048 × 4 =
 * 16 MB, however large the source file is.
 */
private const val MAX_DECODED_SIDE = 2048

/** 预览框的宽高比。 */
private val ImageBoxAspect = 4f / 3f

/**
 * 图片取色：选图 → 解码 → 点图取像素 → 显示 HEX/RGB/HSL，可复制 HEX。
 */
@Composable
internal fun ColorPickerTool() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are shared: loadPickedImage receives image, busy, error, pickColor, pickPos and
    // copiedHex, and PickerTapHandler receives pickPos, pickColor and copiedHex, so the composable
    // mostly reads them.
    val image = remember { mutableStateOf<PickedImage?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val pickColor = remember { mutableStateOf<Int?>(null) }
    val pickPos = remember { mutableStateOf<IntOffset?>(null) }
    val copiedHex = remember { mutableStateOf<String?>(null) }

    // 用系统文件选择器（OpenDocument）选图，不需要相册权限。
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        error.value = null
        if (uri == null) return@rememberLauncherForActivityResult // 取消拣选也是正常路径，不报错
        // Set before launching so the pick button is disabled at once, which prevents a second
        // decode from starting while one is in flight.
        busy.value = true
        // 解码在 IO 线程；loadPickedImage 落结果并在成功、失败两路都关掉 busy。
        scope.launch { loadPickedImage(image, pickColor, pickPos, context, uri, busy, copiedHex, error) }
    }

    // Reading into local vals gives one consistent value for the whole pass and lets Kotlin
    // smart-cast the null checks below, which it cannot do on MutableState.value.
    val img = image.value
    val argb = pickColor.value
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard("图片", Icons.Filled.Palette) {
            if (img == null) {
                Text(
                    "还没有选图。点下面的按钮，用系统的文件选择器挑一张 —— 不需要相册权限，系统只把" +
                        "你这张图的读权限交给本应用。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                val bitmap = img.bitmap
                // Keyed on the bitmap so the ImageBitmap wrapper is rebuilt only when a new image
                // arrives, not on every recomposition after a tap.
                val ib = remember(bitmap) { bitmap.asImageBitmap() }
                val pos = pickPos.value

                Box(contentAlignment = Alignment.TopStart) {
                    Image(
                        bitmap = ib,
                        contentDescription = "已选图片，点击任意位置取色",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(ImageBoxAspect)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            // 点按位置映射回像素坐标并取色；落在图片外的留白上则忽略。
                            .pointerInput(bitmap, PickerTapHandler(bitmap, pickPos, pickColor, copiedHex)),
                    )
                    if (pos != null) {
                        // matchParentSize gives the Canvas the same size as the Image box, so
                        // fittedRect recomputes exactly the Fit rectangle the image is drawn in,
                        // and the marker sits on the tapped pixel.
                        Canvas(Modifier.matchParentSize()) {
                            val markerCenter = pixelToDisplay(pos.x, pos.y, size.width, size.height, bitmap.width, bitmap.height)
                            // The wider dark ring is drawn first and the thinner white ring over
                            // it, so the marker stays visible on both light and dark pixels.
                            drawCircle(Color.Black.copy(alpha = 0.65f), radius = 11f, center = markerCenter, style = Stroke(width = 4f))
                            drawCircle(Color.White, radius = 11f, center = markerCenter, style = Stroke(width = 2f))
                            // The crosshair ticks start just outside the ring's radius of 11 and
                            // run 6 px further, leaving the picked pixel itself uncovered.
                            val inner = 13f
                            val outer = 19f
                            drawLine(Color.White, Offset(markerCenter.x - inner, markerCenter.y), Offset(markerCenter.x - outer, markerCenter.y), strokeWidth = 2f)
                            drawLine(Color.White, Offset(markerCenter.x + inner, markerCenter.y), Offset(markerCenter.x + outer, markerCenter.y), strokeWidth = 2f)
                            drawLine(Color.White, Offset(markerCenter.x, markerCenter.y - inner), Offset(markerCenter.x, markerCenter.y - outer), strokeWidth = 2f)
                            drawLine(Color.White, Offset(markerCenter.x, markerCenter.y + inner), Offset(markerCenter.x, markerCenter.y + outer), strokeWidth = 2f)
                        }
                    }
                }

                DenseFactRow("原图像素", fmt("%d × %d", img.originalW, img.originalH))
                DenseFactRow("解码后", fmt("%d × %d", bitmap.width, bitmap.height))
                if (img.exifRotated) {
                    DenseFactRow("EXIF 方向", "已转正（原文件是斜存的）")
                }
                // 解码尺寸小于原图时提示已降采样，并给出全尺寸解码所需的内存。
                if (bitmap.width < img.originalW || bitmap.height < img.originalH) {
                    // Converting to Double before multiplying avoids Int overflow on huge headers:
                    // for example, 30000 × 20000 × 4 exceeds Int.MAX_VALUE. For 4000 × 3000 the
                    // result is about 45.8, shown as "46 MB".
                    val fullArgb8888Mb = img.originalW.toDouble() * img.originalH * 4 / (1024 * 1024)
                    Text(
                        "已降采样。原图按 ARGB_8888 全解会占 ${fmt("%.0f MB", fullArgb8888Mb)}，" +
                            "一张手机原图就够把进程撑爆。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedButton(
                    onClick = { picker.launch(arrayOf("image/*")) },
                    enabled = !busy.value,
                ) { Text(if (img == null) "选一张图片" else "换一张") }
                if (busy.value) {
                    YichuanIndeterminateRing(
                        size = RingSize.Inline,
                        contentDescription = "正在解码…",
                        labelStyle = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            error.value?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        FactCard("取到的颜色", Icons.Filled.ColorLens) {
            if (argb == null) {
                Text(
                    if (img == null) "选中图片后，点图片上任意一点就能取到那一像素的颜色。"
                    else "点一下上面图片里想取的位置。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // These helpers unpack the 8-bit channels from the packed ARGB int that pickColor
                // holds.
                val r = AColor.red(argb)
                val g = AColor.green(argb)
                val b = AColor.blue(argb)
                val a = AColor.alpha(argb)
                // The HEX string carries RGB only; alpha is reported separately in the line under
                // the swatch.
                val hex = fmt("#%02X%02X%02X", r, g, b)
                // fillHsl writes into an out-array, so a fresh three-slot array is allocated and
                // filled in one expression.
                val hsl = FloatArray(3).also { fillHsl(argb, it) }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(argb))
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp)),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(hex, style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Monospace)
                        Text(
                            if (a == 255) "不透明" else "不透明度 $a / 255",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                DenseFactRow("HEX", hex)
                DenseFactRow("RGB", "$r, $g, $b")
                // Saturation and lightness arrive as 0..1 and are scaled to percent here; hue is
                // rounded to whole degrees by %.0f.
                DenseFactRow("HSL", fmt("%.0f°, %.1f%%, %.1f%%", hsl[0], hsl[1] * 100f, hsl[2] * 100f))
                // pickPos is zero-based, so one is added to show one-based row and column numbers;
                // y gives the row and x the column.
                pickPos.value?.let { p -> DenseFactRow("像素位置", fmt("第 %d 行，第 %d 列", p.y + 1, p.x + 1)) }

                // Copying happens first, then copiedHex is set so the confirmation line below
                // names the value just placed on the clipboard.
                Button(
                    onClick = {
                        copyToClipboard(context, hex)
                        copiedHex.value = hex
                    },
                ) { Text("复制 HEX") }
                copiedHex.value?.let { h ->
                    Text("已放进剪贴板：$h", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                }

                Text(
                    // HSL 的 H 在饱和度为 0 时无定义。
                    "HSL 的 H 对纯灰、纯黑没有意义 —— 饱和度是 0 时色相是任意值，平台统一报 0°。" +
                        "取到的是你点的那一点附近的真实像素（已降采样，不做平均），细线和抗锯齿边缘" +
                        "可能取不到你眼睛看到的那一像素。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        FactCard("说明") {
            Text(
                "这是本工具自己渲染的预览，不是对别的 app 屏幕的取色 —— Android 的系统取色要 root，不会给。" +
                    "颜色只满足解码时的色彩空间，Android 不保证嵌入颜色描述文件，取值应视作 sRGB 近似；" +
                    "半透明会排版预乘到黑底（1 位 alpha 漏底）再反解。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * 解码到最长边 ≤ [MAX_DECODED_SIDE] 的样本。采样率在读到图片头（原图尺寸）后设定，
 * 在像素解出前生效。内存不足和其他解码异常都转成给用户看的提示。
 */
internal fun decodeSampled(context: Context, uri: Uri): DecodeResult {
    // ow and oh are vars because the header listener lambda assigns them; the listener runs inside
    // decodeBitmap before any pixels are decoded.
    val resolver = context.contentResolver
    var ow = 0
    var oh = 0
    val bmp: Bitmap? = try {
        val source = ImageDecoder.createSource(resolver, uri)
        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            // 记下原图尺寸，用于"原图像素"一行。
            ow = info.size.width
            oh = info.size.height
            // For example, a 4000 × 3000 header gives sampleFor = 2, so roughly half-size pixels
            // are decoded instead of scaling after a full decode.
            decoder.setTargetSampleSize(sampleFor(ow, oh))
            // 软件位图 —— 取色要 getPixel，硬件位图读不了像素。
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } catch (e: OutOfMemoryError) {
        // OutOfMemoryError must be caught before the Throwable clause; otherwise the general
        // handler would swallow it and show the generic message.
        return DecodeResult.Failed("这张图太大，设备内存不够。换一张小一点的，或重启应用再试。")
    } catch (e: Throwable) {
        // 其余任何解码失败都转成提示，不让应用崩。
        return DecodeResult.Failed("解不开这张图：${e.message ?: e::class.java.simpleName}")
    }
    if (bmp == null) return DecodeResult.Failed("这个文件打不开 —— 可能不是图片，或者格式这台设备不认识。换成 JPEG 或 PNG 再试。")
    // ow and oh are the header dimensions, while bmp has the sampled size; the UI compares the two
    // to decide whether to show the downsampling note.
    return DecodeResult.Ok(PickedImage(bmp, ow, oh, false))
}

/** 取最小的 2 的幂 n，使 max(w,h)/n ≤ [MAX_DECODED_SIDE]。 */
private fun sampleFor(w: Int, h: Int): Int {
    // Doubles until integer division brings the longest side to MAX_DECODED_SIDE or below. For
    // example, 8192 gives 4096 at s = 2 and 2048 at s = 4, so it returns 4; 4100 gives 2050 at s =
    // 2, so it also needs 4.
    var s = 1
    while (maxOf(w, h) / s > MAX_DECODED_SIDE) s *= 2
    return s
}

/** 按 EXIF 方向把 bitmap 转正；读不到方向或变换失败时返回原图。 */
private fun applyExifOrientation(resolver: ContentResolver, uri: Uri, bmp: Bitmap): Bitmap {
    val orientation = try {
        resolver.openInputStream(uri)?.use { stream ->
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
    } catch (e: Throwable) {
        ExifInterface.ORIENTATION_NORMAL
    }
    if (orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL) return bmp
    val m = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            m.postRotate(90f)
            m.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            m.postRotate(270f)
            m.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
        else -> return bmp
    }
    return try {
        Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    } catch (e: Throwable) {
        bmp
    }
}

/** ContentScale.Fit 布局：按宽高比居中放进 [boxW]×[boxH]，返回图片实际占的区域。 */
private fun fittedRect(boxW: Float, boxH: Float, bmpW: Int, bmpH: Int): Rect {
    // Any non-positive dimension yields Rect.Zero, which callers treat as having no image area.
    if (boxW <= 0f || boxH <= 0f || bmpW <= 0 || bmpH <= 0) return Rect.Zero
    val bmpAspect = bmpW.toFloat() / bmpH
    val boxAspect = boxW / boxH
    val w: Float
    val h: Float
    // A wider image fills the box width and is letterboxed top and bottom; otherwise it fills the
    // height. For example, a 400 × 300 box with a 2000 × 1000 bitmap gives w = 400, h = 200, top =
    // 50.
    if (bmpAspect > boxAspect) { w = boxW; h = boxW / bmpAspect } else { h = boxH; w = boxH * bmpAspect }
    val left = (boxW - w) / 2f
    val top = (boxH - h) / 2f
    return Rect(left, top, left + w, top + h)
}

/** 触点在图片区域内 → 像素坐标；落在图片外的留白上 → null。 */
internal fun mapTapToPixel(tap: Offset, boxW: Float, boxH: Float, bmpW: Int, bmpH: Int): IntOffset? {
    val r = fittedRect(boxW, boxH, bmpW, bmpH)
    // This check returns before coerceIn when the bitmap has zero width or height, where the range
    // 0..-1 would be empty.
    if (r.width <= 0f || r.height <= 0f) return null
    if (!r.contains(tap)) return null
    // Worked through the 400 × 300 box with a 2000 × 1000 bitmap, tap (200, 150) gives px = 200 /
    // 400 × 2000 = 1000 and py = (150 − 50) / 200 × 1000 = 500. coerceIn keeps float rounding at
    // the far edge from producing index bmpW.
    val px = ((tap.x - r.left) / r.width * bmpW).toInt().coerceIn(0, bmpW - 1)
    val py = ((tap.y - r.top) / r.height * bmpH).toInt().coerceIn(0, bmpH - 1)
    return IntOffset(px, py)
}

/** 像素坐标 → 画面上该像素的中心点。 */
private fun pixelToDisplay(px: Int, py: Int, boxW: Float, boxH: Float, bmpW: Int, bmpH: Int): Offset {
    val r = fittedRect(boxW, boxH, bmpW, bmpH)
    // When the bitmap has no pixels there is nothing to centre on, so the marker falls back to the
    // centre of the rectangle that fittedRect returned.
    if (bmpW <= 0 || bmpH <= 0) return r.center
    // Adding 0.5 puts the marker at the pixel's centre rather than its top-left corner. Pixel
    // (1000, 500) in the example above maps to about (200.1, 150.1), back onto the tap.
    val x = r.left + (px + 0.5f) / bmpW * r.width
    val y = r.top + (py + 0.5f) / bmpH * r.height
    return Offset(x, y)
}

private fun copyToClipboard(context: Context, text: String) {
    // If the service cannot be cast to ClipboardManager, the copy quietly does nothing.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("颜色", text))
}

/** 把 [argb] 的 HSL 填进 [out]：h 为 0..360 度，s、l 为 0..1。 */
private fun fillHsl(argb: Int, out: FloatArray) {
    val rf = AColor.red(argb) / 255f
    val gf = AColor.green(argb) / 255f
    val bf = AColor.blue(argb) / 255f
    val max = maxOf(rf, gf, bf)
    val min = minOf(rf, gf, bf)
    // Lightness is the midpoint of the largest and smallest channel, each scaled to 0..1.
    val l = (max + min) / 2f
    val d = max - min
    // With all channels equal (grey, black or white), hue and saturation are set to 0 and only
    // lightness is meaningful.
    if (d == 0f) {
        out[0] = 0f
        out[1] = 0f
        out[2] = l
        return
    }
    // The saturation denominator depends on which half of the lightness range the colour is in.
    // For pure orange (255, 128, 0), l = 0.5 and s = 1 / (1 + 0) = 1.
    val s = d / (if (l > 0.5f) 2f - max - min else max + min)
    // Hue is chosen by which channel is largest, each covering a 120° sector. For (255, 128, 0),
    // red is max, giving (0.502 − 0) / 1 × 60 ≈ 30.1°. Adding 6 when green is below blue keeps the
    // red-sector result from going negative.
    val h = when (max) {
        rf -> ((gf - bf) / d + (if (gf < bf) 6f else 0f))
        gf -> ((bf - rf) / d + 2f)
        else -> ((rf - gf) / d + 4f)
    } * 60f
    out[0] = h % 360f
    out[1] = s
    out[2] = l
}
