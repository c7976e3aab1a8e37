/*
 * Lists the reasons an update check or download can fail, each with the user-facing label that
 * UpdateFailure.humanMessage falls back to.
 */
package io.github.quademex.yichuan.data

// 更新检测/下载失败类别，每类带一条给 UI 显示的文案。
enum class UpdateFailureKind(val label: String) {
    NETWORK("网络不通"),
    NO_RELEASE("还没有发布版本"),
    NO_APK("这个版本没有安装包"),
    API("接口异常"),
    RATE_LIMIT("接口被限流，稍后再试"),
    SIGNATURE("签名不一致，拒绝安装"),
    VERSION_MISMATCH("安装包版本不对"),
    INSTALL_PERMISSION("没有安装权限"),
    DISK("写入失败"),
    CANCELLED("已取消"),
    UNKNOWN("未知错误"),
}
