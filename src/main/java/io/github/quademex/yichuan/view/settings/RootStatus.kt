package io.github.quademex.yichuan.view.settings

/** root 状态及其说明文本。 */
data class RootStatus(
    val state: RootState,
    /** 单行中文描述。 */
    val passiveText: String,
    /** su 路径，可为 null。 */
    val suPath: String?,
    /** 执行结果提示文本，可为 null。 */
    val execText: String?,
)
