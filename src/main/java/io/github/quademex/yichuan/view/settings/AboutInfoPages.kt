/*
 * Maps each about-screen topic to a fixed list of heading-and-body text sections and renders them
 * on one shared page. aboutInfoSections is a pure lookup that builds a new list on each call.
 * AboutInfoPage calls it inside the screen content, so sections appear in exactly the order they
 * are listed. The page is wrapped in YichuanScreen, which gets the topic's title for its bar and a
 * back icon that only invokes onBack. All text is hard-coded string literals.
 */
package io.github.quademex.yichuan.view.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.github.quademex.yichuan.view.common.YichuanScreen

/** 把 [AboutInfoTopic] 解析成分节列表——每节以小标题 + 正文呈现。 */
fun aboutInfoSections(topic: AboutInfoTopic): List<AboutInfoSection> = when (topic) {
    // The when is an expression with no else branch, so it compiles only while it covers every
    // AboutInfoTopic value; adding a topic means adding a branch here. Sections show on screen in
    // the order listed.
    AboutInfoTopic.Intro -> listOf(
        AboutInfoSection(
            "易川做什么",
            "把本机下载的加密音频（酷狗 KGM/KGMA、网易云 NCM、QQ 音乐 QMC、酷我 KWM）解密，" +
                "并转成 FLAC、MP3、WAV、OGG、M4A、AAC、WMA、DFF 里的任意一种。" +
                "转换全程在本机完成：不上传文件、不联网、不留解析记录，也不需要账号。",
        ),
        AboutInfoSection(
            "附带的小工具",
            "工具页里有 27 件小工具（离线 26 件 + 去水印 1 件），包括指南针、水平仪、分贝仪、声音频谱、" +
                "调音器、传感器读数、设备信息、二维码等，除「去水印」与「链接下载」外都不联网。",
        ),
        AboutInfoSection(
            "联网只有三处",
            "一是软件更新：向 GitHub 查询版本、下载安装包；选了镜像加速时，安装包会经第三方镜像转发。" +
                "二是工具页的「去水印」：向平台自己的公开接口取直链；解析方式选「平台直连」时，链接不会发给任何第三方。" +
                "三是「链接下载」：下载你粘贴的那个地址本身。三处都只在你主动操作时联网。",
        ),
        AboutInfoSection(
            "去水印的解析方式",
            "默认「自动」：先请求平台自己的公开接口，取不到再回落到内置的公共解析服务（第三方服务器）。" +
                "想完全不经第三方，就在工具页把解析方式切成「平台直连」；" +
                "也可以在 设置 → 高级功能 → 解析接口 里填自己的接口，改用「自定义接口」。",
        ),
    )
    // Long bodies are joined with + across lines, and no separator is inserted between the pieces,
    // so each piece must carry its own trailing punctuation.
    AboutInfoTopic.Platform -> listOf(
        AboutInfoSection(
            "系统版本",
            "Android 10（API 29）及以上。目标版本 API 37，已在 Android 16 上实测。",
        ),
        AboutInfoSection(
            "设备与屏幕",
            "手机与平板均可，横竖屏都支持。界面按 Material 3 规范布局，深色、浅色、跟随壁纸取色与柔和深色都可用。",
        ),
        AboutInfoSection(
            "权限",
            "读取音乐与音频（或「所有文件访问」）用于扫描源文件；安装未知应用仅用于安装从 GitHub 下载的更新；" +
                "麦克风只在分贝仪、声音频谱、调音器里申请；Shizuku / Root 完全可选。",
        ),
        AboutInfoSection(
            "去水印支持的平台",
            "抖音、快手、小红书、B站。四个平台都是粘贴分享文案或链接即可，视频可以播放、复制直链或保存；" +
                "图文与动图会逐张列出，可以单张保存，也可以一次存完。自动模式下取不到直链会回落到内置的公共解析服务" +
                "（第三方服务器），切成「平台直连」就不会。只在你点「解析」时联网。",
        ),
        AboutInfoSection(
            "不支持的格式",
            "不支持 .kgg 与 .mflac / .mgg：这几个格式的密钥不写在文件里。" +
                ".kgg 绑定装机机器码；.mflac / .mgg 的密钥在 QQ 音乐客户端自己的数据库里。" +
                "换台机器都解不开，任何工具都取不到。",
        ),
    )
    AboutInfoTopic.Features -> listOf(
        AboutInfoSection(
            "解密转换",
            "支持酷狗 KGM/KGMA、网易云 NCM、QQ 音乐 QMC v1、酷我 KWM 批量转换，" +
                "可选 8 种输出格式；批量时逐首显示进度与速度，可随时取消；" +
                "转换结果写入系统「下载」目录下的 易川 文件夹。",
        ),
        AboutInfoSection(
            "在线更新",
            "从 GitHub Releases 检查更新，多连接分段下载、支持断点续传；安装前校验包名、版本号与签名证书，" +
                "签名不一致直接拒绝安装。",
        ),
        AboutInfoSection(
            "外观",
            "深浅色、动态取色、液态玻璃底栏、启动动画，以及七套可切换的预设配色；" +
                "预设配色随时可换，其余选项都可单独关闭。",
        ),
        AboutInfoSection(
            "小工具",
            "27 件小工具（离线 26 件 + 去水印 1 件），覆盖测量、音频分析、传感器读数、设备信息与二维码。",
        ),
    )
    // Every value in this branch is a string literal, so nothing here is read from the build
    // configuration and this text must be edited by hand to change.
    AboutInfoTopic.Stack -> listOf(
        AboutInfoSection(
            "语言与框架",
            "Kotlin 2.4.21 + Jetpack Compose（Material 3）。",
        ),
        AboutInfoSection(
            "构建",
            "Android Gradle Plugin 9.4.1，JDK 21 编译，jvmTarget 17；minSdk 26 / targetSdk 37；" +
                "release 包使用 RSA 4096 正式签名。",
        ),
        AboutInfoSection(
            "自研部分",
            "KGM / KGMA 解密与格式还原、分段下载与断点续传、液态玻璃底栏与页面转场、" +
                "更新日志结构化排版，均为本应用自己实现。",
        ),
        AboutInfoSection(
            "依赖",
            "依赖只有 AndroidX、ZXing（二维码）与 Material 组件；不接入统计、推送、广告与任何分析 SDK。",
        ),
    )
    AboutInfoTopic.Disclaimer -> listOf(
        AboutInfoSection(
            "用途",
            "本应用只用于解密你自己合法获得的音乐文件，便于在自己的设备上播放与备份。请勿用于传播他人作品或任何商业用途。",
        ),
        AboutInfoSection(
            "不提供内容",
            "应用不提供、不搜索、不下载任何音乐内容，也不绕过任何付费或会员限制。",
        ),
        AboutInfoSection(
            "第三方格式",
            "KGM、KGMA、NCM、QMC、KWM 等格式及相关商标归其权利人所有，本应用与权利人无隶属或合作关系。",
        ),
        AboutInfoSection(
            "责任",
            "转换结果可能因源文件损坏、存储空间不足或系统清理而失败或丢失；" +
                "使用本应用产生的任何后果由使用者自行承担。",
        ),
        AboutInfoSection(
            "隐私",
            "应用不收集、不上传任何个人数据，没有账号体系，也没有埋点。",
        ),
    )
}

/** 关于的 5 个子页共用一份渲染：小标题（粗体 titleSmall）+ 正文（灰色 bodySmall）。 */
@Composable
fun AboutInfoPage(topic: AboutInfoTopic, onBack: () -> Unit) {
    // topic.title feeds the top bar, so the page title and the section content both come from the
    // same topic value.
    YichuanScreen(
        title = topic.title,
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        },
    ) {
        // The section list is rebuilt on every recomposition of this content, since the call is
        // not remembered; each rebuild allocates only a few small objects.
        aboutInfoSections(topic).forEach { section ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty heading skips the title Text, so the column holds only the body and no
                // 4 dp gap appears above it.
                if (section.heading.isNotEmpty()) {
                    Text(
                        section.heading,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The body uses onSurfaceVariant for its muted colour, so it follows the active
                // colour scheme rather than a fixed grey.
                Text(
                    section.body,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
