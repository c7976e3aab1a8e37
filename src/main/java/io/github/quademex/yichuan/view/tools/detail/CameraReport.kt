/*
 * Sealed, so a when over these read states must handle all four cases.
 */
package io.github.quademex.yichuan.view.tools.detail

/** 相机信息的读取状态：加载中、无相机服务、被拒（附原因）或成功（各相机的 [CameraFacts]）。 */
internal sealed interface CameraReport {
    data object Loading : CameraReport
    data object NoManager : CameraReport
    data class Denied(val message: String) : CameraReport
    data class Ok(val cameras: List<CameraFacts>) : CameraReport
}
