package io.github.quademex.yichuan.view.main

import android.provider.Settings
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.ui.theme.YichuanGlass
import io.github.quademex.yichuan.view.common.tabTransform
import io.github.quademex.yichuan.view.home.HomeScreen
import io.github.quademex.yichuan.view.main.liquid.LiquidGlassBottomBar
import io.github.quademex.yichuan.view.main.liquid.LocalBottomBarInset
import io.github.quademex.yichuan.view.onboarding.OnboardingScreen
import io.github.quademex.yichuan.view.settings.SettingsScreen
import io.github.quademex.yichuan.view.settings.UpdateChangelogDialog
import io.github.quademex.yichuan.view.settings.UpdateRunner
import io.github.quademex.yichuan.view.theme.ThemeScreen
import io.github.quademex.yichuan.view.tools.ToolsScreen
import kotlinx.coroutines.delay

/** Space reserved above the screen bottom for [LiquidGlassBottomBar]. */
private val BottomBarReserved = YichuanGlass.BarReservedHeightDp.dp

/**
 * Root screen: the tab content, the bottom bar, the snackbar host, the onboarding
 * overlay and the update changelog dialog.
 */
@Composable
fun MainScreen() {
    // Tab indices are enum ordinals, so every index stored or passed from the bar must lie within
    // entries.
    val tabs = YichuanTab.entries
    val context = LocalContext.current
    var tabIndexSaved by rememberSaveable { mutableIntStateOf(0) }
    // Counter bumped each time Settings is opened from Home so SettingsScreen opens
    // its storage page; SettingsScreen resets it once handled.
    var settingsDetectKey by remember { mutableIntStateOf(0) }

    // --- onboarding gate -------------------------------------------------------
    // A single local flag decides whether the first-launch intro occupies the whole root.
    val yichuanSettings = YichuanSettings.Local.current
    // Seeded from the stored flag. Saveable, so an onboarding replayed from Theme survives a
    // configuration change.
    val showOnboardingState = rememberSaveable { mutableStateOf(!yichuanSettings.onboarded) }

    // --- update check ----------------------------------------------------------
    // Checked once when MainScreen enters the composition.
    val updateState by UpdateRunner.state.collectAsState()
    // Dismissal of the changelog dialog for this UI session.
    var changelogSessionDismissed by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Only kick off if the runner is idle, so a running or finished check isn't restarted.
        if (UpdateRunner.state.value.phase == UpdateRunner.Phase.Idle) {
            // Only an Idle runner is started, so recomposition or re-entry never restarts a check
            // in progress or repeats a finished one.
            UpdateRunner.check(context)
        }
    }

    // The content is recorded into the backdrop layer only when Liquid Glass is on.
    val liquidGlassOn = YichuanSettings.Local.current.liquidGlass
    // One layer backdrop for the whole root so the bar blurs whatever scrolls under it.
    val backdrop = rememberLayerBackdrop()
    // Content sits 24 dp lower while onboarding covers it, then eases up to 0 as onboarding exits.
    val onboardingRevealOffset by animateFloatAsState(
        targetValue = if (showOnboardingState.value) 24f else 0f,
        animationSpec = tween(durationMillis = 340, easing = FastOutSlowInEasing),
        label = "onboarding-reveal",
    )

    // Fullscreen onboarding is a disposable first-run route, so app-level gestures
    // must not reach Home cards while its exit transition is running. The wait is
    // scaled by the system animator duration scale.
    val shouldBlockInput = showOnboardingState.value
    // Starts equal to the onboarding flag so input is blocked from the first frame, before the
    // effect below has run.
    var blockMainInputUntilTransitionSettles by remember {
        mutableStateOf(shouldBlockInput)
    }
    // Keyed on the visibility flag, so reopening onboarding before the delay ends cancels the
    // pending coroutine and the unblock never fires early.
    LaunchedEffect(shouldBlockInput) {
        if (showOnboardingState.value) {
            blockMainInputUntilTransitionSettles = true
        } else {
            val animatorScale = Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
            // 360 ms outlasts both the 340 ms reveal tween and the 320 ms onboarding exit, so
            // touches stay blocked until both settle. It is multiplied by the animator scale: 1.5
            // gives 540 ms, and 0 (animations off) gives no wait.
            delay((360 * animatorScale).toLong())
            blockMainInputUntilTransitionSettles = false
        }
    }
    val snackbarHostState = remember { SnackbarHostState() }

    // Provides the bar's reserved height to screens deeper in the tree, so their
    // snackbars can lift above the bar.
    CompositionLocalProvider(LocalBottomBarInset provides BottomBarReserved) {
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationY = onboardingRevealOffset.dp.toPx() }
                    .then(
                        if (blockMainInputUntilTransitionSettles) {
                            // Attached only while the flag is set; dropping it cancels the
                            // blocking coroutine and restores input.
                            Modifier.pointerInput(Unit) { awaitInputBlocked() }
                        } else {
                            Modifier
                        },
                    )
                    .then(if (liquidGlassOn) Modifier.layerBackdrop(backdrop) else Modifier),
            ) {
                // tabTransform picks the slide direction from whether the target tab lies after the current one.
                AnimatedContent(
                    targetState = tabIndexSaved,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = { tabTransform(targetState > initialState) },
                    label = "main-tab",
                ) { index ->
                    when (tabs[index]) {
                        // The key is bumped before the tab switch, so SettingsScreen sees the new
                        // value on its first composition.
                        YichuanTab.Home -> HomeScreen(
                            snackbarHostState = snackbarHostState,
                            onSettingsClick = {
                                // Force SettingsScreen onto its storage page every time
                                // settings is opened from here, not just on first entry.
                                settingsDetectKey += 1
                                tabIndexSaved = YichuanTab.Settings.ordinal
                            },
                        )
                        YichuanTab.Tools -> ToolsScreen()
                        YichuanTab.Theme -> ThemeScreen(onShowOnboarding = { showOnboardingState.value = true })
                        // Resetting to 0 means the next open from Home bumps it to 1 again, so
                        // each open changes the key.
                        YichuanTab.Settings -> SettingsScreen(
                            openStorageSignal = settingsDetectKey,
                            onStorageSignalConsumed = { settingsDetectKey = 0 },
                        )
                    }
                }
            }
            LiquidGlassBottomBar(
                tabs = tabs,
                selectedIndex = tabIndexSaved,
                onSelect = { tabIndexSaved = it },
                backdrop = backdrop,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding(),
            )
            // Snackbar rises just above the bottom bar.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 16.dp)
                    .padding(bottom = BottomBarReserved + 8.dp),
            )
            // Drawn last in the Box, so onboarding covers the content, the bar and the snackbar.
            AnimatedVisibility(
                visible = showOnboardingState.value,
                enter = fadeIn(animationSpec = tween(durationMillis = 220)) +
                    scaleIn(
                        animationSpec = tween(durationMillis = 240),
                        initialScale = 1.04f,
                    ),
                exit = fadeOut(animationSpec = tween(durationMillis = 320)) +
                    scaleOut(
                        animationSpec = tween(durationMillis = 320),
                        targetScale = 0.94f,
                    ),
            ) {
                // The flag is persisted before hiding, so a restart after finishing never shows
                // onboarding again.
                OnboardingScreen(onFinish = {
                    yichuanSettings.onboarded = true
                    showOnboardingState.value = false
                })
            }
        }

        // Render the changelog dialog when an update is available and neither this
        // session nor the stored last-seen tag has dismissed this version yet. Both
        // callbacks close the dialog and record the tag as seen.
        val info = updateState.info
        // Both the session flag and the stored tag are checked. The session flag hides the dialog
        // at once, and the tag keeps the same version from showing on later launches. A newer tag
        // shows it again.
        val showChangelog = !changelogSessionDismissed &&
            updateState.phase == UpdateRunner.Phase.Available &&
            info != null &&
            yichuanSettings.lastSeenChangelogTag != info.tag
        if (showChangelog) {
            UpdateChangelogDialog(
                info = info,
                onDismiss = {
                    changelogSessionDismissed = true
                    yichuanSettings.lastSeenChangelogTag = info.tag
                },
                onUpdate = {
                    changelogSessionDismissed = true
                    yichuanSettings.lastSeenChangelogTag = info.tag
                },
            )
        }
    }
}

/** Consumes every pointer event in the initial pass, so nothing below receives input
 * while a fullscreen transition is still visually in flight. */
private suspend fun PointerInputScope.awaitInputBlocked() {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reaches this parent before any child, so consuming here leaves
            // every child only consumed changes. The loop never returns; it ends only when the
            // modifier is dropped and its coroutine cancelled.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        }
    }
}
