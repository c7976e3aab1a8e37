/*
 * Shows a settings card that reports whether the device has root access and, when asked, reads
 * extra system details through su. On first composition it only looks for su files and build tags
 * via passiveRootCheck. The "检测" button runs execRootCheck on the IO dispatcher, and only a Rooted
 * result from it enables the deep-info button, which runs readDeepInfo. Both background calls
 * write their results back into remembered Compose state that the card re-renders from. Each
 * spawns one su process with a timeout and turns timeouts or exceptions into message text instead
 * of throwing.
 */
package io.github.quademex.yichuan.view.settings

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 候选 `su` 路径 —— 被动枚举不执行，仅 [File.exists]。 */
private val SU_CANDIDATES = listOf(
    "/system/bin/su",
    "/system/xbin/su",
    "/system/sbin/su",
    "/sbin/su",
    "/su/bin/su",
    "/vendor/bin/su",
    "/data/adb/ksu/bin/su",
    "/data/adb/ap/bin/su",
    "/debug_ramdisk/su",
)

/**
 * Root 引导面板。
 *
 * 铁律：
 * - 进入本面板**不执行** `su`，只被动枚举候选路径与 `Build.TAGS`（test-keys）/ `Build.TYPE`。
 *   `su` 在 Magisk / KernelSU / APatch 下每次调用都会弹 root 管理器授权对话框，
 *   所以"打开页面就检测"会让用户反复被无端轰炸。
 * - 仅当用户**点按"检测"**时才真正执行 `su`，结果（含错误回显）写进 [RootStatus]
 *   持久展示。
 * - 设备未 root 不影响任何现有功能：本面板只是"如果想进一步探查系统权限，按这里"。
 * - 成功（[RootState.Rooted]）后可点「读取深层信息」激活只读 su 枚举——
 *   电池健康度 / 充电循环 / /data 占用 / SELinux 模式等本机权限读不到的字段。
 *   同样用户主动点按钮 → 才调 su；未 root 时灰掉按钮。**只读**：
 *   不写文件、不改属性、不杀进程。
 */
@Composable
fun RootPanel() {
    // The scope is tied to the composition, so a check or read still in flight is cancelled if the
    // panel leaves the screen.
    val scope = rememberCoroutineScope()
    // 首次进入仅被动枚举；不调用 su -c id，避免打扰用户。
    val status = remember { mutableStateOf(passiveRootCheck()) }
    // True only while execRootCheck runs; it swaps the status label for a spinner and disables the
    // check button, so one tap cannot start a second su prompt.
    val checking = remember { mutableStateOf(false) }
    // Holds the last successful deep read; it is replaced, possibly by null, each time a read
    // finishes.
    val deep = remember { mutableStateOf<DeepInfo?>(null) }
    // At most one of deep and deepError is set by a finished read, because readDeepInfo returns
    // either info with a null error or null with a message.
    val deepError = remember { mutableStateOf<String?>(null) }
    // Disables the deep-info button and shows its inline spinner while readDeepInfo runs.
    val deepBusy = remember { mutableStateOf(false) }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "root 提权",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                if (checking.value) {
                    YichuanIndeterminateRing(
                        modifier = Modifier.padding(4.dp),
                        size = RingSize.Regular,
                        contentDescription = "正在检查 root 状态",
                    )
                } else {
                    // The colour follows the state: primary for granted root, tertiary for su
                    // found without a grant, outline for no su.
                    Text(
                        status.value.state.label,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = when (status.value.state) {
                            RootState.Rooted -> MaterialTheme.colorScheme.primary
                            RootState.SuPresentNoGrant -> MaterialTheme.colorScheme.tertiary
                            RootState.NotRooted -> MaterialTheme.colorScheme.outline
                        },
                    )
                }
            }

            // 一行说明：告诉用户为什么要做这事、不做会怎样。
            Text(
                when (status.value.state) {
                    RootState.Rooted -> "已取得最高权限。"
                    RootState.SuPresentNoGrant -> "找到了 su，但没拿到授权。在 root 管理器里允许「易川」后重试。"
                    RootState.NotRooted -> "这台设备没有 root。不影响任何现有功能。"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // Passive text looks like "找到 su · test-keys · userdebug" and is recomputed on every
            // active check.
            RootRow("被动检查", status.value.passiveText)
            RootRow("SU 路径", status.value.suPath ?: "常见路径下都没找到")
            RootRow("上次实际结果", status.value.execText ?: "还没真正执行过 su")

            // 检测 / 读取深层信息 都必须用户主动点击——`su -c` 每次调用都触发 root 管理器
            // 授权对话框。用户点一次按钮就该只弹一次窗，不能因为多读几个无关紧要的字段
            // 就轰炸用户。
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The lambda flips checking before launching, so the button is already disabled on
                // the next frame.
                TextButton(
                    enabled = !checking.value,
                    onClick = {
                        checking.value = true
                        scope.launch {
                            // 阻塞 su 调用，放 IO；结果写回状态。
                            status.value = withContext(Dispatchers.IO) { execRootCheck() }
                            // Reset only after the result is stored, so the spinner never reveals
                            // a stale label.
                            checking.value = false
                        }
                    },
                ) { Text("检测") }

                // passiveRootCheck can never yield Rooted, so this button stays disabled until an
                // active check in this composition has seen uid=0.
                TextButton(
                    enabled = status.value.state == RootState.Rooted && !deepBusy.value,
                    onClick = {
                        deepBusy.value = true
                        deepError.value = null
                        scope.launch {
                            // The destructured pair always has exactly one non-null side: info
                            // with no error, or no info with a message.
                            val (info, err) = withContext(Dispatchers.IO) { readDeepInfo() }
                            deep.value = info
                            deepError.value = err
                            deepBusy.value = false
                        }
                    },
                ) {
                    // The spinner inherits the button's content colour, so it matches the enabled
                    // or disabled text style.
                    if (deepBusy.value) {
                        YichuanIndeterminateRing(
                            size = RingSize.Tiny,
                            color = LocalContentColor.current,
                            label = "读取中…",
                            labelStyle = MaterialTheme.typography.labelLarge,
                        )
                    } else {
                        Text("读取深层信息")
                    }
                }
            }

            Text(
                "仅在点按「检测」时执行 su，root 管理器仅此时请求授权。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Shown in the error colour above any earlier deep info. A failed read has already set
            // deep to null, so the two rarely appear together.
            deepError.value?.let { msg ->
                Text(
                    msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                )
            }

            deep.value?.let { d ->
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Text("深层信息", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                // Each optional field adds a row only when present, and the model row is always
                // added, so the list holds between 1 and 5 entries.
                val rows = buildList<Pair<String, String>> {
                    d.batteryHealth?.let {
                        add(
                            "电池健康度" to "$it%（满充 ${d.chargeFullMah} mAh / 设计 ${d.chargeDesignMah} mAh）"
                        )
                    }
                    d.cycleCount?.let { add("充放电循环" to it) }
                    d.dataUsage?.let { add("/data 占用" to it) }
                    // "Enforcing" is shown as "已开启"; any other mode string, such as "Permissive",
                    // is shown verbatim.
                    d.selinux?.let {
                        add(
                            "系统加固" to if (it == "Enforcing") "已开启" else it
                        )
                    }
                    // replaceFirstChar uppercases only the first character of the manufacturer,
                    // leaving the model as reported.
                    add("机型" to "${Build.MANUFACTURER} ${Build.MODEL}".replaceFirstChar { it.uppercase() } + " · Android ${Build.VERSION.RELEASE}")
                }
                for ((k, v) in rows) {
                    RootRow(k, v)
                }
                // Counts the absent optional rows: if only the SELinux mode was read, rows holds 2
                // and the note says 3 items are missing.
                val missing = 5 - rows.size
                if (missing > 0) {
                    Text(
                        "另有 $missing 项当前设备未提供",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Renders one label/value line. Values longer than 28 characters switch to a monospace font so
 * long paths and command output stay aligned.
 */
@Composable
private fun RootRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = 12.dp),
        )
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = if (value.length > 28) FontFamily.Monospace else null,
        )
    }
}

/** 被动检查：只看候选 su 路径是否存在 + Build 标签，绝不执行 su。 */
private fun passiveRootCheck(): RootStatus {
    // Checks the candidates in list order and keeps the first existing path, so "/system/bin/su"
    // wins over later ones. Nothing is executed.
    val suPath = SU_CANDIDATES.firstOrNull { File(it).exists() }
    // Build.TAGS can be null; the == true comparison treats that as no test-keys.
    val testKeys = Build.TAGS?.contains("test-keys") == true
    val passive = buildString {
        append(if (suPath != null) "找到 su" else "没找到 su")
        if (testKeys) append(" · test-keys")
        append(" · ${Build.TYPE}")
    }
    // Passive results are only SuPresentNoGrant or NotRooted, with execText null until su has
    // actually run.
    return RootStatus(
        state = if (suPath != null) RootState.SuPresentNoGrant else RootState.NotRooted,
        passiveText = passive,
        suPath = suPath,
        execText = null,
    )
}

/**
 * 主动执行 `su -c id`：会让用户的 root 管理器弹授权对话框。阻塞 IO，必须在 IO 线程跑。
 * 8 秒超时——对话框不该让用户等超过这个；超了 destroyForcibly + 写一条超时说明。
 * **绝不写文件 / 改系统属性**——纯只读枚举由 [readDeepInfo] 单独走一遍，
 * 本函数只回答"有没有真正拿到 uid=0"。
 */
private fun execRootCheck(): RootStatus {
    // Recomputes the passive fields so the returned status describes the file system at the moment
    // of the tap.
    val passive = passiveRootCheck()
    return try {
        val proc = ProcessBuilder("su", "-c", "id")
            .redirectErrorStream(true)
            .start()
        // Blocks for up to 8 seconds while the root manager's prompt is open; false means the
        // process is still running.
        val done = proc.waitFor(8, TimeUnit.SECONDS)
        if (!done) {
            runCatching { proc.destroyForcibly() }
            return execRootCheckFallback(passive, "等待授权超时（8 秒内没答复）")
        }
        val out = proc.inputStream.bufferedReader().use { it.readText() }.trim()
        // Any output containing "uid=0", such as "uid=0(root) gid=0(root)", counts as Rooted.
        // Otherwise the state falls back to whether an su file exists.
        val state = if (out.contains("uid=0")) RootState.Rooted
        else if (passive.suPath != null) RootState.SuPresentNoGrant
        else RootState.NotRooted
        // Only the first output line is kept, so multi-line id output becomes "退出码 0：uid=0(root)
        // …".
        val execText = if (out.isEmpty()) "su 退出码 ${proc.exitValue()}，没有任何输出"
        else "退出码 ${proc.exitValue()}：${out.lineSequence().first()}"
        // The process has exited; destroy closes its remaining pipes.
        proc.destroy()
        RootStatus(state, passive.passiveText, passive.suPath, execText)
    } catch (t: Throwable) {
        // Covers start failures, such as no su binary on PATH, which surface as the exception
        // message or class name.
        execRootCheckFallback(passive, "执行 su 失败：${t.message ?: t.javaClass.simpleName}")
    }
}

/**
 * Keeps the passive text and path, and derives the state from su presence alone, since no uid=0
 * output was seen.
 */
private fun execRootCheckFallback(passive: RootStatus, execText: String): RootStatus = passive.copy(
    state = if (passive.suPath != null) RootState.SuPresentNoGrant else RootState.NotRooted,
    execText = execText,
)

/**
 * 激活只读深层 su 枚举。**只在用户已点「读取深层信息」后调**，
 * 重复调用会让 Magisk 再弹一次授权。纯读：`cat` / `df` / `getenforce` / `getprop` 全是只读命令，
 * 绝不写文件、不改 system_config、不重启服务。命令用 `---` 分隔 → 一次 su 调用拿 7 段，只弹一次授权对话框。
 */
private fun readDeepInfo(): Pair<DeepInfo?, String?> {
    // 每段独立且安静失败（字段遗失而非报错）。stderr 丢进 /dev/null；
    // 仍混进来的 `cat: ... No such file` 之类错误行由 [at] 跳过。
    val cmd = listOf(
        "id",
        // BMS 满充 / 设计 容量（uAh，整数）；没有对应节点时该段为空
        "cat /sys/class/power_supply/battery/charge_full_design /sys/class/power_supply/bms/charge_full_design 2>/dev/null | head -1",
        "cat /sys/class/power_supply/battery/charge_full /sys/class/power_supply/bms/charge_full 2>/dev/null | head -1",
        "cat /sys/class/power_supply/battery/cycle_count /sys/class/power_supply/bms/cycle_count /sys/class/power_supply/battery/cycle_counts 2>/dev/null | head -1",
        // /data 容量：df -h 汇总
        "df -h /data 2>/dev/null",
        "getenforce",
        "getprop ro.build.fingerprint",
    ).joinToString(prefix = "echo ---; ", separator = "; echo ---; ", postfix = "; echo ---")
    // The joined command runs as one su invocation, producing "echo ---; id; echo ---; cat …; echo
    // ---", so each command's output sits between separators.
    return try {
        val proc = ProcessBuilder("su", "-c", cmd)
            .redirectErrorStream(true)
            .start()
        // Allows 10 seconds, two more than the plain check.
        val done = proc.waitFor(10, TimeUnit.SECONDS)
        if (!done) {
            runCatching { proc.destroyForcibly() }
            return null to "等待授权超时（10 秒），深层信息没读到"
        }
        val raw = proc.inputStream.bufferedReader().use { it.readText() }
        // Exit status is read before destroy closes the process's pipes.
        val exit = proc.exitValue()
        proc.destroy()
        // Dropping the text before the first separator leaves index 0 as id output, up to index 6
        // as the fingerprint, plus a trailing empty piece.
        val sections = raw.split("---").drop(1)  // [id, design, full, cycle, df, selinux, fp]
        // su refused (no grant any more): no separator came out, so nothing was read.
        if (exit != 0 && sections.isEmpty()) return null to "su 退出码 $exit，深层信息没读到"

        // 取第 i 段里第一条有效行：跳过空行与 cat / 权限错误回显。
        fun at(i: Int): String? = sections.getOrNull(i)
            ?.lineSequence()
            ?.map { it.trim() }
            ?.firstOrNull { ln ->
                !ln.isBlank() &&
                    !ln.startsWith("cat:") &&
                    !ln.contains("No such file") &&
                    !ln.contains("Permission denied") &&
                    !ln.contains("Operation not permitted")
            }

        // micro -> mAh：uAh / 1000
        val designMah = (at(1)?.toLongOrNull() ?: 0L).let { (it / 1000).toInt() }
        val fullMah = (at(2)?.toLongOrNull() ?: 0L).let { (it / 1000).toInt() }
        // The capacity files hold uAh, so 4500000 and 4050000 become 4500 and 4050 mAh, giving
        // health 405000 / 4500 = 90. If either is missing or zero, health is null.
        val health = if (designMah > 0 && fullMah > 0) ((fullMah * 100L) / designMah).toInt() else null
        val cycle = at(3)?.let { v ->
            val digits = v.filter { it.isDigit() }
            // Whitespace is counted but not kept in digits, so only an all-digit value like "123"
            // becomes "123 次"; "12 34" or "12 cycles" is kept as is.
            if (digits.isNotEmpty() && digits.length == v.count { it.isDigit() || it.isWhitespace() }) {
                digits.toIntOrNull()?.let { "$it 次" } ?: v
            } else {
                v
            }
        }
        // at(4) only checks that the df section has a usable line; the whole section is then
        // scanned, so the header row is skipped.
        val df = at(4)
            ?.let { sections.getOrNull(4) ?: it }
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.firstOrNull { ln ->
                val r = ln.split(Regex("\\s+"))
                // Picks the first line with a numeric percentage token; the header's "Use%" fails
                // because "Use" is not a number.
                r.any { it.endsWith("%") && it.dropLast(1).toIntOrNull() != null }
            }
            ?.let { ln ->
                val r = ln.split(Regex("\\s+"))
                // For "/dev/block/dm-4 110G 80G 30G 73% /data", tokens 1 and 2 give "80G / 110G（已用
                // 73%）". If either is missing, only "73%" is returned.
                val usedPct = r.firstOrNull { it.endsWith("%") }
                val sizeTok = r.getOrNull(1)
                val usedTok = r.getOrNull(2)
                if (usedPct != null && sizeTok != null && usedTok != null) "$usedTok / $sizeTok（已用 $usedPct）" else usedPct
            }
        // at(5) and at(6) hold the raw getenforce and getprop outputs; a section with no valid
        // line yields null.
        val selinux = at(5)
        val fingerprint = at(6)
        val idLine = at(0)
        DeepInfo(
            health,
            null,
            fullMah,
            designMah,
            cycle,
            df,
            selinux,
            fingerprint,
            idLine?.lineSequence()?.firstOrNull()?.trim(),
        ) to null
    } catch (t: Throwable) {
        // Any exception from starting or reading the process becomes an error message with no
        // DeepInfo.
        null to "读取失败：${t.message ?: t.javaClass.simpleName}"
    }
}
