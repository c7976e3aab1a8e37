package io.github.quademex.yichuan.data

/** 更新包：Release 的一个附件。 */
data class ReleaseAsset(
    val name: String,
    val url: String,
    val size: Long,
    /* 资源 id，缺省为 0 */
    val id: Long = 0L,
)
