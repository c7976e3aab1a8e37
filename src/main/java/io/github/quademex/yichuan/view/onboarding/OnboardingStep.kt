/*
 * Defines the onboarding pages as an enum. Each constant carries an icon, a title, bullet lines
 * and a footnote. Entry order follows declaration order, so What, How and Permission come out in
 * that sequence when iterated.
 */
package io.github.quademex.yichuan.view.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.ui.graphics.vector.ImageVector

/** 单页内容：图标 + 标题 + 要点列表 + 底部注脚。 */
internal enum class OnboardingStep(
    val icon: ImageVector,
    val title: String,
    val lines: List<String>,
    val note: String,
) {
    What(
        Icons.Filled.Home,
        "这是易川",
        listOf(
            "支持酷狗、网易云音乐、QQ 音乐、酷我音乐的加密格式转换，另提供 27 项工具。",
            "全部转换在本机完成：不联网上传、不留使用记录、无需注册账号。",
            "转换后的音频可在应用内播放：切换页面、进入后台均不中断，并支持通知栏与锁屏控制。",
        ),
        "转换结果保存至「下载/易川」，源文件不作改动。",
    ),
    How(
        Icons.Filled.Build,
        "使用方式",
        listOf(
            "首页：选择一首或多首歌曲后开始转换，完成后点击播放按钮试听。",
            "工具：直接列出下载与提取；实用（8 项）、趣味、玩机各自一张入口，点进去看全部。",
            "主题：可调整深浅色、动态取色、液态玻璃底栏与启动动画。",
            "设置：可设置存储位置、下载行为与播放控制。",
        ),
        "底部四个页面可直接切换，不产生返回层级；二级页面保留返回。",
    ),
    /**
     * The title promises three permissions, matching the three lines below, so keep the count and
     * the lines in step if one changes.
     */
    Permission(
        Icons.Filled.Lock,
        "所需权限（三处）",
        listOf(
            "文件：仅在您使用「从任意位置选文件」时，系统选择器才会将所选文件提供给应用。应用不扫描存储，无法读取其他文件。",
            "麦克风：仅分贝仪、声音频谱、调音器会请求。未授权时上述三项不可用，其余功能不受影响。",
            "Shizuku / Root：完全可选。未授权亦可正常使用，仅「高级功能」中无法读取系统深层信息。",
        ),
        "以上权限均可随时在系统设置中修改。",
    );

    companion object {
        /**
         * This title string is not tied to any step constant.
         */
        const val SetupTitle = "初始设置"
    }
}
