/*
 * Shows the device's attitude from the fused rotation-vector sensor. One sensor feed drives three
 * cards. The Canvas turns the feed's values into a rotation matrix, and projectPose fills the
 * remembered proj and shade buffers. The draw loop then reads those buffers at once to fill the
 * visible faces and stroke all 12 edges of a phone-shaped box. The angle card builds its own
 * matrix from the same values and remaps it for the display rotation before reading yaw, pitch and
 * roll. The sensor card shows feed metadata. The feed's frame gates the cube, while textTick and
 * started gate the numbers.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Surface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactRow
import kotlin.math.cos
import kotlin.math.sin

// 立方体的半尺寸（手机比例：宽、高、厚）
private const val BODY_HALF_X = 0.42f
private const val BODY_HALF_Y = 0.86f
private const val BODY_HALF_Z = 0.09f

// 立方体占画布半径的比例
private const val POSE_SCALE = 0.86f
/**
 * 5000 µs is 1/200 s, so it must stay in step with POSE_SENSOR_RATE_HZ. The feed is requested with
 * the period, but the sensor card prints the Hz constant.
 */
private const val POSE_SENSOR_PERIOD_US = 5000
private const val POSE_SENSOR_RATE_HZ = 200

// 地面参考圈半径，相对立方体的缩放
private const val RING_RADIUS = 1.1f

// 轴测视角：仰角与偏转角（度）
private const val VIEW_ELEV_DEG = 30f
private const val VIEW_YAW_DEG = 32f

/**
 * The four view-angle trig values are computed once at load. projectPose reads them for every
 * vertex and face, and the ring uses SinElev.
 */
private val CosYaw = cos(Math.toRadians(VIEW_YAW_DEG.toDouble())).toFloat()
private val SinYaw = sin(Math.toRadians(VIEW_YAW_DEG.toDouble())).toFloat()
private val CosElev = cos(Math.toRadians(VIEW_ELEV_DEG.toDouble())).toFloat()
private val SinElev = sin(Math.toRadians(VIEW_ELEV_DEG.toDouble())).toFloat()

// 8 个顶点：下标的第 0/1/2 位分别决定 x/y/z 取正还是取负
private val BodyVertices: Array<FloatArray> = Array(8) { i ->
    floatArrayOf(
        if ((i and 1) != 0) BODY_HALF_X else -BODY_HALF_X,
        if ((i and 2) != 0) BODY_HALF_Y else -BODY_HALF_Y,
        if ((i and 4) != 0) BODY_HALF_Z else -BODY_HALF_Z,
    )
}

// 6 个面：法线所在轴、法线符号、四个顶点下标；第 0 个是屏幕面
private val BodyFaces = arrayOf(
    BodyFace(2, 1f, intArrayOf(4, 5, 7, 6)),
    BodyFace(2, -1f, intArrayOf(0, 2, 3, 1)),
    BodyFace(1, 1f, intArrayOf(2, 3, 7, 6)),
    BodyFace(1, -1f, intArrayOf(0, 4, 5, 1)),
    BodyFace(0, 1f, intArrayOf(1, 5, 7, 3)),
    BodyFace(0, -1f, intArrayOf(0, 2, 6, 4)),
)

// 12 条棱，两两一组的顶点下标
private val BodyEdges = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 0, 2, 1, 3, 4, 6, 5, 7, 0, 4, 1, 5, 2, 6, 3, 7)

/**
 * 陀螺仪仪表。
 * - 姿态（3D）：把融合后的旋转矢量（`TYPE_ROTATION_VECTOR`）交给系统求出旋转矩阵，
 *   去驱动一个手机比例的半透明立方体。不去积分原始角速度：积分会把静止零偏累积成
 *   漂移，手抖一下的误差还会从此永久留在角度读数里。
 * - 角度：从同一组旋转矢量读数取姿态角，横屏时按屏幕方向重映射。
 *
 * 俯仰和横滚取原生 `getOrientation` 的相反符号，与「水平仪」一致。
 *
 * 立方体以 [POSE_SENSOR_RATE_HZ] Hz 采样（[POSE_SENSOR_PERIOD_US] = 周期），按屏幕帧率重画
 * （见 [rememberFeedFrame]）；数字跟着 `textTick` 约每秒 8 次刷新。
 */
@Composable
fun Gyro3DTool() {
    // The feed's fields used below are name, frame, values, started, textTick, accuracy and count.
    val feed = rememberSensorFeed(
        type = Sensor.TYPE_ROTATION_VECTOR,
        delayUs = POSE_SENSOR_PERIOD_US,
    )
    val hz = rememberDisplayFps()
    rememberFeedFrame(feed, hz)
    // A null sensor name means no rotation-vector sensor was found. In that case only the
    // unavailable card is composed.
    val available = feed.name != null

    val display = LocalView.current.display
    // The view's display can be null. The fallback is ROTATION_0, so the angles are then read
    // without remapping, as in portrait.
    val displayRotation = display?.rotation ?: Surface.ROTATION_0

    // 预分配的缓冲，立方体每帧复用，不产垃圾。
    val rotationMatrix = remember { FloatArray(9) }
    // 8 个顶点投影后的坐标（x, y 交替）。
    val proj = remember { FloatArray(16) }
    // 每个面朝向观察者的程度；≤ 0 的是背面，不画。
    val shade = remember { FloatArray(6) }
    // One Path is shared by all faces and reset before each one, so no Path is allocated per
    // frame.
    val bodyPath = remember { Path() }

    // Canvas 外取主题色。
    val primary = MaterialTheme.colorScheme.primary
    val variant = MaterialTheme.colorScheme.onSurfaceVariant
    val ringTint = variant.copy(alpha = 0.30f)

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The return@Column below leaves the column lambda early, so the angle card, sensor card
        // and footnote are never composed without a sensor.
        if (!available) {
            FactCard("不可用", Icons.Filled.Sensors) {
                Text(
                    text = "这台设备没有陀螺仪，这个仪表没有要测的东西。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            return@Column
        }

        FactCard("姿态（3D）", Icons.Filled.ViewInAr) {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(vertical = 4.dp),
            ) {
                // 正交轴测投影：没有近大远小。
                val r = size.minDimension / 2f
                val cx = size.width / 2f
                val cy = size.height / 2f
                // For example, a 400 px wide square canvas gives r = 200 and scale = 172. The
                // body's 0.86 half-height then reaches about 148 px from the centre before
                // rotation.
                val scale = r * POSE_SCALE
                // A horizontal circle of radius R projects to screen height R·sin(elev), since
                // projectPose multiplies horizontal depth by SinElev. So sin 30° = 0.5 halves the
                // ring vertically to match the cube.
                val ryAxis = SinElev

                // 地面参考圈，按同一视角的仰角压扁成椭圆。
                val ringRadius = RING_RADIUS * scale
                // The ring is drawn first so the translucent faces lie over it. With scale 172,
                // the oval is about 378 px wide and 189 px tall.
                drawOval(
                    color = ringTint,
                    topLeft = Offset(cx - ringRadius, cy - ringRadius * ryAxis),
                    size = Size(ringRadius * 2f, ringRadius * 2f * ryAxis),
                    style = Stroke(width = 2f),
                )

                // 首个读数之前没有姿态可画，不画立方体。
                if (feed.frame >= 0L && feed.values.size >= 3) {
                    // A 9-element buffer yields a 3×3 row-major matrix taking device axes to world
                    // axes. projectPose indexes it in that layout.
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, feed.values)
                    projectPose(rotationMatrix, proj, shade)

                    // 只画朝向观察者的面，半透明；屏幕面（下标 0）用主色。
                    for (i in 0 until 6) {
                        // The faces of a convex box that face the viewer never overlap in an
                        // orthographic view. So drawing them in index order needs no depth
                        // sorting.
                        val s = shade[i]
                        if (s <= 0f) continue // 背面：藏
                        val f = BodyFaces[i]
                        val v = f.v
                        bodyPath.reset()
                        // The projected y points up while canvas y grows downward, hence the
                        // subtraction from cy.
                        bodyPath.moveTo(cx + proj[v[0] * 2] * scale, cy - proj[v[0] * 2 + 1] * scale)
                        bodyPath.lineTo(cx + proj[v[1] * 2] * scale, cy - proj[v[1] * 2 + 1] * scale)
                        bodyPath.lineTo(cx + proj[v[2] * 2] * scale, cy - proj[v[2] * 2 + 1] * scale)
                        bodyPath.lineTo(cx + proj[v[3] * 2] * scale, cy - proj[v[3] * 2 + 1] * scale)
                        bodyPath.close()
                        val front = i == 0
                        val base = if (front) primary else variant
                        // shade is a dot product of unit vectors, so it is at most 1. The screen
                        // face's alpha then spans 0.20 to 0.50 and the other faces 0.05 to 0.19.
                        // For example, s = 0.5 gives 0.35 for the screen face.
                        val alpha = if (front) 0.20f + s * 0.30f else 0.05f + s * 0.14f
                        drawPath(bodyPath, base.copy(alpha = alpha))
                    }

                    // 轮廓线：12 条棱。
                    for (i in BodyEdges.indices step 2) {
                        // Edges are not culled, so hidden back edges show through the translucent
                        // faces.
                        val a = BodyEdges[i]
                        val b = BodyEdges[i + 1]
                        drawLine(
                            color = primary,
                            start = Offset(cx + proj[a * 2] * scale, cy - proj[a * 2 + 1] * scale),
                            end = Offset(cx + proj[b * 2] * scale, cy - proj[b * 2 + 1] * scale),
                            strokeWidth = 2.5f,
                        )
                    }
                }
            }
            // This note depends on started, not on frame. It explains why the canvas shows only
            // the ring when no event has arrived.
            if (!feed.started) {
                Text(
                    text = "传感器没有在发数据。设备有这个传感器但一个事件都没收到时，这里不会画出任何姿态 ——拿 0 当读数画一个「正放」的立方体，看起来和真的正放没有区别。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // ---- 角度 ----
        PoseAngleCard(feed, displayRotation)

        // ---- 传感器 ----
        PoseSensorCard(feed, hz)

        Text(
            text = "姿态来自融合后的旋转矢量，不是陀螺仪读数积分 —— 积分会把静止零偏累加成漂移，手抖一下的误差还会永久留在角度里。俯仰/横滚的符号与「水平仪」一致（原生 getOrientation 相反），竖屏下两个工具对同一个动作报同一个符号；横屏时三个角已按屏幕方向重映射，而水平仪没有，所以横屏下两者的「抬起」定义可能不同。手机平放时偏航没有意义：绕竖直轴的转角在数学上不可辨，读数会乱跳，这是万向锁而不是故障。磁力计受金属或磁铁干扰时偏航会偏。姿态跟着屏幕刷新走：这台屏幕 ${hz} Hz，所以最多每秒画 ${hz} 帧，绝不会多画 —— 多出来的帧只会被合成器丢掉，白烧电。下面三个数字约每秒 8 次，因为按帧跳的时候末位根本读不出来，那点时间该留给立方体。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun PoseAngleCard(feed: SensorFeed, displayRotation: Int) {
    val textTick = feed.textTick
    // These buffers are separate from the Canvas ones, because this composition and the draw pass
    // each fill their own matrix.
    val rotationMatrix = remember { FloatArray(9) }
    val reMatrix = remember { FloatArray(9) }   // 按屏幕方向重映射后的矩阵
    val orientation = remember { FloatArray(3) } // [方位角, 俯仰, 横滚]（弧度）

    // When valid is false, the zero defaults below are never shown, because every row prints "—".
    val valid = textTick > 0L && feed.started && feed.values.size >= 3
    var yaw = 0f
    var pitch = 0f
    var roll = 0f
    var screenZ = 0f
    if (valid) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, feed.values)
        // 横屏时按屏幕方向重映射坐标系
        val oriented = when (displayRotation) {
            // Each rotation maps device axes onto screen axes. For ROTATION_90, device Y becomes
            // the new X and device −X the new Y. SensorManager.remapCoordinateSystem does not
            // allow the input and output to be the same array, hence reMatrix.
            Surface.ROTATION_90 -> remapTo(rotationMatrix, reMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X)
            Surface.ROTATION_180 -> remapTo(rotationMatrix, reMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y)
            Surface.ROTATION_270 -> remapTo(rotationMatrix, reMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X)
            else -> rotationMatrix
        }
        // getOrientation fills the array with azimuth, pitch and roll in radians, computed from
        // the chosen matrix.
        SensorManager.getOrientation(oriented, orientation)
        yaw = orientation[0].toDegrees().normalize360()
        // 取原生 getOrientation 的相反符号，与「水平仪」一致
        pitch = -orientation[1].toDegrees()
        roll = -orientation[2].toDegrees()
        // 屏幕法线在世界竖直轴上的分量
        screenZ = rotationMatrix[8]
    }

    FactCard("姿态角", Icons.Filled.Explore) {
        DenseFactRow("偏航（绕竖直轴）", if (valid) fmt("%.1f°", yaw) else "—")
        // The %+ flag always prints a sign, so level reads +0.0°.
        DenseFactRow("俯仰（机顶抬起为正）", if (valid) fmt("%+.1f°", pitch) else "—")
        DenseFactRow("横滚（右侧抬起为正）", if (valid) fmt("%+.1f°", roll) else "—")
        DenseFactRow(
            "屏幕面",
            if (valid) {
                // rotationMatrix[8] is the world-vertical part of the device z axis. None of the
                // remaps above change that axis. The ±0.5 limits are cos 60°, so the screen counts
                // as up or down within 60° of vertical. For example, a phone tipped 45° from flat
                // gives about 0.71, which reads 朝上.
                if (screenZ > 0.5f) "朝上" else if (screenZ < -0.5f) "朝下" else "侧立"
            } else {
                "—"
            },
        )
    }
}

@Composable
private fun PoseSensorCard(feed: SensorFeed, fps: Int) {
    val textTick = feed.textTick
    FactCard("传感器") {
        FactRow("名称", feed.name ?: "—")
        // Both numbers are limits, the display fps cap and the requested sample rate, not measured
        // rates.
        FactRow("刷新", if (textTick > 0L) "≤$fps fps · 采样 $POSE_SENSOR_RATE_HZ Hz" else "—")
        FactRow("精度", if (feed.started) accuracyName(feed.accuracy) else "—")
        // The %,d format groups digits using the default locale, for example 12,345.
        FactRow("事件数", "%,d".format(feed.count))
    }
}

/**
 * Returning outR lets the when expression above choose either the remapped buffer or the original
 * matrix.
 */
private fun remapTo(inR: FloatArray, outR: FloatArray, axisX: Int, axisY: Int): FloatArray {
    SensorManager.remapCoordinateSystem(inR, axisX, axisY, outR)
    return outR
}

/**
 * 把 8 个顶点按旋转矩阵 [rot] 转到世界坐标，再按固定视角正交投影到 [out]（x, y 交替）；
 * [shade] 为每个面法线朝向观察者的程度。
 */
private fun projectPose(rot: FloatArray, out: FloatArray, shade: FloatArray) {
    // Each vertex is first rotated into world axes. It is then turned by the view yaw and tilted
    // by the elevation. For example, with an identity matrix, vertex 7 (0.42, 0.86, 0.09) lands at
    // about (0.81, 0.33).
    for (i in 0 until 8) {
        val p = BodyVertices[i]
        val x = rot[0] * p[0] + rot[1] * p[1] + rot[2] * p[2]
        val y = rot[3] * p[0] + rot[4] * p[1] + rot[5] * p[2]
        val z = rot[6] * p[0] + rot[7] * p[1] + rot[8] * p[2]
        out[i * 2] = x * CosYaw + y * SinYaw
        out[i * 2 + 1] = (-x * SinYaw + y * CosYaw) * SinElev + z * CosElev
    }
    // Each face normal is a unit vector along its axis, rotated the same way as the vertices.
    for (i in 0 until 6) {
        val face = BodyFaces[i]
        val nx = if (face.axis == 0) face.sign else 0f
        val ny = if (face.axis == 1) face.sign else 0f
        val nz = if (face.axis == 2) face.sign else 0f
        val wx = rot[0] * nx + rot[1] * ny + rot[2] * nz
        val wy = rot[3] * nx + rot[4] * ny + rot[5] * nz
        val wz = rot[6] * nx + rot[7] * ny + rot[8] * nz
        val depth = -wx * SinYaw + wy * CosYaw
        // shade is the dot product of the world normal with the unit vector pointing toward the
        // viewer. With the phone flat (identity), the screen face gives sin 30° = 0.5, the +X face
        // about 0.46, and the +Y face about −0.73, so the +Y face is culled.
        shade[i] = wz * SinElev - depth * CosElev
    }
}
