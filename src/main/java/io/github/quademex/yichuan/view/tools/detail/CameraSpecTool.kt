/*
 * Shows the static specifications of every camera the system lists, without opening any camera.
 * The composable starts in a loading state, runs readCameras once on the IO dispatcher through
 * produceState, and renders whichever of the four report outcomes comes back. readCameras gets the
 * id list from CameraManager, reads each camera's characteristics and passes them to facing and
 * facts. facts uses hardwareLevel, capabilities and duration to turn raw keys into label/value
 * rows. A row exists only when the system returned that key, so a camera can end up with a title
 * and no rows.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 系统相机规格只读工具：枚举摄像头 id 并读取每个镜头的 `CameraCharacteristics` 静态元数据。
 * 不打开相机、不取预览、不开闪光灯。
 */
@Composable
fun CameraSpecTool() {
    val context = LocalContext.current
    // The producer restarts if the context changes. The initial Loading value is what the first
    // frames show while the read runs.
    val report by
        produceState<CameraReport>(initialValue = CameraReport.Loading, context) {
            // Enumeration runs on Dispatchers.IO rather than the main thread. Its whole result
            // replaces Loading in a single assignment, so the UI never sees a half-built list.
            value = withContext(Dispatchers.IO) { readCameras(context) }
        }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Binding the delegated report to r is what lets the Denied and Ok branches smart-cast to
        // reach message and cameras, because a delegated property cannot be smart-cast.
        when (val r = report) {
            CameraReport.Loading ->
                YichuanIndeterminateRing(
                    size = RingSize.Inline,
                    label = "读取中…",
                    labelStyle = MaterialTheme.typography.bodySmall,
                )

            CameraReport.NoManager ->
                Text(
                    "这台设备没有相机服务（CameraManager 取不到）。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

            is CameraReport.Denied ->
                FactCard("读不到", Icons.Filled.Info) {
                    FactRow(
                        "原因",
                        "系统拒绝了元数据查询（${r.message}）。这台机器的策略比通用文档更严，需要 CAMERA 权限才能枚举规格。",
                    )
                }

            is CameraReport.Ok -> {
                // An Ok with an empty list shows only this notice, and the forEach below draws
                // nothing.
                if (r.cameras.isEmpty()) {
                    Text(
                        "系统没有枚举到任何摄像头。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                r.cameras.forEach { cam ->
                    FactCard(cam.title, Icons.Filled.CameraAlt) {
                        // Dividers go only between rows, never before index 0, so three rows
                        // produce two dividers.
                        cam.rows.forEachIndexed { i, (label, value) ->
                            if (i > 0) HorizontalDivider()
                            FactRow(label, value)
                        }
                    }
                }
            }
        }

        // This footer is outside the when, so it appears in every state, including Loading.
        Text(
            "只读元数据，不打开相机、不取预览、不开闪光灯，所以不申请 CAMERA 权限。\n每一项都先确认系统提供了这个字段再读；拿不到的整行不显示，而不是印一个 N/A 把表撑满。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 枚举每个镜头并读取它登记的元数据。取不到特征的镜头被跳过，不影响其它镜头。 */
private fun readCameras(context: Context): CameraReport {
    // The safe cast yields null when the service is absent or is not a CameraManager, and both
    // cases end as NoManager.
    val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return CameraReport.NoManager
    val ids =
        try {
            manager.cameraIdList
        } catch (e: Exception) {
            // 枚举被拒（或失败）时按「读不到 + 原因」处理，不让工具闪退。
            return CameraReport.Denied(e.javaClass.simpleName)
        }
    val cameras =
        ids.mapNotNull { id ->
            val c =
                try {
                    manager.getCameraCharacteristics(id)
                } catch (e: Exception) {
                    // A failure here drops only this id; the other cameras are still read and the
                    // report stays Ok.
                    return@mapNotNull null
                }
            // 标题是镜头 id 加朝向，其余字段由 facts() 收集。
            val title = "镜头 $id · ${facing(c)}"
            CameraFacts(title, facts(c))
        }
    // The result is Ok even if every id was skipped, which leads to the "no cameras" notice in the
    // UI.
    return CameraReport.Ok(cameras)
}

/** 镜头朝向的中文名。 */
private fun facing(c: CameraCharacteristics): String {
    // get returns null for an absent key. Null and any unlisted value both fall through to the
    // unknown label.
    val f = c.get(CameraCharacteristics.LENS_FACING)
    return when (f) {
        CameraCharacteristics.LENS_FACING_BACK -> "后置"
        CameraCharacteristics.LENS_FACING_FRONT -> "前置"
        CameraCharacteristics.LENS_FACING_EXTERNAL -> "外接"
        else -> "朝向未知"
    }
}

/** 收集一个镜头**系统真的登记了**的全部字段。返回空列表表示该镜头只给出了 id 与朝向。 */
private fun facts(c: CameraCharacteristics): List<Pair<String, String>> {
    val f = mutableListOf<Pair<String, String>>()

    // Each block adds a row only when its key is non-null, and the order of these blocks is the
    // display order of the rows.
    c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)?.let {
        f.add("硬件等级" to hardwareLevel(it))
    }

    c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)?.let {
        f.add("感光元件像素" to "${it.width} × ${it.height}")
    }

    // 物理尺寸 mm，另算出对角线。
    val physicalSize = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
    physicalSize?.let { sz ->
        val w = sz.width
        val h = sz.height
        // For example, a 6.4 × 4.8 mm sensor gives a diagonal of 8.00 mm.
        val diag = hypot(w.toDouble(), h.toDouble())
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        f.add("感光元件尺寸" to "%.2f × %.2f mm（对角 %.2f mm）".format(Locale.US, w, h, diag))
    }

    c.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.let { r ->
        f.add("ISO 范围" to "${r.lower} ~ ${r.upper}")
    }
    c.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY)?.let {
        f.add("最大模拟增益" to "ISO $it")
    }

    val focalLengths = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
    // A null or empty array skips both the focal length row and the equivalent focal length row.
    if (focalLengths != null && focalLengths.isNotEmpty()) {
        f.add("焦距" to focalLengths.joinToString(" / ") { "%.2f mm".format(Locale.US, it) })
        // 等效 35mm 焦距只在传感器对角线已知且合理时给出，避免无中生有地换算。
        if (physicalSize != null) {
            val diag = hypot(physicalSize.width.toDouble(), physicalSize.height.toDouble())
            // 全画幅 35mm 对角线 ≈ 43.2666mm。仅当对角线量级合理才换算。
            if (diag > 0.01) {
                // For example, 4.38 mm on an 8.0 mm diagonal gives 4.38 × 43.2666 / 8 ≈ 23.69,
                // printed as "24 mm". The diag > 0.01 check keeps the division away from zero.
                val eq = focalLengths.joinToString(" / ") { "%.0f mm".format(Locale.US, it * 43.2666 / diag) }
                f.add("等效焦距（135 画幅）" to eq)
            }
        }
    }

    val apertures = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)
    if (apertures != null && apertures.isNotEmpty()) {
        // Each aperture gets one decimal place, so 1.8 prints as f/1.8 and several values are
        // joined with slashes.
        f.add("光圈" to apertures.joinToString(" / ") { "f/%.1f".format(Locale.US, it) })
    }

    c.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.let { r ->
        f.add("快门范围" to "${duration(r.lower)} ~ ${duration(r.upper)}")
    }

    c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)?.let {
        f.add("闪光灯" to if (it) "有" else "无")
    }
    c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)?.let {
        // This row and the next only test whether the returned mode array is non-empty. They do
        // not look at which modes it contains.
        f.add("光学防抖" to if (it.isNotEmpty()) "支持" else "不支持")
    }
    c.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)?.let {
        f.add("电子防抖" to if (it.isEmpty()) "不支持" else "支持")
    }

    c.get(CameraCharacteristics.SENSOR_ORIENTATION)?.let {
        // The value is printed in degrees exactly as the system reports it, with no conversion.
        f.add("传感器朝向" to "$it°（相对机身自然方向）")
    }
    c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.let { caps ->
        f.add("能力" to capabilities(caps))
    }

    return f
}

/**
 * An unrecognised level still shows up, with its raw number, instead of being dropped.
 */
private fun hardwareLevel(level: Int): String =
    when (level) {
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL（支持手动曝光/对焦）"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3（支持 YUV 重处理）"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL（外接）"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY（最低，基本只能跑老式相机流程）"
        else -> "未知（$level）"
    }

private fun capabilities(caps: IntArray): String {
    val names = mutableListOf<String>()
    // The order of the names follows these checks, not the order of the array. Capabilities not
    // tested here are left out silently.
    if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)) names.add("后向兼容")
    if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)) names.add("手动传感器")
    if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING)) names.add("手动后处理")
    if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW)) names.add("RAW 输出")
    if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE)) names.add("连拍")
    if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT)) names.add("深度输出")
    if (caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) names.add("逻辑多摄")
    // 超高像素能力只在 SDK_INT >= 30 时检查。
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        caps.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR)
    ) {
        names.add("超高像素模式")
    }
    // An empty name list falls back to a single "basic capture only" label. Otherwise the names
    // are joined with the Chinese enumeration comma.
    return if (names.isEmpty()) "仅基本拍照" else names.joinToString("、")
}

/** 把纳秒快门时间格式化成人读的样子（>= 1s 用 x s，>= 1ms 用 1/x s，更短用 µs / ns）。 */
private fun duration(nanos: Long): String =
    when {
        // Examples: 2_000_000_000 ns gives "2.0 s", 33_333_333 ns gives "1/30 s", 50_000 ns gives
        // "50 µs", and 500 ns gives "500 ns".
        nanos >= 1_000_000_000 -> "%.1f s".format(Locale.US, nanos / 1_000_000_000.0)
        nanos >= 1_000_000 -> "1/%.0f s".format(Locale.US, 1_000_000_000.0 / nanos)
        nanos >= 1_000 -> "%.0f \u00b5s".format(Locale.US, nanos / 1_000.0)
        else -> "$nanos ns"
    }
