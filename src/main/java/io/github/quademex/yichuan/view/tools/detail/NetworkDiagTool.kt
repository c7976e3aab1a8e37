/*
 * Shows a network diagnosis screen in three cards: the current default network as the system
 * reports it, the active non-loopback IPv4 interfaces, and on-demand reachability probes. The two
 * local readings are computed once per Context during composition. The probes run only when the
 * button is pressed: each target is first passed through pointed(), then probed serially on the IO
 * dispatcher. The results replace the list in one step after every target has finished. The
 * testing and results states drive the button label, its enabled flag and whether result rows
 * appear.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 网络诊断 —— 把"上不去外网"摊成几个读得懂的事实：本机给了什么网络、系统怎么看这个网络（带宽估值 / 计费 /
 * 门户可达）、DNS 能不能解析、TCP 能不能握上。
 *
 * **只读本机当前网络，让系统正常选默认网络**——不 bind、不 setProcessDefaultNetwork。
 *
 * **不做 ICMP ping。** 非 root 应用 `InetAddress.isReachable()` 没权限发 ICMP，会退化成对
 * 7 号 echo 端口做 TCP 探测，结果是对一台正常服务器也返回"不可达"。
 *
 * **解析时间和握手时间分开报。**`InetAddress.getByName` 算一次 → 换成 IP 打一次 443。
 */

/** 诊断目标。label 给人看，host/port 是实测目标。 */
internal data class Probe(val label: String, val host: String, val port: Int)

/** 一个目标的实测，summary 是抬头（通了量什么 / 卡在哪层），detail 是时间拆解。 */
internal data class ProbeResult(val label: String, val summary: String, val detail: String)

/**
 * Applies to each TCP connect on its own, so one run of four unreachable targets can take about 12
 * s in the worst case, plus any DNS time.
 */
private const val CONNECT_TIMEOUT_MS = 3_000

// ── 目标 ───────────────────────────────────────────────────────────────────
//   阿里 / 腾讯 DNS —— 纯裸 IP：既测直连通不通，也避开了 DNS 解析那一步。
//   百度 / GitHub    —— 带域名：同时测能不能解析。
private val PROBES = listOf(
    Probe("阿里 DNS", "223.5.5.5", 443),
    Probe("腾讯 DNS", "119.29.29.29", 443),
    Probe("百度", "www.baidu.com", 443),
    Probe("GitHub", "github.com", 443),
)

/**
 * 运行 / 测试用的改向：系统属性 `yichuan.netdiag.ipTarget`（`host` 或 `host:port`，如 127.0.0.1:8443）
 * 让两个裸 IP 目标改连那里；未设时照原样连。域名目标不受影响。
 */
private fun Probe.pointed(): Probe {
    // The property is re-read on every call, so changing it takes effect on the next button press;
    // unset gives null, which becomes "" and leaves the probe unchanged.
    val target = System.getProperty("yichuan.netdiag.ipTarget")?.trim().orEmpty()
    // Only numeric-literal targets are redirected, so the domain targets still exercise name
    // resolution.
    if (target.isEmpty() || !isIpLiteral(host)) return this
    return copy(
        host = target.substringBeforeLast(':'),
        port = target.substringAfterLast(':', "").toIntOrNull() ?: port,
    )
}

@Composable
fun NetworkDiagTool() {
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the composable leaves composition.
    val scope = rememberCoroutineScope()
    // 进入即读：接口与本机网络在组合时读一次，context 变了再读。
    val interfaces = remember(ctx) { readInterfaces() }
    // Keyed on interfaces as well, because the no-default-network message quotes the interface
    // count.
    val local = remember(ctx, interfaces) { readLocal(ctx, interfaces) }
    // null means either never run or a run in progress; in both cases no result rows are drawn.
    var results by remember { mutableStateOf<List<ProbeResult>?>(null) }
    var testing by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard("本机网络", Icons.Filled.Router) {
            // 每行一条 label : value。读 Android 暴露的这个网络**此刻给了什么**。
            local.forEachIndexed { i, (label, value) ->
                if (i > 0) HorizontalDivider()
                FactRow(label, value)
            }
        }

        FactCard("网络接口", Icons.Filled.Language) {
            // 只显示激活的非回环接口。
            if (interfaces.isEmpty()) {
                Text(
                    "没有找到可用接口。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                interfaces.forEachIndexed { i, line ->
                    if (i > 0) HorizontalDivider()
                    Text(line, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
                }
            }
        }

        FactCard("连通性", Icons.Filled.NetworkCheck) {
            Text(
                "对下面几个目标做一次 DNS 解析 + TCP 443 握手，分别计时。串行执行，总耗时通常一两秒。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Disabling while testing, together with the guard in onClick, keeps a second press
            // from starting an overlapping run.
            Button(
                enabled = !testing,
                onClick = {
                    if (testing) return@Button
                    testing = true
                    results = null
                    // 逐个串行跑，全部跑完再一起显示。
                    scope.launch {
                        val out = ArrayList<ProbeResult>(PROBES.size)
                        // Results keep the PROBES order because each probe suspends until it
                        // completes before the next one starts.
                        for (p in PROBES) out += probe(p.pointed())
                        // Assigned only once, after the loop, so partial results never appear;
                        // testing is cleared in the same step.
                        results = out
                        testing = false
                    }
                },
            ) {
                if (testing) {
                    // 用品牌小圆环，不用 M3 原生；圆环吃当前内容色，亮暗自跟随。
                    YichuanIndeterminateRing(
                        size = RingSize.Tiny,
                        color = LocalContentColor.current,
                        label = "测试中…",
                        labelStyle = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    Text("开始测试")
                }
            }
            results?.forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider()
                DenseFactRow(r.label, r.summary)
                Text(
                    r.detail,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Text(
            "DNS 与 TCP 都走本机当前网络，不做任何中转。\n" +
                "「直连 IP」的目标不发 DNS 查询，所以那一栏显示为「—」而不是 0 ms。\n" +
                "不做 ICMP ping：非 root 应用发不了，系统会退化成 TCP 7 号端口，对正常服务器也返回不通。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * 读本机当前网络给了什么（每行一条 label : value）：网络状态、传输类型、
 * 系统对带宽的估值、计费网络、已验证联网，外加 VPN。
 *
 * 没有默认网络时单独成一行，结合可用接口数点明后果。
 */
private fun readLocal(ctx: Context, interfaces: List<String>): List<Pair<String, String>> {
    // as? yields null if the service is absent or of another type, and the card then shows this
    // single row.
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return listOf("状态" to "取不到 ConnectivityManager")
    // activeNetwork is the system default network, so null here means no default network, even if
    // interfaces exist.
    val net = cm.activeNetwork
    if (net == null) {
        return buildList {
            add("状态" to "系统没有默认网络（activeNetwork = null）")
            add(
                "接口" to when {
                    // 没默认网络却有可用接口时，点明后果。
                    interfaces.isEmpty() -> "也没有可用接口 —— 确实没联网"
                    else -> "有 ${interfaces.size} 个可用接口（见上一张卡），但没有一个被系统登记为默认网络。" +
                        "此时域名解析会失败，直连 IP 的握手多半也会超时"
                }
            )
        }
    }
    // Capabilities can be null even for a non-null network; that case gets its own row below.
    val caps = cm.getNetworkCapabilities(net)
    return buildList {
        add("状态" to "已连接")
        if (caps != null) {
            add("传输类型" to transports(caps))
            val kbps = caps.linkDownstreamBandwidthKbps
            // Locale.US keeps a dot as the decimal separator; e.g. 12500 kbps gives "12.5 Mbps",
            // while 0 or a negative value shows as not reported.
            add("下行带宽（系统估计）" to if (kbps > 0) String.format(Locale.US, "%.1f Mbps", kbps / 1000.0) else "未上报")
            val uKbps = caps.linkUpstreamBandwidthKbps
            add("上行带宽（系统估计）" to if (uKbps > 0) String.format(Locale.US, "%.1f Mbps", uKbps / 1000.0) else "未上报")
            // Any network lacking NOT_METERED is reported as metered, with no third state.
            add("计费网络" to if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) "否（不计流量）" else "是（系统认为是计费网络）")
            // VALIDATED is set by the system's own connectivity check, so its absence covers both
            // captive portals and no external access.
            add("已验证联网" to if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "是（系统探测到可访问外网）" else "否（可能被门户页拦着，或外网不可达）")
            add("VPN" to if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) "是" else "否")
        } else {
            add("能力" to "系统未提供 NetworkCapabilities")
        }
    }
}

/** 传输类型拼成一串（如 Wi-Fi + VPN），一个都没有时为「未知」。 */
private fun transports(caps: NetworkCapabilities): String = buildList {
    // Order is fixed by these checks; e.g. a network with Wi-Fi and VPN transports yields "Wi-Fi +
    // VPN".
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("Wi-Fi")
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("蜂窝")
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("以太网")
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("蓝牙")
    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
}.joinToString(" + ").ifEmpty { "未知" }

/** 枚举激活的非回环接口的 IPv4 地址：`接口名  IP  MTU`。 */
private fun readInterfaces(): List<String> {
    val out = mutableListOf<String>()
    // 枚举接口或读地址失败时按空处理；MTU 读不到记为 -1。
    val nifs = try {
        // getNetworkInterfaces can return null when no interfaces exist; that is treated like an
        // empty list.
        NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
    } catch (e: Exception) {
        emptyList<NetworkInterface>()
    }
    for (nif in nifs) {
        val addrs = try {
            Collections.list(nif.inetAddresses)
        } catch (e: Exception) {
            emptyList<InetAddress>()
        }
        // Interfaces that are down or loopback are dropped even when their addresses were read.
        if (nif.isLoopback || !nif.isUp) continue
        // One line per IPv4 address, so an interface with only IPv6 addresses contributes nothing,
        // and one with two IPv4 addresses contributes two lines.
        for (addr in addrs.filterIsInstance<Inet4Address>()) {
            val mtu = runCatching { nif.mtu }.getOrDefault(-1)
            out += "${nif.name}  ${addr.hostAddress}  MTU $mtu"
        }
    }
    return out
}

/** 只按字符判定是否为 IP 字面量（数字和点），这类目标不计 DNS 耗时。 */
private fun isIpLiteral(host: String) =
    host.isNotEmpty() && host.all { it.isDigit() || it == '.' }

/** 解析 + 握手，分别计时；解析失败就停在那步，报出卡在哪。 */
private suspend fun probe(p: Probe): ProbeResult = withContext(Dispatchers.IO) {
    // Decides both whether resolution is timed and whether the DNS column shows "—".
    val isIp = isIpLiteral(p.host)
    var addr: InetAddress? = null
    var dnsMs: Long? = null
    try {
        if (isIp) {
            // 直连：不算 DNS 耗时（留 null 让 detail 写「—」而不是误导的 0 ms）。
            addr = InetAddress.getByName(p.host)
        } else {
            val t0 = System.nanoTime()
            addr = InetAddress.getByName(p.host)
            // Integer division truncates toward zero; e.g. 1,999,999 ns reports as 1 ms.
            dnsMs = (System.nanoTime() - t0) / 1_000_000
        }
    } catch (e: Exception) {
        // Only the exception class name is reported, e.g. UnknownHostException, and the TCP step
        // is skipped.
        return@withContext ProbeResult(p.label, "解析失败", "${p.host} —— ${e.javaClass.simpleName}")
    }
    if (addr == null) return@withContext ProbeResult(p.label, "解析失败", p.host)

    // The timed span also covers constructing the Socket, not just the handshake.
    val t0 = System.nanoTime()
    var tcpMs: Long? = null
    val s = Socket()
    try {
        // Blocks until connected, refused or timed out; the IO dispatcher keeps this off the main
        // thread.
        s.connect(InetSocketAddress(addr, p.port), CONNECT_TIMEOUT_MS)
        // Set only on success, so a null tcpMs later marks the target as unreachable.
        tcpMs = (System.nanoTime() - t0) / 1_000_000
    } catch (_: Exception) {
        // 握手失败/超时——下面汇总成「不通」。
    } finally {
        // 关闭失败不影响结论。
        runCatching { s.close() }
    }
    // A domain target always has dnsMs set once it reaches this point, so "—" appears only for
    // literal targets.
    val dns = if (isIp || dnsMs == null) "—" else "$dnsMs ms"
    if (tcpMs == null) {
        // The summary names the failed layer, and the detail repeats the host, port and the
        // timeout that elapsed.
        ProbeResult(p.label, "不通", "${p.host}:${p.port} · DNS $dns · ${CONNECT_TIMEOUT_MS} ms 内未完成握手")
    } else {
        ProbeResult(p.label, "$tcpMs ms", "${p.host}:${p.port} · DNS $dns · TCP $tcpMs ms")
    }
}
