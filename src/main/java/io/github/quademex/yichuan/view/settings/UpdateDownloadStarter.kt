/*
 * Builds a tap handler that asks for notification permission first where needed, then downloads
 * the update. Both the permission result callback and the direct branch end in
 * UpdateRunner.downloadAndInstall, so one tap starts one download whether permission is granted,
 * denied or already held.
 */
package io.github.quademex.yichuan.view.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat

/**
 * 启动"下载安装包"的统一入口。先检查 POST_NOTIFICATIONS 权限，
 * 缺权限时先申请，无论结果如何都继续下载。
 */
@Composable
fun rememberDownloadStarter(context: Context): () -> Unit {
    // Must be registered during composition, so it cannot be created inside the returned lambda.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            // 拒绝后照样下载，只是进度不显示在通知栏。给一句提示但不阻塞。
            Toast.makeText(context, "没有通知权限，下载进度不会显示在通知栏", Toast.LENGTH_SHORT).show()
        }
        UpdateRunner.downloadAndInstall(context)
    }
    return remember(context, launcher) {
        {
            // Before Android 13 there is no runtime notification permission to ask for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                UpdateRunner.downloadAndInstall(context)
            }
        }
    }
}
