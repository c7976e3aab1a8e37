/*
 * Re-enables this package's LauncherLight component only when its state is explicitly DISABLED.
 * The DEFAULT and ENABLED states are left as they are.
 */
package io.github.quademex.yichuan.data

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

/**
 * 桌面入口状态自检：LauncherLight 入口被显式禁用时把它重新打开。
 */
object LauncherIcon {

    private const val TAG = "LauncherIcon"
    private const val LIGHT = ".LauncherLight"

    /** LauncherLight 入口处于禁用状态时重新启用；否则什么都不做。 */
    fun ensureSingleEntry(context: Context) {
        val pm = context.packageManager
        val light = ComponentName(context, context.packageName + LIGHT)
        // COMPONENT_ENABLED_STATE_DEFAULT does not match here, so it returns early.
        if (pm.getComponentEnabledSetting(light)
            != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return
        try {
            pm.setComponentEnabledSetting(
                light,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
        } catch (e: Exception) {
            // A failure is only logged, and the entry stays disabled.
            Log.w(TAG, "恢复桌面入口失败", e)
        }
    }
}
