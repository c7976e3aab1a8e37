/*
 * Models the three outcomes of an update check: a newer release to offer, already current, or
 * failure with a reason.
 */
package io.github.quademex.yichuan.data

sealed interface UpdateCheck {
    /** 远端有更大的版本号。 */
    data class Newer(val info: ReleaseInfo) : UpdateCheck

    /** 已是最新（远端版本号 <= 本机版本号）。 */
    data class UpToDate(val remoteTag: String) : UpdateCheck

    /** 检查没成功，原因见 [failure]。 */
    data class Failed(val failure: UpdateFailure) : UpdateCheck
}
