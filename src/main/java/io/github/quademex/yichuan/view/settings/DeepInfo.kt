package io.github.quademex.yichuan.view.settings

/** 高级查询结果（取不到的字段为 null）。 */
data class DeepInfo(
    val batteryHealth: Int?, val batteryNote: String?,
    val chargeFullMah: Int, val chargeDesignMah: Int,
    val cycleCount: String?, val dataUsage: String?,
    val selinux: String?, val fingerprint: String?, val idLine: String?,
)
