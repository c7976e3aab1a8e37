package io.github.quademex.yichuan.data

/** Where downloads from GitHub go through: straight, a proxy prefix, or the mirror list. */
enum class DownloadSourceMode(val label: String) {
    Direct("直连"),
    Proxy("加速"),
    Mirror("镜像"),
}
