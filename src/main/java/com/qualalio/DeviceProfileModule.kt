package com.qualalio

import android.os.Build
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Cihaz performans profilini JS tarafına açan köprü modülü; constants senkron döner.
 *
 * Constants:
 *   - lowEnd / autoLowEnd / ramLowEnd / autoSlow / mode / isLowRamDevice
 *   - totalRamMb / cpuCores / maxRefreshRate / sdkInt / model / packageName
 *
 * Metotlar:
 *   - setKeepScreenOn(on: Bool)
 *   - markSlow()                 — cihazı kalıcı olarak yavaş işaretler ve
 *                                  frame-cap'i hemen yeniden uygular
 *   - setMode(mode)              — "auto" | "lite" | "full"; persist + canlı cap
 */
class DeviceProfileModule(private val ctx: ReactApplicationContext)
  : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "DeviceProfile"

  override fun getConstants(): MutableMap<String, Any> {
    // The map is a snapshot taken when this is called. Later markSlow or setMode changes are not
    // reflected in it.
    val p = DeviceProfile.read(ctx)
    return hashMapOf(
      "lowEnd" to p.lowEnd,
      "autoLowEnd" to p.autoLowEnd,
      "ramLowEnd" to p.ramLowEnd,
      "autoSlow" to p.autoSlow,
      "mode" to p.mode,
      "isLowRamDevice" to p.isLowRamDevice,
      "totalRamMb" to p.totalRamMb,
      "cpuCores" to p.cpuCores,
      "maxRefreshRate" to p.maxRefreshRate.toDouble(),
      "sdkInt" to Build.VERSION.SDK_INT,
      "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
      "packageName" to ctx.packageName,
    )
  }

  @ReactMethod
  fun setKeepScreenOn(on: Boolean) {
    // Window flags are changed on the UI thread. If there is no activity or window, the call does
    // nothing.
    UiThreadUtil.runOnUiThread {
      val act = ctx.currentActivity ?: return@runOnUiThread
      val w = act.window ?: return@runOnUiThread
      if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  @ReactMethod
  fun markSlow() {
    DeviceProfile.markSlow(ctx)
    // Without a current activity only the persisted flag and the cache change. No cap is applied
    // here.
    val act = ctx.currentActivity ?: return
    UiThreadUtil.runOnUiThread { DeviceProfile.applyFrameCap(act) }
  }

  @ReactMethod
  fun setMode(mode: String) {
    DeviceProfile.saveMode(ctx, mode)
    val act = ctx.currentActivity ?: return
    // The activity is captured before posting, so the cap targets the one current at call time.
    UiThreadUtil.runOnUiThread { DeviceProfile.applyFrameCap(act) }
  }
}
