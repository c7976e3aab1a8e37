/*
 * Defines the fixed catalogue of tools as enum constants, each carrying a display label, a
 * ToolGroup, an icon, a short note and an implemented flag. The companion's of function slices the
 * catalogue by group, and keeps the order in which the constants are declared here, so reordering
 * constants within a group reorders what of returns. Every constant shown passes implemented =
 * true; a new constant that leaves out that argument is marked not implemented, because the
 * parameter defaults to false.
 */
package io.github.quademex.yichuan.view.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SquareFoot
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 易川的工具清单：每项给出名称、所属分组、图标、简介与实现情况（implemented）。
 */
enum class YichuanTool(
    val label: String,
    val group: ToolGroup,
    val icon: ImageVector,
    val note: String,
    val implemented: Boolean = false,
) {
    // 实用
    Compass("指南针", ToolGroup.Practical, Icons.Filled.Explore, "融合加速度计与磁力计，指针不抖", implemented = true),
    /**
     * Level reuses the Straighten icon that Protractor also uses. Icons are not unique across
     * tools, so code that tells tools apart should compare constants or labels, not icons.
     */
    Level("水平仪", ToolGroup.Practical, Icons.Filled.Straighten, "双轴气泡，看俯仰和横滚", implemented = true),
    Ruler("尺子", ToolGroup.Practical, Icons.Filled.SquareFoot, "屏幕刻度尺，可用银行卡校准", implemented = true),
    Protractor("量角器", ToolGroup.Practical, Icons.Filled.Straighten, "两臂可拖，量任意夹角", implemented = true),
    /**
     * Stopwatch and Metronome both use the Timer icon.
     */
    Stopwatch("秒表倒计时", ToolGroup.Practical, Icons.Filled.Timer, "按绝对时间计时，切到后台也不会慢", implemented = true),
    UnitConvert("单位换算", ToolGroup.Practical, Icons.Filled.SwapHoriz, "输入一个数，同类单位全部换算", implemented = true),
    QrGenerate("二维码生成", ToolGroup.Practical, Icons.Filled.QrCode, "生成二维码并存成图片，全程离线", implemented = true),
    /**
     * ColorPicker is the last Practical entry, so it is the last element of
     * of(ToolGroup.Practical).
     */
    ColorPicker("颜色取色器", ToolGroup.Practical, Icons.Filled.Palette, "从相册图片取色，不用存储权限", implemented = true),

    // 满足好奇心
    Decibel("分贝仪", ToolGroup.Fun, Icons.Filled.GraphicEq, "用麦克风测音量。未标定，看相对大小", implemented = true),
    /**
     * The Fun group starts here. of(ToolGroup.Fun) returns the nine constants from Decibel through
     * MetalDetect, in this order.
     */
    LightMeter("光线亮度计", ToolGroup.Fun, Icons.Filled.LightMode, "用光线传感器测亮度，对数刻度", implemented = true),
    Barometer("气压海拔", ToolGroup.Fun, Icons.Filled.Speed, "用气压传感器算海拔，部分机型没有", implemented = true),
    Spectrum("声音频谱", ToolGroup.Fun, Icons.Filled.Equalizer, "用麦克风分频显示，28 段带峰值保持", implemented = true),
    ToneGen("音频发生器", ToolGroup.Fun, Icons.Filled.MusicNote, "正弦波与扫频，可单测左右声道", implemented = true),
    Metronome("节拍器", ToolGroup.Fun, Icons.Filled.Timer, "节拍稳，不受界面卡顿影响", implemented = true),
    /**
     * Tuner shares the MusicNote icon with ToneGen.
     */
    Tuner("调音器", ToolGroup.Fun, Icons.Filled.MusicNote, "用麦克风测音高，泛音不会带高八度", implemented = true),
    Gyro3D("陀螺仪可视化", ToolGroup.Fun, Icons.Filled.ViewInAr, "显示设备姿态，不会随时间漂移", implemented = true),
    Dice("抛硬币骰子", ToolGroup.Fun, Icons.Filled.Casino, "真随机，附累计分布统计", implemented = true),
    /**
     * MetalDetect shares the Sensors icon with SensorDash in the Power group, so an icon can
     * repeat even across groups.
     */
    MetalDetect("金属探测", ToolGroup.Fun, Icons.Filled.Sensors, "靠磁场变化找铁，铝和铜测不出", implemented = true),

    // 手机实力
    DeviceInfo("设备信息总览", ToolGroup.Power, Icons.Filled.PhoneAndroid, "品牌 · 型号 · 系统 · 补丁 · 内核 · 开机时长", implemented = true),
    /**
     * The Power group spans DeviceInfo through NetDiag, eight constants in all.
     */
    BatteryInfo("电池与充电详情", ToolGroup.Power, Icons.Filled.BatteryFull, "电量 · 温度 · 电压 · 电流功率 · 循环次数", implemented = true),
    StorageInfo("存储与内存仪表", ToolGroup.Power, Icons.Filled.Storage, "各卷总/可用 + RAM 总/可用", implemented = true),
    ScreenInfo("屏幕规格 + 坏点检测", ToolGroup.Power, Icons.Filled.Smartphone, "分辨率 · 密度 · 刷新率 · HDR + 全屏纯色轮换", implemented = true),
    SensorDash("传感器仪表盘", ToolGroup.Power, Icons.Filled.Sensors, "各传感器实时读数，最高 200 Hz", implemented = true),
    TouchTest("多点触控轨迹", ToolGroup.Power, Icons.Filled.TouchApp, "触点轨迹与编号，用于验机", implemented = true),
    CameraSpec("相机规格", ToolGroup.Power, Icons.Filled.CameraAlt, "每颗镜头的等级、感光元件、焦距、光圈、ISO 与快门范围", implemented = true),
    /**
     * NetDiag closes the Power group. The Download and Extract groups that follow each hold
     * exactly one constant.
     */
    NetDiag("网络诊断", ToolGroup.Power, Icons.Filled.Wifi, "网络状态、IP、DNS 与连接耗时。不申请任何权限", implemented = true),

    // 下载
    FileDownload("链接下载", ToolGroup.Download, Icons.Filled.Download, "粘贴直链，多连接分段下载，可暂停续传", implemented = true),

    // 提取
    LinkParse("去水印", ToolGroup.Extract, Icons.Filled.Link, "粘贴分享链接，解析出无水印直链", implemented = true);

    companion object {
        /**
         * Goes through every constant in declaration order and keeps those whose group equals the
         * argument. The result is a fresh list each call. For example, of(ToolGroup.Download)
         * yields just [FileDownload]. A ToolGroup value that no constant uses gives an empty list
         * rather than an error.
         */
        fun of(group: ToolGroup) = entries.filter { it.group == group }
    }
}
