package io.github.quademex.yichuan.data

data class UpdateFailure(val kind: UpdateFailureKind, val detail: String = "") {
    // 简短可读文案。API 类且 detail 是 "HTTP xxx" 时直接带上状态码，其余显示分类文案。
    fun humanMessage(): String {
        // Only an API failure whose detail starts with "HTTP " shows its status, e.g. "HTTP 502"
        // becomes "接口返回 HTTP 502"; other kinds show their label.
        if (kind == UpdateFailureKind.API && detail.startsWith("HTTP ")) return "接口返回 $detail"
        return kind.label
    }

    // 次行诊断细节；空就不显示。
    // API 类 detail == "HTTP 502" 已被 humanMessage 展示过，避免双重展示。
    fun detailMessage(): String {
        val d = detail.trim()
        // Trimmed first, so a whitespace-only detail also yields "" and the second line is hidden.
        if (d.isEmpty() || (kind == UpdateFailureKind.API && d.startsWith("HTTP "))) return ""
        return d
    }
}
