package io.github.quademex.yichuan.data

/** 一版 Release：tag + 版本号 + release notes + 一个附件。 */
data class ReleaseInfo(
    val tag: String,
    val version: AppVersion,
    val notes: String,
    val asset: ReleaseAsset,
)
