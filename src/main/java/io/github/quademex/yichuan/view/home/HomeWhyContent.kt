package io.github.quademex.yichuan.view.home

import androidx.compose.runtime.Composable

/** 「为什么看不到文件」一层的正文：权限、扫的资料夹及其状态、不支持的格式。 */
@Composable
internal fun WhyContent(scan: ScanResult?) {
    HomeCard("系统只给看认得的音频") {
        HomeNote(
            "从 Android 11 起，只有「$AUDIO_PERMISSION_LABEL」权限时，应用只能看到系统认得的音频文件。" +
                "NCM、KGM、QMC、KWM 这些加密文件系统不认，资料夹在也可能是空的。" +
                "开启「所有文件访问」后能看到全部文件；不想开，也可以用「从任意位置选文件」自己挑。",
        )
    }
    HomeCard("扫描的资料夹") {
        HomeNote("都在内部存储根目录下，每家只看这几个位置：")
        VENDOR_DIRS.forEach { dir ->
            val state = scan?.dirs?.firstOrNull { it.dir == dir }?.dirState
            HomeNote("${dir.kind.displayName}：${dir.candidates.joinToString("、")}${state?.let { " · ${it.label()}" }.orEmpty()}")
        }
        HomeNote("资料夹要等那个 App 下载过歌才会建出来；改过下载位置的，请用「从任意位置选文件」。")
    }
    HomeCard("不支持的格式") {
        HomeNote(
            ".kgg 与 .mflac / .mgg 的密钥不写在文件里，扫到了只计数、不列出。",
        )
    }
}

internal fun DirState.label(): String = when (this) {
    DirState.READABLE -> "可读"
    DirState.UNREADABLE -> "读不到"
    DirState.MISSING -> "不存在"
}
