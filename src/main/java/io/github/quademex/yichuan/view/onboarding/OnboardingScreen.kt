package io.github.quademex.yichuan.view.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.data.ThemeMode
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.view.common.subPageTransform

/**
 * 首次启动引导：[OnboardingStep] 各一页，最后一页是「初始设置」。走完或点关闭都调用 [onFinish]。
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val steps = OnboardingStep.entries
    // The setup page sits after the steps, at index steps.size.
    val lastPage = steps.size
    var page by rememberSaveable { mutableIntStateOf(0) }

    // The empty pointerInput makes the overlay the hit target, so taps never reach the bar below.
    Box(Modifier.fillMaxSize().pointerInput(Unit) {}) {
        AnimatedContent(
            targetState = page,
            transitionSpec = { subPageTransform(targetState > initialState) },
            label = "onboarding-page",
        ) { p ->
            Box(Modifier.fillMaxSize()) {
                OnbBackdrop(p)
                if (p < steps.size) StepPage(steps[p], p) else SetupPage()
            }
        }
        IconButton(
            onClick = onFinish,
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp),
            content = ComposableSingletonsOnboardingScreen.closeIconLambda,
        )
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PageDots(count = lastPage + 1, current = page)
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (page > 0) {
                    TextButton(onClick = { page -= 1 }) { Text("上一步") }
                }
                Spacer(Modifier.weight(1f))
                Button(onClick = { if (page < lastPage) page += 1 else onFinish() }) {
                    Text(if (page < lastPage) "下一步" else "开始使用")
                }
            }
        }
    }
}

@Composable
private fun StepPage(step: OnboardingStep, index: Int) {
    PageColumn {
        OnbStepIcon(step.icon, index)
        Spacer(Modifier.height(24.dp))
        Text(
            step.title,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        step.lines.forEach { line ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Box(
                    Modifier
                        .padding(top = 8.dp)
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                )
                Spacer(Modifier.width(12.dp))
                Text(line, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            step.note,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** 最后一页：先选深浅色，之后可在「主题」页再改。 */
@Composable
private fun SetupPage() {
    val settings = YichuanSettings.Local.current
    PageColumn {
        Text(
            OnboardingStep.SetupTitle,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        ThemeMode.entries.forEach { mode ->
            val selected = settings.themeMode == mode
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected, role = Role.RadioButton) { settings.themeMode = mode }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = selected, onClick = null)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(mode.label, style = MaterialTheme.typography.bodyLarge)
                    if (mode.note.isNotBlank()) {
                        Text(
                            mode.note,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/** 单页的滚动列：顶部让出关闭按钮，底部让出翻页按钮。 */
@Composable
private fun PageColumn(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 28.dp, end = 28.dp, top = 72.dp, bottom = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) { content() }
}

@Composable
private fun PageDots(count: Int, current: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(count) { i ->
            val active = i == current
            Box(
                Modifier
                    .height(6.dp)
                    .width(if (active) 18.dp else 6.dp)
                    .clip(CircleShape)
                    .background(
                        if (active) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outlineVariant,
                    ),
            )
        }
    }
}
