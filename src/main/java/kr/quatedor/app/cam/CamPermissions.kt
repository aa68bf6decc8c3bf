package kr.quatedor.app.cam

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/** 카메라 경고가 쓰는 권한들. 키는 camStatus 의 perm 과 같다. */
object CamPermissions {

    /** 정확한 위치 권한. */
    fun location(ctx: Context): Boolean = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /** 알림 권한 — API 33 아래에서는 늘 있다. */
    fun notify(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        granted(ctx, Manifest.permission.POST_NOTIFICATIONS)

    /** 다른 앱 위에 표시. */
    fun overlay(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    /** 빠진 첫 권한의 키(location, notify, overlay 순). 다 있으면 null. */
    fun need(ctx: Context): String? = when {
        !location(ctx) -> "location"
        !notify(ctx) -> "notify"
        !overlay(ctx) -> "overlay"
        else -> null
    }

    private fun granted(ctx: Context, permission: String) =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
}
