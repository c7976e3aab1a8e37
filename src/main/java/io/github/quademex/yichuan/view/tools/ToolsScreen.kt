/*
 * Runs the tools tab as three levels: the tool list, a group page and a single tool's detail page.
 * Navigation state is two saveable strings holding enum names, resolved back to YichuanTool and
 * ToolGroup on every composition. These are folded into a ToolsTarget, which AnimatedContent
 * animates between, using depth to choose the forward or backward transition. Each back action
 * clears exactly one of the two ids. A per-key ScrollState cache lets every level reopen at the
 * position it was left at.
 */
package io.github.quademex.yichuan.view.tools

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.github.quademex.yichuan.view.common.PredictiveBackPage
import io.github.quademex.yichuan.view.common.YichuanScreen
import io.github.quademex.yichuan.view.common.subPageTransform
import io.github.quademex.yichuan.view.tools.detail.BarometerTool
import io.github.quademex.yichuan.view.tools.detail.BatteryInfoTool
import io.github.quademex.yichuan.view.tools.detail.CameraSpecTool
import io.github.quademex.yichuan.view.tools.detail.ColorPickerTool
import io.github.quademex.yichuan.view.tools.detail.CompassTool
import io.github.quademex.yichuan.view.tools.detail.DecibelTool
import io.github.quademex.yichuan.view.tools.detail.DeviceInfoTool
import io.github.quademex.yichuan.view.tools.detail.DiceTool
import io.github.quademex.yichuan.view.tools.detail.DownloadToolScreen
import io.github.quademex.yichuan.view.tools.detail.Gyro3DTool
import io.github.quademex.yichuan.view.tools.detail.LevelTool
import io.github.quademex.yichuan.view.tools.detail.LightTool
import io.github.quademex.yichuan.view.tools.detail.LinkParseToolScreen
import io.github.quademex.yichuan.view.tools.detail.MetalTool
import io.github.quademex.yichuan.view.tools.detail.MetronomeTool
import io.github.quademex.yichuan.view.tools.detail.NetworkDiagTool
import io.github.quademex.yichuan.view.tools.detail.ProtractorTool
import io.github.quademex.yichuan.view.tools.detail.QrGenerateTool
import io.github.quademex.yichuan.view.tools.detail.RulerTool
import io.github.quademex.yichuan.view.tools.detail.ScreenInfoTool
import io.github.quademex.yichuan.view.tools.detail.SensorInfoTool
import io.github.quademex.yichuan.view.tools.detail.SpectrumTool
import io.github.quademex.yichuan.view.tools.detail.StopwatchTool
import io.github.quademex.yichuan.view.tools.detail.StorageInfoTool
import io.github.quademex.yichuan.view.tools.detail.ToneGenTool
import io.github.quademex.yichuan.view.tools.detail.TouchTraceTool
import io.github.quademex.yichuan.view.tools.detail.TunerTool
import io.github.quademex.yichuan.view.tools.detail.UnitConvertTool

/**
 * 工具页：列表 → 分组页 / 工具详情（详情区交给对应 Tool 自己），返回回到上一层。详情态只展示该工具。
 */
@Composable
fun ToolsScreen(modifier: Modifier = Modifier) {
    // Stored as the enum name rather than the enum so rememberSaveable can persist it as a plain
    // String; null means no group page is open.
    var openGroupId by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept independent of openGroupId, so clearing only this id falls back to the group page when
    // a group is still set, or to the list when none is.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    // A name that matches no current entry resolves to null, so the screen behaves as if no tool
    // were open instead of failing.
    val openTool = openId?.let { id -> YichuanTool.entries.find { it.name == id } }
    // The group is dropped while a tool is open, so the target describes one level at a time. For
    // example, Practical then a tool gives group=null with the tool set; back clears openId and
    // yields group=Practical, tool=null again.
    val openGroup = openGroupId
        ?.takeIf { openTool == null }
        ?.let { id -> ToolGroup.entries.find { it.name == id } }

    // 每层一个 ScrollState，返回时能回到进入前的位置。
    val scrollByKey = remember { mutableMapOf<String, ScrollState>() }
    // A fresh ToolsTarget is built on every recomposition, and AnimatedContent compares it with
    // the previous one. transitionSpec passes whether depth increased, so opening plays the
    // forward transform and going back plays the reverse.
    val target = ToolsTarget(
        group = openGroup,
        tool = openTool,
    )
    // The content lambda reads only its screen parameter, never openTool or openGroup directly,
    // because during a transition it is also invoked for the outgoing state, which must keep
    // drawing its old page.
    AnimatedContent(
        targetState = target,
        transitionSpec = { subPageTransform(targetState.depth > initialState.depth) },
        label = "tools-page",
    ) { screen ->
        fun scrollOf(key: String) = scrollByKey.getOrPut(key) { ScrollState(0) }
        when {
            // scrollOf creates a ScrollState at 0 on first use and reuses it afterwards. Keys are
            // prefixed "tool:", "group:" or "list" so a tool and a group sharing an enum name
            // never share a scroll position. The map lives in plain remember, so positions are
            // kept while composed but not saved like the ids.
            screen.tool != null -> {
                val t = screen.tool
                // Back from a tool clears only openId. Where the user returns therefore depends on
                // whether openGroupId was set when the tool was opened.
                ToolDetail(t, modifier, scrollOf("tool:${t.name}")) { openId = null }
            }
            screen.group != null -> {
                val group = screen.group
                ToolGroupPage(
                    group = group,
                    modifier = modifier,
                    state = scrollOf("group:${group.name}"),
                    onBack = { openGroupId = null },
                    onOpen = { openId = it.name },
                )
            }
            else -> ToolList(
                modifier,
                scrollOf("list"),
                { openId = it.name },
                { openGroupId = it.name },
            )
        }
    }
}

/**
 * Only five groups appear at the top level: Download and Extract are expanded inline as cards of
 * tool rows, and Practical, Fun and Power are collapsed into entries that open a group page. Tools
 * opened from the inline cards set no group id, so their back returns straight to this list.
 */
@Composable
private fun ToolList(
    modifier: Modifier,
    state: ScrollState,
    onOpen: (YichuanTool) -> Unit,
    onOpenGroup: (ToolGroup) -> Unit,
) {
    YichuanScreen(title = "工具", modifier = modifier, scrollState = state) {
        GroupCard(ToolGroup.Download.label, YichuanTool.of(ToolGroup.Download), onOpen)
        GroupCard(ToolGroup.Extract.label, YichuanTool.of(ToolGroup.Extract), onOpen)
        ToolGroupEntry(ToolGroup.Practical, onOpenGroup)
        ToolGroupEntry(ToolGroup.Fun, onOpenGroup)
        ToolGroupEntry(ToolGroup.Power, onOpenGroup)
    }
}

@Composable
private fun ToolGroupEntry(group: ToolGroup, onOpen: (ToolGroup) -> Unit) {
    // The count includes tools not yet implemented, since it is simply the size of the list
    // YichuanTool.of returns for the group.
    val count = YichuanTool.of(group).size
    // The whole card is the click target, with no per-row enabled check, because it opens the
    // group page rather than a tool.
    Card(modifier = Modifier.fillMaxWidth().clickable { onOpen(group) }) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(group.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    text = "$count 项",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

@Composable
private fun ToolGroupPage(
    group: ToolGroup,
    modifier: Modifier,
    state: ScrollState,
    onBack: () -> Unit,
    onOpen: (YichuanTool) -> Unit,
) {
    // Interception is always on because this page exists only while a group is open. The same
    // onBack serves the system back gesture and the arrow button, so both clear the group id.
    PredictiveBackPage(enabled = true, onBack = onBack) {
        YichuanScreen(
            title = group.label,
            subtitle = "${YichuanTool.of(group).size} 项",
            modifier = modifier,
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            scrollState = state,
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    YichuanTool.of(group).forEach { ToolRow(it, onOpen) }
                }
            }
        }
    }
}

@Composable
private fun GroupCard(title: String, items: List<YichuanTool>, onOpen: (YichuanTool) -> Unit) {
    // Unlike ToolGroupEntry, this card has no click handler of its own; each row inside decides
    // whether it can be opened.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
            items.forEach { ToolRow(it, onOpen) }
        }
    }
}

/**
 * A tool with implemented false is shown but cannot be opened: its click is disabled, the icon and
 * label use the outline colour, and a "待做" tag replaces the chevron. Only implemented rows can
 * reach onOpen.
 */
@Composable
private fun ToolRow(tool: YichuanTool, onOpen: (YichuanTool) -> Unit) {
    val implemented = tool.implemented
    val tint = if (implemented) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = implemented) { onOpen(tool) }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(tool.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = tool.label,
                style = MaterialTheme.typography.bodyLarge,
                color = if (implemented) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
            )
        }
        Spacer(Modifier.width(8.dp))
        if (implemented) {
            Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.outline)
        } else {
            Text("待做", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}

/** 详情态：只展示该 [tool] 自己。 */
@Composable
private fun ToolDetail(tool: YichuanTool, modifier: Modifier, state: ScrollState, onBack: () -> Unit) {
    // As in ToolGroupPage, back is always intercepted and routed to onBack, which clears only the
    // tool id.
    PredictiveBackPage(enabled = true, onBack = onBack) {
        YichuanScreen(
            title = tool.label,
            subtitle = tool.note,
            modifier = modifier,
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            scrollState = state,
        ) {
            // Maps each YichuanTool entry to its own composable, which fills the scrollable
            // content area and manages its own state. With an enum subject this when must cover
            // every entry, so a new YichuanTool value needs a branch here before it compiles.
            when (tool) {
                YichuanTool.DeviceInfo -> DeviceInfoTool()
                YichuanTool.NetDiag -> NetworkDiagTool()
                YichuanTool.CameraSpec -> CameraSpecTool()
                YichuanTool.BatteryInfo -> BatteryInfoTool()
                YichuanTool.StorageInfo -> StorageInfoTool()
                YichuanTool.ScreenInfo -> ScreenInfoTool()
                YichuanTool.SensorDash -> SensorInfoTool()
                YichuanTool.TouchTest -> TouchTraceTool()
                YichuanTool.Compass -> CompassTool()
                YichuanTool.Level -> LevelTool()
                YichuanTool.LightMeter -> LightTool()
                YichuanTool.Barometer -> BarometerTool()
                YichuanTool.MetalDetect -> MetalTool()
                YichuanTool.Stopwatch -> StopwatchTool()
                YichuanTool.UnitConvert -> UnitConvertTool()
                YichuanTool.Dice -> DiceTool()
                YichuanTool.QrGenerate -> QrGenerateTool()
                YichuanTool.Ruler -> RulerTool()
                YichuanTool.Protractor -> ProtractorTool()
                YichuanTool.Metronome -> MetronomeTool()
                YichuanTool.ToneGen -> ToneGenTool()
                YichuanTool.Gyro3D -> Gyro3DTool()
                YichuanTool.ColorPicker -> ColorPickerTool()
                YichuanTool.Decibel -> DecibelTool()
                YichuanTool.Spectrum -> SpectrumTool()
                YichuanTool.Tuner -> TunerTool()
                YichuanTool.LinkParse -> LinkParseToolScreen()
                YichuanTool.FileDownload -> DownloadToolScreen()
            }
        }
    }
}
