package com.qualalio

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import kotlin.math.abs

/**
 * Cihaz performans profili — tek kaynak, process-bazlı önbellekli.
 *
 * Düşük-uç kararı: `isLowRamDevice` ya da toplam RAM `< 4096 MB` ise RAM bazında
 * düşük-uç; buna kalıcı "auto_slow" bayrağı eklenir. Oyuncunun seçtiği mod
 * ("lite" / "full") bu otomatik kararı ezer; "auto" modunda otomatik karar geçerlidir.
 * Seçim ve bayrak SharedPreferences'ta saklanır.
 */
object DeviceProfile {

  /** Toplam RAM'i bu değerin (MB) altında kalan cihazlar düşük-uç sayılır. */
  private const val LOW_RAM_MB = 4096L
  private const val KEY_MODE = "mode" // "auto" | "lite" | "full"
  private const val PREFS = "okey_perf"
  /** markSlow ile kalıcı olarak yazılan otomatik-yavaş bayrağı. */
  private const val KEY_AUTO_SLOW = "auto_slow"
  /** Lite efektifken hedeflenen ekran yenileme hızı (Hz). */
  private const val CAP_HZ = 60f

  data class Profile(
    val mode: String,
    val autoLowEnd: Boolean,
    val lowEnd: Boolean,
    val ramLowEnd: Boolean,
    val autoSlow: Boolean,
    val isLowRamDevice: Boolean,
    val totalRamMb: Long,
    val cpuCores: Int,
    val maxRefreshRate: Float,
  )

  @Volatile private var cached: Profile? = null

  fun read(ctx: Context): Profile {
    // Only the first call reads RAM, display and prefs. Later calls return this snapshot until
    // saveMode or markSlow replaces it.
    cached?.let { return it }
    val app = ctx.applicationContext
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val isLowRamDevice = am?.isLowRamDevice == true
    val ramMb = try {
      val mi = ActivityManager.MemoryInfo()
      am?.getMemoryInfo(mi)
      // Integer division to MB, e.g. 3221225472 bytes / 1048576 = 3072 MB. If ActivityManager is
      // missing or throws, ramMb is 0.
      mi.totalMem / (1024 * 1024)
    } catch (_: Throwable) { 0L }
    // The range starts at 1, so unknown RAM (0) alone never marks the device low-end. 3072 MB
    // counts as low-end, 4096 MB does not.
    val ramLowEnd = isLowRamDevice || (ramMb in 1 until LOW_RAM_MB)
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val mode = normalizeMode(prefs.getString(KEY_MODE, "auto"))
    val autoSlow = prefs.getBoolean(KEY_AUTO_SLOW, false)
    val autoLowEnd = ramLowEnd || autoSlow
    val profile = Profile(
      mode = mode,
      autoLowEnd = autoLowEnd,
      lowEnd = effective(mode, autoLowEnd),
      ramLowEnd = ramLowEnd,
      autoSlow = autoSlow,
      isLowRamDevice = isLowRamDevice,
      totalRamMb = ramMb,
      cpuCores = Runtime.getRuntime().availableProcessors(),
      maxRefreshRate = maxRefreshRate(app),
    )
    cached = profile
    return profile
  }

  /** Oyuncu seçimini kaydet; efektifi hemen güncelle (process içi cache). */
  fun saveMode(ctx: Context, raw: String) {
    val m = normalizeMode(raw)
    val app = ctx.applicationContext
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val editor = prefs.edit().putString(KEY_MODE, m)
    // "auto" seçilince otomatik-yavaş bayrağı sıfırlanır; diğer modlarda korunur.
    if (m == "auto") editor.putBoolean(KEY_AUTO_SLOW, false)
    editor.apply()
    // read(ctx) may return the old cached profile, so the new mode and flag are copied in directly
    // rather than relying on a re-read.
    cached = read(ctx).let {
      // Mirrors the pref write above: choosing "auto" also clears the slow flag in memory.
      val autoSlow = if (m == "auto") false else it.autoSlow
      val autoLowEnd = it.ramLowEnd || autoSlow
      it.copy(
        mode = m,
        autoLowEnd = autoLowEnd,
        lowEnd = effective(m, autoLowEnd),
        autoSlow = autoSlow,
      )
    }
  }

  /**
   * Cihazı yavaş olarak işaretle. Bayrak kalıcı olarak kaydedilir, böylece sonraki
   * açılışlarda da okunur; process içi cache de hemen güncellenir.
   */
  fun markSlow(ctx: Context) {
    val app = ctx.applicationContext
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean(KEY_AUTO_SLOW, true).apply()
    cached = read(ctx).let {
      // The mode stays as is, so markSlow lowers quality only in "auto". "lite" was already
      // low-end, and "full" ignores the flag.
      it.copy(autoSlow = true, autoLowEnd = true, lowEnd = effective(it.mode, true))
    }
  }

  /** Lite efektifse ve ekran 60Hz üstünü destekliyorsa aynı çözünürlükte 60Hz'e en
   *  yakın modu tercih et; değilse tercih edilen modu sıfırla (0). UI thread. */
  fun applyFrameCap(activity: Activity) {
    try {
      val win = activity.window ?: return
      val display = activity.windowManager.defaultDisplay ?: return
      val attrs = win.attributes
      val wantedModeId = if (read(activity).lowEnd &&
        maxRefreshRate(activity) > CAP_HZ + 1f) {
        val current = display.mode
        display.supportedModes
          .filter {
            it.physicalWidth == current.physicalWidth &&
              it.physicalHeight == current.physicalHeight &&
              it.refreshRate >= CAP_HZ - 1f
          }
          .minByOrNull { abs(it.refreshRate - CAP_HZ) }
          ?.modeId
          ?: 0
      } else {
        // 0 sets no preferred mode and leaves the choice to the system.
        0
      }
      // Writing attributes back only when they changed avoids a window update on every call.
      if (attrs.preferredDisplayModeId != wantedModeId) {
        attrs.preferredDisplayModeId = wantedModeId
        win.attributes = attrs
      }
    } catch (_: Throwable) {
    }
  }

  private fun normalizeMode(raw: String?): String = when (raw) {
    "lite", "full" -> raw
    else -> "auto"
  }

  /**
   * An explicit "lite" or "full" always overrides the automatic decision.
   */
  private fun effective(mode: String, auto: Boolean): Boolean = when (mode) {
    "lite" -> true
    "full" -> false
    else -> auto
  }

  /** Varsayılan ekranın desteklediği en yüksek yenileme hızı; mod listesi boşsa
   *  ekranın mevcut hızı, ekran alınamazsa ya da hata olursa 60. */
  private fun maxRefreshRate(ctx: Context): Float {
    try {
      val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
      val d = dm?.getDisplay(Display.DEFAULT_DISPLAY)
      if (d != null) {
        val modes = d.supportedModes
        // Maximum over all modes, including other resolutions.
        if (modes.isNotEmpty()) return modes.maxOf { it.refreshRate }
        @Suppress("DEPRECATION")
        return d.refreshRate
      }
    } catch (_: Throwable) {
    }
    return 60f
  }
}
