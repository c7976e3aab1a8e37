/*
 * Renders the settings area as one composable that swaps sub-pages in place. A single saveable
 * page value picks which branch of the when block draws, AnimatedContent animates from the old
 * page to the new one, and PredictiveBackPage maps back gestures to each page's parent. Entry rows
 * and card callbacks only write that page value, so navigation never leaves SettingsScreen. A
 * shared refreshKey lets the storage card tell other cards to reload, and the download history
 * card reads its list off the main thread. Helpers open the output folder in a file manager and
 * build the about card from package data.
 */
package io.github.quademex.yichuan.view.settings

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.loading.RingSize
import io.github.quademex.yichuan.ui.loading.YichuanIndeterminateRing
import io.github.quademex.yichuan.ui.loading.rememberMinimumVisible
import io.github.quademex.yichuan.view.common.PredictiveBackPage
import io.github.quademex.yichuan.view.common.YichuanScreen
import io.github.quademex.yichuan.view.common.subPageTransform
import io.github.quademex.yichuan.view.home.Converted
import io.github.quademex.yichuan.view.home.humanAge
import io.github.quademex.yichuan.view.home.humanBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设置页：主页与各子页在本屏内切换，带预测式返回。[openStorageSignal] 是直跳「存储与缓存」的请求令，
 * 大于 0 且有变时跳到存储页；落页后回调 [onStorageSignalConsumed]，父级据此清请求令。
 */
@Composable
fun SettingsScreen(
	modifier: Modifier = Modifier,
	openStorageSignal: Int = 0,
	onStorageSignalConsumed: () -> Unit = {},
) {
	/** 存储页的清理/刷新落定后 +1，次级列表据此重跑 LaunchedEffect(key) 重扫。 */
	var refreshKey by remember { mutableIntStateOf(0) }
	/** 当前子页，跨配置变更保存。 */
	var page by rememberSaveable { mutableStateOf(SettingsPage.Home) }
	// Topic shown by AboutInfoPage. It is saveable like page, so after a configuration change the
	// Info page reopens on the same topic.
	var aboutTopic by rememberSaveable { mutableStateOf(AboutInfoTopic.Intro) }
	// 各页各自的垂直滚动状态，按页记忆：过渡期新旧两页同屏，各用各的 ScrollState，互不串写。
	val scrollStates =
		remember { mutableMapOf<SettingsPage, ScrollState>() }

	/** 令号被递增即无条件直跳存储页——与「当前子页是谁」无关，已在存储页则无影响。 */
	LaunchedEffect(openStorageSignal) {
		// The > 0 guard makes the initial 0, or a parent resetting to 0 after consumption, a
		// no-op. For example, 0→1 jumps and consumes, and 1→0 reruns the effect but does nothing.
		// Sending the same value twice does not rerun the effect, because the key is unchanged.
		if (openStorageSignal > 0) {
			// The page is set before the callback, so the parent clears its request only after the
			// jump has been recorded.
			page = SettingsPage.Storage
			onStorageSignalConsumed()
		}
	}
	// 按页序决定前进/后退方向的过渡
	AnimatedContent(
		targetState = page,
		transitionSpec = { subPageTransform(targetState.ordinal > initialState.ordinal) },
		label = "settings-page",
	) { current ->
		PredictiveBackPage(current != SettingsPage.Home, {
			// Back is disabled on Home (current != Home), so the else branch only serves
			// Downloads, Storage, About and Advanced. Any new third-level page must be listed
			// here, or back sends it straight to Home.
			page =
				when (current) {
					// 返回目标：三级页回其上级，其余回主页
					SettingsPage.Update, SettingsPage.Info, SettingsPage.GitHub ->
						SettingsPage.About

					SettingsPage.DownloadTest, SettingsPage.ReleaseHistory, SettingsPage.DownloadSource ->
						SettingsPage.Update

					else -> SettingsPage.Home
				}
		}) {
			// The branch is chosen from current, the AnimatedContent slot value, not page. During
			// a transition the outgoing and incoming pages each draw their own content.
			when (current) {
				// Update is wrapped in the shared sub-page shell with a back arrow to About.
				// UpdatePage also gets its own onBack and links that set page to the three Update
				// children.
				SettingsPage.Update ->
					SettingsSubPage(
						"软件更新",
						null,
						modifier,
						scrollStateOf(scrollStates, SettingsPage.Update),
						{ page = SettingsPage.About },
					) {
						UpdatePage(
							onBack = { page = SettingsPage.About },
							onOpenDownloadTest = { page = SettingsPage.DownloadTest },
							onOpenReleaseHistory = { page = SettingsPage.ReleaseHistory },
							onOpenDownloadSource = { page = SettingsPage.DownloadSource },
						)
					}

				// Info, GitHub and the Update children draw without SettingsSubPage and without an
				// entry in scrollStates. Each receives only an onBack that points at its parent,
				// matching the back mapping above.
				SettingsPage.Info ->
					AboutInfoPage(topic = aboutTopic, onBack = { page = SettingsPage.About })

				SettingsPage.GitHub -> GitHubPage(onBack = { page = SettingsPage.About })

				SettingsPage.DownloadTest -> DownloadTestPage(onBack = { page = SettingsPage.Update })

				SettingsPage.ReleaseHistory ->
					ReleaseHistoryPage(onBack = { page = SettingsPage.Update })

				SettingsPage.DownloadSource ->
					DownloadSourcePage(onBack = { page = SettingsPage.Update })

				// The home page hands back the chosen SettingsPage, which becomes the new page
				// directly.
				SettingsPage.Home ->
					SettingsHomePage(modifier, scrollStateOf(scrollStates, SettingsPage.Home)) {
						page = it
					}

				SettingsPage.Downloads ->
					SettingsSubPage(
						"下载历史",
						null,
						modifier,
						scrollStateOf(scrollStates, SettingsPage.Downloads),
						{ page = SettingsPage.Home },
					) { DownloadHistoryCard(refreshKey) }

				SettingsPage.Storage ->
					SettingsSubPage(
						"存储与缓存",
						null,
						modifier,
						scrollStateOf(scrollStates, SettingsPage.Storage),
						{ page = SettingsPage.Home },
					) {
						// The increment callback bumps the screen-level refreshKey. Any card
						// composed with that key, including DownloadHistoryCard on the Downloads
						// page, sees the new value.
						CacheCleanupCard(refreshKey) { refreshKey++ }
						UpdateNoticeCard()
					}

				SettingsPage.About ->
					SettingsSubPage(
						"关于易川",
						null,
						modifier,
						scrollStateOf(scrollStates, SettingsPage.About),
						{ page = SettingsPage.Home },
					) {
						// onOpenInfo writes aboutTopic before switching page, so the Info page
						// composes with the chosen topic already set.
						AboutCard(
							onOpenUpdate = { page = SettingsPage.Update },
							onOpenInfo = {
								aboutTopic = it
								page = SettingsPage.Info
							},
							onOpenGitHub = { page = SettingsPage.GitHub },
						)
					}

				SettingsPage.Advanced ->
					SettingsSubPage(
						"高级功能",
						null,
						modifier,
						scrollStateOf(scrollStates, SettingsPage.Advanced),
						{ page = SettingsPage.Home },
					) { advancedPanelsLambda() }
			}
		}
	}
}

/** 按页取/建该页自己的滚动状态。 */
private fun scrollStateOf(
	map: MutableMap<SettingsPage, ScrollState>,
	page: SettingsPage,
): ScrollState = map.getOrPut(page) { ScrollState(0) }

/** 设置主页：分组列出各子页入口。 */
@Composable
private fun SettingsHomePage(
	modifier: Modifier,
	scrollState: ScrollState,
	onOpen: (SettingsPage) -> Unit,
) {
	// Entry labels reuse SettingsPage titles, so renaming a page in the enum also renames its
	// entry here.
	YichuanScreen(
		title = SettingsPage.Home.title,
		modifier = modifier,
		scrollState = scrollState,
	) {
		SectionLabel("数据")
		// Related entries share one card, with a divider between rows and none after the last.
		Card(Modifier.fillMaxWidth()) {
			EntryRow(SettingsPage.Downloads.title) {
				onOpen(SettingsPage.Downloads)
			}
			HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
			EntryRow(SettingsPage.Storage.title) {
				onOpen(SettingsPage.Storage)
			}
		}
		SectionLabel("系统")
		Card(Modifier.fillMaxWidth()) {
			EntryRow(SettingsPage.Advanced.title) {
				onOpen(SettingsPage.Advanced)
			}
		}
		SectionLabel("关于")
		Card(Modifier.fillMaxWidth()) {
			EntryRow(SettingsPage.About.title) {
				onOpen(SettingsPage.About)
			}
		}
	}
}

@Composable
private fun SectionLabel(text: String) {
	Text(
		text,
		modifier = Modifier.padding(start = 4.dp, top = 6.dp),
		style = MaterialTheme.typography.labelLarge,
		color = MaterialTheme.colorScheme.onSurfaceVariant,
	)
}

/** 关于卡内带箭头的弱链接，紧凑样式。 */
@Composable
private fun LinkRow(
	title: String,
	onClick: () -> Unit,
) {
	// Unlike EntryRow, this row has no horizontal padding. It sits inside a column that already
	// pads its content by 16dp.
	Row(
		modifier =
			Modifier
				.fillMaxWidth()
				.clickable(onClick = onClick)
				.padding(vertical = 10.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			title,
			style = MaterialTheme.typography.bodyLarge,
			modifier = Modifier.weight(1f),
		)
		// The arrow is decorative. The title text already labels the row for accessibility.
		Icon(
			imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
			contentDescription = null,
			tint = MaterialTheme.colorScheme.outline,
		)
	}
}

/** 列表入口行：标题 + 可选副标，整行可点，带 > 提示可进入。 */
@Composable
fun EntryRow(
	title: String,
	summary: String? = null,
	onClick: () -> Unit,
) {
	Row(
		modifier =
			Modifier
				.fillMaxWidth()
				.clickable(onClick = onClick)
				.padding(horizontal = 16.dp, vertical = 14.dp),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Column(Modifier.weight(1f)) {
			Text(title, style = MaterialTheme.typography.titleMedium)
			// A null, empty or whitespace-only summary draws no second line, so the row shows only
			// the title.
			if (!summary.isNullOrBlank()) {
				Text(
					summary,
					style = MaterialTheme.typography.bodySmall,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
				)
			}
		}
		Icon(
			imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
			contentDescription = null,
			tint = MaterialTheme.colorScheme.outline,
		)
	}
}

/** 子页外壳：顶栏左侧返回按钮 + 标题，内容可滚动。 */
@Composable
private fun SettingsSubPage(
	title: String,
	subtitle: String? = null,
	modifier: Modifier,
	scrollState: ScrollState,
	onBack: () -> Unit,
	content: @Composable ColumnScope.() -> Unit,
) {
	// Every call in this screen passes null for subtitle. The shell only adds a back icon and
	// forwards the rest to YichuanScreen.
	YichuanScreen(
		title = title,
		subtitle = subtitle,
		modifier = modifier,
		navigationIcon = {
			IconButton(onClick = onBack) {
				Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
			}
		},
		scrollState = scrollState,
		content = content,
	)
}

/**
 * 下载历史卡：列出公共「下载/易川」目录里的文件，按 [refreshKey] 重读；
 * 读盘放在 IO 线程，加载指示至少显示一段时间防闪烁。
 */
@Composable
private fun DownloadHistoryCard(refreshKey: Int) {
	val context = LocalContext.current
	// null means the list has not loaded yet. This keeps "still reading" distinct from an empty
	// list.
	var items by remember { mutableStateOf<List<Converted>?>(null) }
	var openFailed by remember { mutableStateOf(false) }
	// The read runs on Dispatchers.IO, and the result is assigned back in the effect's coroutine.
	// items is not reset to null when the key changes, so a reload keeps showing the old list
	// until the new one arrives.
	LaunchedEffect(refreshKey) {
		items = withContext(Dispatchers.IO) { loadConvertedHistory(context) }
	}
	val loading = items == null
	// The ring follows visibleLoading rather than loading, so its visibility is decided by
	// rememberMinimumVisible.
	val visibleLoading = rememberMinimumVisible(loading)
	Card(Modifier.fillMaxWidth()) {
		Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
			// Copying the delegated state into a local val allows the null checks below to
			// smart-cast it.
			val list = items
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text(
					text = if (list == null) "读取中" else "共 ${list.size} 个",
					style = MaterialTheme.typography.titleSmall,
					modifier = Modifier.weight(1f),
				)
				if (visibleLoading) {
					YichuanIndeterminateRing(size = RingSize.Inline, contentDescription = "正在读取下载历史")
				}
			}
			if (list != null) {
				// The total and the count cover every entry, but only five rows are drawn. With 8
				// files, the header reads "共 8 个", the sum includes all 8, and rows show the first
				// 5 in loader order.
				val total = list.sumOf { it.bytes }
				Text(
					text =
						if (list.isEmpty()) {
							"还没有转出过文件。"
						} else {
							"合计 ${humanBytes(total)} · 最近 5 个"
						},
					style = MaterialTheme.typography.bodySmall,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
				)
				// A single timestamp is captured per list, so all ages are measured against the
				// same now. They stay fixed until the list reloads.
				val now = remember(list) { System.currentTimeMillis() }
				list.take(5).forEach { entry ->
					Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
						Column(Modifier.weight(1f)) {
							Text(entry.displayName, style = MaterialTheme.typography.bodyMedium)
							Text(
								"${humanBytes(entry.bytes)} · ${humanAge(entry.addedAtSeconds, now)}",
								style = MaterialTheme.typography.bodySmall,
								color = MaterialTheme.colorScheme.onSurfaceVariant,
							)
						}
					}
				}
				HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant)
				Text(
					"列表来自系统「下载」目录；删除文件不影响应用的其他功能。",
					style = MaterialTheme.typography.bodySmall,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
				)
				Text(
					"位置：下载/易川/",
					style = MaterialTheme.typography.bodySmall,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					fontFamily = FontFamily.Monospace,
				)
				Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
					// The flag is the inverse of the launch result. A later successful open clears
					// an earlier error message.
					TextButton(onClick = { openFailed = !openOutputFolder(context) }) {
						Text("打开目录")
					}
				}
				if (openFailed) {
					Text(
						"这台机器上没有能打开目录的文件管理器。手动去 下载/易川/ 就行。",
						style = MaterialTheme.typography.bodySmall,
						color = MaterialTheme.colorScheme.error,
					)
				}
			}
		}
	}
}

/**
 * 调起系统文件管理器直接停在「下载/易川」：DocumentsUI 定向目录 doc URI。
 * 管理器不认这 URI 时退「系统下载视图」，仍打不开则返回 false。
 */
internal fun openOutputFolder(context: Context): Boolean {
	// The document id targets the primary shared-storage volume in the external storage provider.
	// For example, with DIRECTORY_DOWNLOADS as "Download" it becomes "primary:Download/易川".
	val docUri =
		DocumentsContract.buildDocumentUri(
			"com.android.externalstorage.documents",
			"primary:${Environment.DIRECTORY_DOWNLOADS}/易川",
		)
	val intent =
		Intent(Intent.ACTION_VIEW).apply {
			// This MIME type is DocumentsContract.Document.MIME_TYPE_DIR, which marks the URI as a
			// directory for file managers.
			setDataAndType(docUri, "vnd.android.document/directory")
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		}
	try {
		context.startActivity(intent)
		return true
	} catch (e: Exception) {
		// Only "no handler" and permission failures fall through to the fallback below. Any other
		// exception is rethrown to the caller.
		if (e !is ActivityNotFoundException && e !is SecurityException) throw e
	}
	return try {
		// The fallback opens the system downloads view instead of the exact folder. Here only
		// ActivityNotFoundException is turned into false.
		context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
		true
	} catch (e: ActivityNotFoundException) {
		false
	}
}

/**
 * 关于页（二级）：应用信息 + 开源组件版权/许可。
 * 静态内容；版本号读安装包（代码不写死，改版自动跟）。
 */
@Composable
private fun AboutCard(
	onOpenUpdate: () -> Unit,
	onOpenInfo: (AboutInfoTopic) -> Unit,
	onOpenGitHub: () -> Unit,
) {
	val context = LocalContext.current
	// With no key, the package info is read once per composition of this card, not on every
	// recomposition.
	val info = remember { readAppInfo(context) }
	Card(Modifier.fillMaxWidth()) {
		Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
			Text(info.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
			// Any null value is shown with the same placeholder readAppInfo uses for a missing
			// version name.
			info.rows.forEach { (label, value) -> InfoRow(label, value ?: "（读不到）") }
			// 软件更新：进入二级列表
			EntryRow("软件更新") { onOpenUpdate() }
			HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant)
			// 单源：条目枚举即 AboutInfoPage 呈现集，增删改页统一在 AboutInfoTopic
			AboutInfoTopic.entries.forEach { topic -> LinkRow(topic.title) { onOpenInfo(topic) } }
			LinkRow("GitHub") { onOpenGitHub() }
			HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp), color = MaterialTheme.colorScheme.outlineVariant)
			Text("开源许可", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
			info.deps.forEach { (name, lic) ->
				Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
					Text(
						"· $name",
						style = MaterialTheme.typography.labelSmall,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
						modifier = Modifier.weight(1f),
					)
					Text(lic, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
				}
			}
			Text(info.depsNote, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
		}
	}
}

@Composable
fun InfoRow(
	label: String,
	value: String,
) {
	// The label keeps its natural width plus 12dp, and the value takes the rest. Top alignment
	// keeps a wrapped value lined up with the label's first line.
	Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
		Text(
			label,
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
			modifier = Modifier.padding(end = 12.dp),
		)
		Text(value, style = MaterialTheme.typography.bodySmall)
	}
}

/** 读取安装包版本等应用信息；读不到时给占位。 */
private fun readAppInfo(context: Context): AppInfo {
	val pm = context.packageManager
	val pkg = context.packageName
	// A lookup failure or a null versionName both end as "". The row then shows the placeholder,
	// e.g. "（读不到）（-1）" when both reads fail, or "1.2（12）" on success.
	val verName = runCatching { pm.getPackageInfo(pkg, 0).versionName }.getOrDefault("") ?: ""
	val verCode =
		runCatching {
			// This read is separate from the name read, so a failure here yields -1 without losing
			// a version name already read.
			pm.getPackageInfo(pkg, 0).longVersionCode
		}.getOrDefault(-1L)
	return AppInfo(
		title = "易川",
		rows = listOf("版本" to "${verName.ifEmpty { "（读不到）" }}（$verCode）", "系统" to "Android ${Build.VERSION.RELEASE}"),
		deps =
			listOf(
				"AndroidX 与 Jetpack Compose" to "Apache-2.0",
				"Material Design 组件" to "Apache-2.0",
				"Kotlin 标准库与协程" to "Apache-2.0",
				"ZXing（二维码）" to "Apache-2.0",
			),
		depsNote = "以上均为 Apache-2.0 许可，可自由使用与分发。",
	)
}

/** 尚未实现功能的占位卡。 */
@Composable
private fun Pending(
	title: String,
	what: String,
) {
	Card(Modifier.fillMaxWidth()) {
		Column(
			Modifier.fillMaxWidth().padding(16.dp),
			verticalArrangement = Arrangement.spacedBy(6.dp),
		) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text(
					title,
					style = MaterialTheme.typography.titleMedium,
					fontWeight = FontWeight.Bold,
					modifier = Modifier.weight(1f),
				)
				Text("未做", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
			}
			Text(what, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
		}
	}
}
