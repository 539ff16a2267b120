/*
 * Schedules, persists, restores and cancels reminder alarms on Android, and plays their sounds,
 * with thin ByJs wrappers exposing each operation to the JS side. setAlarm stores the base id in a
 * "|"-separated list and the alarm's parameters under prefixed keys in one SharedPreferences file.
 * It then arms a broadcast PendingIntent aimed at PLUGIN_PKG.AlarmReceiver, keyed by the absolute
 * hash of the id. Every cancel path rebuilds that same PendingIntent to find the alarm, and
 * restoreAlarms reads the stored parameters back to re-arm it. The top-level vars gRingtone,
 * gVoice, gGuardRunning, ttsInst and ttsReady are state shared by the playback and guard-service
 * functions, so a new sound first stops the one still playing.
 */
package uts.sdk.modules.szyouAlarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech

import androidx.core.app.NotificationCompat

import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

import java.io.File
import java.util.Calendar
import java.util.Locale

// 定时提醒通知渠道
val CHANNEL_ID: String = "szyou_alarm_v4"
/**
 * Android fixes a channel's sound, importance and vibration once it is created, so changing the
 * values in ensureChannel only takes effect under a different CHANNEL_ID.
 */
val CHANNEL_NAME: String = "定时提醒（闹钟）"
// 已登记闹钟 id 列表的存储键（以 | 分隔）
val ALARM_IDS_KEY: String = "ids"
// 前台守护服务的通知渠道；旧渠道会被删除
val GUARD_CHANNEL_ID: String = "szyou_guard_v2"
/**
 * Only used by ensureGuardChannel, which deletes this channel if it still exists.
 */
val GUARD_CHANNEL_OLD: String = "szyou_guard_v1"
// 本插件包名，用于拼接接收器与服务的类名
val PLUGIN_PKG: String = "uts.sdk.modules.szyouAlarm"
val GUARD_NOTIF_ID: Number = 20001
val GUARD_CLASS: String = PLUGIN_PKG + ".AlarmGuardService"

// 闹钟参数落盘的键前缀
val SP_TS: String = "ts_"
/**
 * Each prefix is joined directly to a base id, so alarm "med_1" stores its time under "ts_med_1",
 * its title under "t_med_1", and so on.
 */
val SP_TITLE: String = "t_"
val SP_CONTENT: String = "c_"
val SP_RULE: String = "r_"
val SP_AUDIO: String = "a_"

// 正在播放的铃声与录音，保留引用以便停止
var gRingtone: Ringtone? = null
/**
 * Holds at most one player; stopVoiceFile stops and releases it, then resets it to null.
 */
var gVoice: MediaPlayer? = null
/**
 * When true, startGuardService skips the start request; stopGuardService sets it back to false.
 */
var gGuardRunning: Boolean = false

// 铃声与录音走闹钟音频通道
fun alarmAttrs(): AudioAttributes = AudioAttributes.Builder()
  .setUsage(AudioAttributes.USAGE_ALARM)
  .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
  .build()

// 创建定时提醒通知渠道（已存在则跳过）
fun ensureChannel() {
  // Every failure is swallowed, so callers go on to notify even when the channel could not be
  // created.
  try {
    val context = UTSAndroid.getAppContext()
    val mgr = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (mgr!!.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }
    val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
    channel.description = "吃药、起床、日程等定时提醒（锁屏也会亮屏响铃）"
    channel.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    )
    channel.enableVibration(true)
    channel.setShowBadge(true)
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
    mgr.createNotificationChannel(channel)
  } catch (e: Throwable) {
  }
}

// 构造"打开应用"的启动 Intent，并带上闹钟 id；取不到启动页时返回空 Intent
fun buildLaunchIntent(alarmId: String): Intent {
  // The launch intent carries the alarm id under "sz_alarm_id" so the opened app can tell which
  // reminder brought it up.
  try {
    val c = UTSAndroid.getAppContext()
    val li = c!!.getPackageManager().getLaunchIntentForPackage(c!!.getPackageName())
    if (li != null) {
      li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      li.putExtra("sz_alarm_id", alarmId)
      return li
    }
  } catch (e: Throwable) {}
  // The fallback has no action or component; showNotification checks for exactly that and leaves
  // its notification without any tap or full-screen intent.
  val fallback = Intent()
  fallback.putExtra("sz_alarm_id", alarmId)
  return fallback
}

// 在定时提醒渠道发一条带全屏意图的提醒通知
fun showNotification(id: String, title: String, content: String, notifId: Number) {
  // ensureChannel must run before notify, because on Android 8 and later a notification posted to
  // a channel that does not exist is not shown.
  try {
    ensureChannel()
    val c = UTSAndroid.getAppContext()
    val builder = NotificationCompat.Builder(c!!, CHANNEL_ID)
    builder.setSmallIcon(c!!.getApplicationInfo().icon)
    builder.setContentTitle(title)
    builder.setContentText(content)
    builder.setPriority(NotificationCompat.PRIORITY_MAX)
    builder.setCategory("alarm")
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
    builder.setAutoCancel(true)
    builder.setWhen(System.currentTimeMillis())
    // 点击与全屏意图都拉起应用
    val baseRc = Math.abs(id.hashCode()).toInt()
    val li = buildLaunchIntent(id)
    if (li.getAction() != null || li.getComponent() != null) {
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      val full = PendingIntent.getActivity(c, baseRc, li, flags)
      builder.setContentIntent(full)
      try {
        builder.setFullScreenIntent(full!!, true)
      } catch (e: Throwable) {}
    }
    val mgr = c!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    mgr!!.notify(notifId.toInt(), builder.build())
  } catch (e: Throwable) {
  }
}

// 播放系统默认提示音，3 秒后自动停止
fun playAlarmRingtone(): Boolean {
  try {
    // Stopping first keeps gRingtone pointing at a single sound, so the next stop call can reach
    // it.
    stopAlarmRingtone()
    val c = UTSAndroid.getAppContext()
    val tone = RingtoneManager.getRingtone(c!!, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    if (tone == null) {
      return false
    }
    tone!!.setAudioAttributes(alarmAttrs())
    tone!!.play()
    gRingtone = tone
    try {
      // After 3000 ms the timer stops whatever ringtone gRingtone refers to at that moment.
      setTimeout({
        stopAlarmRingtone()
      }, 3000)
    } catch (e: Throwable) {}
    return true
  } catch (e: Throwable) {
    return false
  }
}

/**
 * Releasing the player frees it for good; each segment in playVoiceFile creates a new one.
 */
fun stopVoiceFile() {
  try {
    if (gVoice != null) {
      gVoice!!.stop()
      gVoice!!.release()
      gVoice = null
    }
  } catch (e: Throwable) {}
}

// 按绝对路径重复播放录音文件，每段都新建一个 MediaPlayer
fun playVoiceFile(path: String, times: Number): Boolean {
  try {
    // Returns false for an empty path or a missing file before any timer is set; a file that
    // exists but cannot play only fails inside each timer, and the call still returns true.
    if (path == "") return false
    if (!File(path).exists()) return false
    var repeat = times
    if (repeat <= 0) repeat = 3
    // 首段 3.5 秒后开始，之后每 7 秒一段
    var i: Number = 0
    // With times = 2, segments start at 3500 ms and 10500 ms. Each one stops the previous player
    // first, so a recording longer than 7 s is cut off by the next segment.
    while (i < repeat) {
      setTimeout({
        var mp: MediaPlayer? = null
        try {
          stopVoiceFile()
          mp = MediaPlayer()
          mp!!.setAudioAttributes(alarmAttrs())
          mp!!.setDataSource(path)
          mp!!.prepare()
          mp!!.start()
          gVoice = mp
        } catch (e: Throwable) { mp?.release() }
      }, 3500 + i * 7000)
      i += 1
    }
    try {
      // 最后一段起播后 30 秒停止
      setTimeout({
        // With times = 2 the final stop fires at 3500 + 7000 + 30000 = 40500 ms.
        stopVoiceFile()
      }, 3500 + (repeat - 1) * 7000 + 30000)
    } catch (e: Throwable) {}
    return true
  } catch (e: Throwable) {
    return false
  }
}

// 取消状态栏里定时提醒渠道的通知（保留闹钟本身）
fun cancelAlarmNotifications() {
  try {
    val c = UTSAndroid.getAppContext()
    val mgr = c!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Only this app's own notifications are returned; just those on CHANNEL_ID are cancelled, and
    // message and guard notifications stay.
    val list = mgr!!.getActiveNotifications()
    if (list != null) {
      for (asn in list) {
        if (asn != null && asn!!.getNotification().getChannelId() == CHANNEL_ID) {
          mgr!!.cancel(asn!!.getId())
        }
      }
    }
  } catch (e: Throwable) {}
}

fun stopAlarmRingtone() {
  try {
    if (gRingtone != null) {
      gRingtone!!.stop()
      gRingtone = null
    }
  } catch (e: Throwable) {}
}

// 点亮屏幕并保持 seconds 秒
fun wakeScreen(seconds: Number): Boolean {
  try {
    val c = UTSAndroid.getAppContext()
    val pm = c!!.getSystemService(Context.POWER_SERVICE) as PowerManager
    // ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it on briefly
    // after release.
    val pt = PowerManager.FULL_WAKE_LOCK or
      PowerManager.ACQUIRE_CAUSES_WAKEUP or
      PowerManager.ON_AFTER_RELEASE
    val wl = pm!!.newWakeLock(pt, "szyou:alarm")
    // The timeout makes the lock release itself; wakeScreen(15) holds it for 15000 ms, and no
    // reference is kept for an earlier release.
    wl!!.acquire((seconds * 1000).toLong())
    return true
  } catch (e: Throwable) {
    return false
  }
}

// ===== 已登记的闹钟（用于恢复、批量取消与守护服务启停判断）=====
fun alarmRegistry(): SharedPreferences = UTSAndroid.getAppContext()!!.getSharedPreferences("sz_alarm_registry", Context.MODE_PRIVATE)

// 取闹钟的基础 id：去掉 PRE#/LATE# 前缀，再截掉第一个 # 之后的部分
fun baseAlarmId(id: String): String {
  // Example: "PRE#med_1#2" becomes "med_1#2" and then "med_1", while "LATE#abc" becomes "abc". An
  // empty id stays empty, and callers skip it.
  var s = id
  if (numberEquals(s.indexOf("PRE#"), 0)) s = s.substring(4)
  else if (numberEquals(s.indexOf("LATE#"), 0)) s = s.substring(5)
  val i = s.indexOf("#")
  return if (i >= 0) s.substring(0, i) else s
}

fun hasAlarmId(id: String): Boolean {
  val base = baseAlarmId(id)
  if (base.length == 0) return false
  val raw = alarmRegistry().getString(ALARM_IDS_KEY, "") ?: ""
  // 两侧加竖线避免误把 "a_1" 当成 "a_10" 的子串
  return ("|" + raw + "|").indexOf("|" + base + "|") >= 0
}

fun addAlarmId(id: String) {
  // 按基础 id 登记，以 "|" 分隔
  val base = baseAlarmId(id)
  if (base.length == 0) return
  val p = alarmRegistry()
  val raw = p.getString(ALARM_IDS_KEY, "") ?: ""
  // Ids are kept unique, so calling setAlarm again for one reminder does not add a duplicate
  // entry.
  if (("|" + raw + "|").indexOf("|" + base + "|") >= 0) return
  val next = if (raw.length == 0) base else raw + "|" + base
  // commit writes synchronously, so registryAlarmIds called right after sees the change.
  p.edit().putString(ALARM_IDS_KEY, next).commit()
}

fun removeAlarmId(id: String) {
  val base = baseAlarmId(id)
  if (base.length == 0) return
  val p = alarmRegistry()
  val raw = p.getString(ALARM_IDS_KEY, "") ?: ""
  if (raw.length == 0) return
  var next = ""
  // Example: raw "a|b|c" with base "b" gives "a|c". Empty segments are dropped while rebuilding.
  for (s in raw.split("|")) {
    if (s != base && s.length > 0) next = if (next.length == 0) s else next + "|" + s
  }
  p.edit().putString(ALARM_IDS_KEY, next).commit()
}

fun registryAlarmIds(): UTSArray<String> {
  val p = alarmRegistry()
  val raw = p.getString(ALARM_IDS_KEY, "") ?: ""
  // An empty stored string gives an empty array, not one empty id.
  if (raw.length == 0) return UTSArray()
  val out = UTSArray<String>()
  for (s in raw.split("|")) {
    if (s.length > 0) out.push(s)
  }
  return out
}

// 把一条闹钟的到点时间/标题/正文/频次/音频按基础 id 落盘，供恢复时读回
fun saveAlarmSpec(id: String, ts: Number, title: String, content: String, rule: String, audio: String) {
  try {
    val b = baseAlarmId(id)
    if (b.length == 0) return
    val ed = alarmRegistry().edit()
    // The time is stored as a decimal string and read back with parseFloat in nextAlarmForGuard
    // and restoreAlarms.
    ed.putString(SP_TS + b, ts.toString(10))
    ed.putString(SP_TITLE + b, title)
    ed.putString(SP_CONTENT + b, content)
    ed.putString(SP_RULE + b, rule)
    ed.putString(SP_AUDIO + b, audio)
    ed.commit()
  } catch (e: Throwable) {}
}

// 守护通知里展示的下一次提醒：[时间戳, 标题, 正文]，没有则返回空数组
fun nextAlarmForGuard(): UTSArray<String> {
  try {
    val ids = registryAlarmIds()
    val now = parseFloat("" + System.currentTimeMillis())
    // 0 means no future alarm has been found yet. Any later ts greater than now replaces it, and
    // the smallest one wins.
    var nextTs: Number = 0
    var nextTitle = ""
    var nextContent = ""
    var i: Number = 0
    while (i < ids.length) {
      val id = ids[i]
      val ts = parseFloat(specStr(id, SP_TS))
      if (ts > now && (numberEquals(nextTs, 0) || ts < nextTs)) {
        nextTs = ts
        nextTitle = specStr(id, SP_TITLE)
        nextContent = specStr(id, SP_CONTENT)
      }
      i += 1
    }
    if (numberEquals(nextTs, 0)) return UTSArray()
    // Example result: ["<ms>", title, content]. The caller formats the first element with
    // guardTimeText.
    return _uA(nextTs.toString(10), nextTitle, nextContent)
  } catch (e: Throwable) {
    return UTSArray()
  }
}

// 把时间戳格式化为 HH:mm，当天加"今天"，次日加"明天"，更晚的日期加"M月d日"
fun guardTimeText(ts: Number): String {
  try {
    val cal = Calendar.getInstance()
    cal.setTimeInMillis(ts.toLong())
    val h = cal.get(Calendar.HOUR_OF_DAY)
    val mi = cal.get(Calendar.MINUTE)
    val hhmm = (if (h < 10) "0" else "") + h + ":" + (if (mi < 10) "0" else "") + mi
    val now = Calendar.getInstance()
    // Packs a date into year*10000 + month*100 + day. Calendar months count from 0, and both month
    // and day stay below 100, so the numbers keep calendar order; past days get no prefix.
    val today = now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
    cal.setTimeInMillis(ts.toLong())
    val day = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)
    now.add(Calendar.DAY_OF_MONTH, 1)
    val tomorrow = now.get(Calendar.YEAR) * 10000 + now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
    var dayText = ""
    if (day == today) dayText = "今天 "
    else if (day == tomorrow) dayText = "明天 "
    else if (day > tomorrow) dayText = "" + (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日 "
    return dayText + hhmm
  } catch (e: Throwable) {
    return ""
  }
}

fun specStr(b: String, prefix: String): String {
  try {
    // A missing key gives "", which parses to a value that fails every numeric comparison in the
    // callers.
    return alarmRegistry().getString(prefix + b, "") ?: ""
  } catch (e: Throwable) {
    return ""
  }
}

// 删掉上面落盘的各项；b 为基础 id
fun removeAlarmSpec(b: String) {
  try {
    val ed = alarmRegistry().edit()
    ed.remove(SP_TS + b)
    ed.remove(SP_TITLE + b)
    ed.remove(SP_CONTENT + b)
    ed.remove(SP_RULE + b)
    ed.remove(SP_AUDIO + b)
    ed.commit()
  } catch (e: Throwable) {}
}

// 彻底丢弃一条闹钟：登记、PRE#/LATE#/主闹钟、落盘参数
fun dropAlarm(b: String) {
  // Each step has its own try so one failure does not stop the rest; b must be a base id, because
  // removeAlarmSpec uses it as is.
  try { removeAlarmId(b) } catch (e: Throwable) {}
  try { cancelOneInternal("PRE#" + b) } catch (e: Throwable) {}
  try { cancelOneInternal("LATE#" + b) } catch (e: Throwable) {}
  try { cancelOneInternal(b) } catch (e: Throwable) {}
  try { removeAlarmSpec(b) } catch (e: Throwable) {}
}

// 遍历登记重新注册闹钟，返回本次成功注册的数量
fun restoreAlarms(): Number {
  // n counts successful setAlarm calls, so one id can add 2: a LATE# catch-up plus a re-armed
  // repeat.
  var n: Number = 0
  val ids = registryAlarmIds()
  val now = parseFloat("" + System.currentTimeMillis())
  var i: Number = 0
  while (i < ids.length) {
    val id = ids[i]
    val t = parseFloat(specStr(id, SP_TS))
    val title = specStr(id, SP_TITLE)
    val content = specStr(id, SP_CONTENT)
    val rule = specStr(id, SP_RULE)
    val audio = specStr(id, SP_AUDIO)
    // A stored time that is missing or not positive fails this test or both later ones. For daily
    // and weekly rules the forward loop needs a finite t.
    if (t <= 0) {
      // 落盘缺失无法重挂，丢弃本项
      dropAlarm(id)
      i += 1
      continue
    }
    if (t > now) {
      // 没过点：正常重挂
      val r = setAlarm(id, t, title, content, rule, "", audio)
      if (r > 0) n += 1
      i += 1
      continue
    }
    // 已过点且不超过 30 分钟：20 秒后补响一次
    val elapsed = now - t
    if (elapsed <= 30 * 60 * 1000) {
      val lateTs = now + 20000
      // A LATE# id shares its base with the main alarm, so setAlarm registers nothing new and
      // saves no spec; the catch-up fires at now + 20 s.
      val r2 = setAlarm("LATE#" + id, lateTs, title, content, "once", "", audio)
      if (r2 > 0) n += 1
    }
    // 重复型推到下一个未来时间点
    if (rule == "daily" || rule == "weekly") {
      // Example: a daily alarm whose time passed 2.5 days ago is moved forward by 86400000 ms
      // three times, to the first time after now.
      val step = if (rule == "weekly") 604800000 else 86400000
      var nt = t
      while (nt <= now) nt += step
      val r3 = setAlarm(id, nt, title, content, rule, "", audio)
      if (r3 > 0) n += 1
    } else {
      // 一次性闹钟过点超过 30 分钟，丢掉登记
      if (elapsed > 30 * 60 * 1000) dropAlarm(id)
    }
    i += 1
  }
  return n
}

// 取消一枚指定 id 的系统闹钟
fun cancelOneInternal(id: String): Boolean {
  try {
    val intent = Intent()
    val c = UTSAndroid.getAppContext()
    // The intent must match the one setAlarm built. PendingIntent matching ignores extras, so the
    // same component plus the same request code finds the armed alarm.
    intent.setClassName(c!!, PLUGIN_PKG + ".AlarmReceiver")
    val rc = Math.abs(id.hashCode()).toInt()
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pi = PendingIntent.getBroadcast(c, rc, intent, flags)
    val am = c!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    am!!.cancel(pi!!)
    // Cancelling the PendingIntent as well stops later lookups from returning the stale object.
    pi!!.cancel()
    // Returns true whenever no exception occurs, even if nothing was armed under this id.
    return true
  } catch (e: Throwable) {
    return false
  }
}

// 取消登记里的所有闹钟（PRE/LATE/主闹钟），清空登记并停止守护服务；返回成功取消的数量
fun clearAllAlarms(): Number {
  var ok: Number = 0
  val ids = registryAlarmIds()
  var i: Number = 0
  while (i < ids.length) {
    // Up to three cancels per id are counted, so the result can exceed the number of registered
    // ids.
    if (cancelOneInternal("PRE#" + ids[i])) ok += 1
    if (cancelOneInternal("LATE#" + ids[i])) ok += 1
    if (cancelOneInternal(ids[i])) ok += 1
    try { removeAlarmSpec(ids[i]) } catch (e: Throwable) {}
    i += 1
  }
  try { cancelAlarmNotifications() } catch (e: Throwable) {}
  // The id list is cleared after the loop, which has already removed each id's spec keys.
  alarmRegistry().edit().putString(ALARM_IDS_KEY, "").commit()
  stopGuardService()
  return ok
}

// ===== 前台守护服务 =====
// 创建守护服务的静默通知渠道，并删除旧渠道
fun ensureGuardChannel() {
  try {
    val c = UTSAndroid.getAppContext()
    val mgr = c!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    try {
      // The old channel is deleted in its own try, so a failure there does not stop the new
      // channel from being created.
      if (mgr!!.getNotificationChannel(GUARD_CHANNEL_OLD) != null) mgr!!.deleteNotificationChannel(GUARD_CHANNEL_OLD)
    } catch (e: Throwable) {}
    if (mgr!!.getNotificationChannel(GUARD_CHANNEL_ID) != null) return
    // IMPORTANCE_MIN together with no sound and no vibration keeps the foreground-service
    // notification silent.
    val ch = NotificationChannel(GUARD_CHANNEL_ID, "提醒守护（后台运行）", NotificationManager.IMPORTANCE_MIN)
    ch.description = "让提醒在锁屏、折叠合屏时也能准时响。这一条不发声、不震动，不用管它。"
    ch.setShowBadge(false)
    // 关闭声音与震动
    ch.setSound(null, null)
    ch.enableVibration(false)
    mgr!!.createNotificationChannel(ch)
  } catch (e: Throwable) {}
}

fun startGuardService() {
  try {
    if (gGuardRunning) return
    val intent = Intent()
    val c = UTSAndroid.getAppContext()
    intent.setClassName(c!!, GUARD_CLASS)
    // startForegroundService needs API 26. The started service must then call startForeground in
    // time, or the system stops it.
    c!!.startForegroundService(intent)
  } catch (e: Throwable) {}
}

fun stopGuardService() {
  try {
    val intent = Intent()
    val c = UTSAndroid.getAppContext()
    intent.setClassName(c!!, GUARD_CLASS)
    c!!.stopService(intent)
  } catch (e: Throwable) {}
  // The flag is cleared even when stopService throws.
  gGuardRunning = false
}

// 登记已空时停止守护服务
fun trimGuardService() {
  stopGuardIfIdle()
}

// 再向守护服务发一次 startService，让它刷新通知；登记已空则停止服务
fun refreshGuardNotice() {
  try {
    val ids = registryAlarmIds()
    // With no registered alarms, the service is stopped instead of refreshed.
    if (numberEquals(ids.length, 0)) { stopGuardService(); return }
    startGuardService()
    val intent = Intent()
    val c = UTSAndroid.getAppContext()
    intent.setClassName(c!!, GUARD_CLASS)
    // When the service is already running, this second start request delivers another start
    // command to it.
    c!!.startService(intent)
  } catch (e: Throwable) {}
}

fun stopGuardIfIdle() {
  try {
    val ids = registryAlarmIds()
    if (numberEquals(ids.length, 0)) stopGuardService()
  } catch (e: Throwable) {}
}

fun canScheduleExact(): Boolean {
  try {
    // Android 12(API31) 以下无需判断，恒为 true
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    val c = UTSAndroid.getAppContext()
    val am = c!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // On API 31 and later, false means setAlarm will use the inexact path and return 2.
    return am!!.canScheduleExactAlarms()
  } catch (e: Throwable) {
    // Failures report false here, while canUseFullScreen reports true on failure.
    return false
  }
}

// 跳到系统"闹钟与提醒"权限页
fun openExactAlarmSetting() {
  try {
    // 低于 31 的系统没有这个开关页
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
    val c = UTSAndroid.getAppContext()
    intent.setData(Uri.parse("package:" + c!!.getPackageName()))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // FLAG_ACTIVITY_NEW_TASK is needed because the application context starts the activity from
    // outside any activity.
    c!!.startActivity(intent)
  } catch (e: Throwable) {}
}

// 是否允许使用全屏通知
fun canUseFullScreen(): Boolean {
  try {
    // Below API 34 there is no full-screen intent permission to check, so true is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val c = UTSAndroid.getAppContext()
    val mgr = c!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return mgr!!.canUseFullScreenIntent()
  } catch (e: Throwable) {
    return true
  }
}

// 跳到"全屏通知"开关页
fun openFullScreenSetting() {
  try {
    // Below API 34 nothing opens; the app details page is used only when the API 34 page throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
      val c = UTSAndroid.getAppContext()
      intent.setData(Uri.parse("package:" + c!!.getPackageName()))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      c!!.startActivity(intent)
      return
    }
  } catch (e: Throwable) {
    // 打不开该页时退到应用详情页
    try {
      val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      val c2 = UTSAndroid.getAppContext()
      fallback.setData(Uri.parse("package:" + c2!!.getPackageName()))
      fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      c2!!.startActivity(fallback)
    } catch (e2: Throwable) {}
  }
}

// id            : 提醒唯一标识
// timestampMs   : 下次触发的绝对时间戳（ms）
// title         : 通知标题
// content       : 通知正文
// rule          : once/daily/weekly（透传给接收方）
// hhmm          : 如 09:00（透传给接收方）
// audioPath     : 录音文件路径（空串表示不用录音）
// 返回 1=精确闹钟，2=无精确权限时的非精确闹钟，0=失败
fun setAlarm(id: String, timestampMs: Number, title: String, content: String, rule: String, hhmm: String, audioPath: String): Number {
  try {
    ensureChannel()
    // Registration and the guard service come before arming, so restoreAlarms and the guard see
    // this alarm even if arming later fails.
    try { addAlarmId(id) } catch (e: Throwable) {}
    startGuardService()
    // LATE# 补响钟不落盘
    if (!numberEquals(id.indexOf("LATE#"), 0)) {
      try { saveAlarmSpec(id, timestampMs, title, content, rule, audioPath) } catch (e: Throwable) {}
    }
    val c = UTSAndroid.getAppContext()
    val am = c!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    val intent = Intent()
    // 显式指定广播接收器
    intent.setClassName(c, PLUGIN_PKG + ".AlarmReceiver")
    intent.putExtra("id", id)
    intent.putExtra("title", title)
    intent.putExtra("content", content)
    intent.putExtra("rule", rule)
    intent.putExtra("hhmm", hhmm)
    // The time travels as a decimal string.
    intent.putExtra("when", timestampMs.toString(10))
    intent.putExtra("audio", audioPath)

    // The request code is the absolute hash of the full id, so "x", "PRE#x" and "LATE#x" get
    // separate PendingIntents, and cancelOneInternal rebuilds each one from the id.
    val requestCode = Math.abs(id.hashCode()).toInt()
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val pi = PendingIntent.getBroadcast(c, requestCode, intent, flags)

    val triggerAt = timestampMs.toLong()
    // Android 12+ 没有精确闹钟权限时改用非精确闹钟
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am!!.canScheduleExactAlarms()) {
      try {
        // This returns before the PRE# block, so an inexact alarm never gets a 90-second
        // pre-alert.
        am!!.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi!!)
        return 2
      } catch (e: Throwable) {
        return 0
      }
    }
    // The same broadcast PendingIntent is both the trigger and the show intent of the alarm clock.
    am!!.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, pi!!), pi!!)

    // 提前 90 秒再排一个 PRE# 预提醒，使用独立的 requestCode
    try {
      // Example: an alarm due in 60 s gives a preAt already in the past, so no PRE# alarm is
      // armed.
      val preAt = timestampMs - 90000
      if (preAt > System.currentTimeMillis()) {
        val preIntent = Intent()
        preIntent.setClassName(c, PLUGIN_PKG + ".AlarmReceiver")
        // The pre-alert intent carries only id and title, so the receiver gets no content, rule,
        // time or audio for it.
        preIntent.putExtra("id", "PRE#" + id)
        preIntent.putExtra("title", title)
        val preRc = Math.abs(("PRE#" + id).hashCode()).toInt()
        val preFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val preIt = PendingIntent.getBroadcast(c, preRc, preIntent, preFlags)
        am!!.setAlarmClock(AlarmManager.AlarmClockInfo(preAt.toLong(), preIt!!), preIt!!)
      }
    } catch (e: Throwable) {}
    return 1
  } catch (e: Throwable) {
    return 0
  }
}

fun cancelAlarm(id: String): Boolean {
  try {
    val base = baseAlarmId(id)
    // Registry and stored parameters are removed first, so stopGuardIfIdle at the end sees the
    // updated list.
    removeAlarmId(id) // 从登记剥离
    try { removeAlarmSpec(base) } catch (e: Throwable) {} // 删落盘
    // The main alarm is cancelled with the id exactly as passed, while PRE# and LATE# are built
    // from the base id.
    cancelOneInternal(id)
    // 一并取消对应的 PRE#/LATE# 闹钟
    cancelOneInternal("PRE#" + base)
    cancelOneInternal("LATE#" + base)
    stopGuardIfIdle() // 一个闹钟都没了就停止守护服务
    return true
  } catch (e: Throwable) {
    return false
  }
}

// 录音时点亮屏幕并保持 40 秒，超时自动释放
fun keepAwakeForRecording(): Boolean {
  try {
    val c = UTSAndroid.getAppContext()
    val pmi = c!!.getSystemService(Context.POWER_SERVICE) as PowerManager
    val wake = pmi!!.newWakeLock(
      PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
      "szyou:reclock"
    )
    // The 40000 ms timeout releases the lock by itself; no reference is kept for an earlier
    // release.
    wake!!.acquire(40000)
    return true
  } catch (e: Throwable) {
    return false
  }
}

// 取消登记里不在 keep 中的闹钟（demo_ 开头的除外），返回取消数
fun pruneAlarms(keep: UTSArray<String>): Number {
  var n: Number = 0
  val ids = registryAlarmIds()
  var i: Number = 0
  while (i < ids.length) {
    val id = ids[i]
    // Ids starting with "demo_" are never pruned.
    if (!numberEquals(id.indexOf("demo_"), 0)) {
      var alive = false
      var j: Number = 0
      while (j < keep.length) {
        // keep is compared exactly against registry entries, which are base ids.
        if (keep[j] == id) { alive = true; break }
        j += 1
      }
      if (!alive) {
        // Each cancelAlarm runs stopGuardIfIdle, so pruning the last id also stops the guard
        // service.
        if (cancelAlarm(id)) n += 1
      }
    }
    i += 1
  }
  return n
}

// 停止本轮提醒：停铃声、停录音、取消状态栏的提醒通知
fun stopAlarmRing() {
  stopAlarmRingtone() // 停铃声
  stopVoiceFile() // 停录音
  // Registered alarms and their stored parameters are left untouched.
  cancelAlarmNotifications() // 取消状态栏通知
}

// 演示：seconds 秒后响一次的闹钟，id 以 demo_ 开头
fun demoAlarmIn(seconds: Number): Boolean {
  try {
    // Date.now() is read twice, so the id's timestamp can differ slightly from the target base.
    val target = Date.now() + (seconds * 1000).toLong()
    // "once" with no audio; the result is true for both exact and inexact scheduling.
    val rc = setAlarm("demo_" + Date.now().toString(10), target, "该吃药了", "演示闹钟（可忽略）", "once", "", "")
    return rc > 0
  } catch (e: Throwable) {
    return false
  }
}

// 点亮屏幕并立即发一条测试通知
fun testNotification(title: String, content: String) {
  wakeScreen(15)
  // The fixed id "test_notify" gives every test notification the same PendingIntent, and id 90001
  // makes each one replace the previous.
  showNotification("test_notify", title, content, 90001)
}

// ===== 消息 / 订单通知 =====
// 独立的高重要性渠道；点击时通过 sz_push_page 把目标页带给应用
val MSG_CHANNEL_ID: String = "szyou_msg_v1"
fun ensureMsgChannel() {
  try {
    val context = UTSAndroid.getAppContext()
    val mgr = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created once; its settings cannot be changed afterwards under the same id.
    if (mgr!!.getNotificationChannel(MSG_CHANNEL_ID) != null) return
    val channel = NotificationChannel(MSG_CHANNEL_ID, "新消息与订单", NotificationManager.IMPORTANCE_HIGH)
    channel.description = "私信、订单等重要消息（锁屏也会响）"
    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
    channel.enableVibration(true)
    channel.setShowBadge(true)
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
    mgr!!.createNotificationChannel(channel)
  } catch (e: Throwable) {}
}

fun showMessageNotification(title: String, content: String, page: String, notifId: Number) {
  try {
    ensureMsgChannel()
    val c = UTSAndroid.getAppContext()
    val builder = NotificationCompat.Builder(c!!, MSG_CHANNEL_ID)
    builder.setSmallIcon(c!!.getApplicationInfo().icon)
    builder.setContentTitle(title)
    builder.setContentText(content)
    builder.setPriority(NotificationCompat.PRIORITY_HIGH)
    builder.setCategory("msg")
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
    builder.setAutoCancel(true)
    builder.setWhen(System.currentTimeMillis())
    // 点击拉起应用，并带上目标页
    try {
      // The id passed as "sz_alarm_id" is "msg_" followed by notifId, which is the same number
      // used below as request code and notification id.
      val li = buildLaunchIntent("msg_" + notifId.toString(10))
      li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      li.putExtra("sz_push_page", page)
      // Using notifId as the request code keeps separate PendingIntents for different messages. A
      // repeated notifId replaces both the notification and its target page.
      builder.setContentIntent(PendingIntent.getActivity(c, notifId.toInt(), li, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    } catch (e: Throwable) {}
    val mgr = c!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    mgr!!.notify(notifId.toInt(), builder.build())
  } catch (e: Throwable) {}
}

// 清掉消息渠道里已显示的通知
fun clearMessageNotifications() {
  try {
    val c = UTSAndroid.getAppContext()
    val mgr = c!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val list = mgr!!.getActiveNotifications()
    if (list != null) {
      for (asn in list) {
        // Only notifications on MSG_CHANNEL_ID are removed.
        if (asn != null && asn!!.getNotification().getChannelId() == MSG_CHANNEL_ID) {
          mgr!!.cancel(asn!!.getId())
        }
      }
    }
  } catch (e: Throwable) {}
}

// 用 TTS 朗读 text，每 7 秒一遍，共 times 遍
// text 为空时不朗读；times 不大于 0 时按 3 遍
var ttsInst: TextToSpeech? = null
/**
 * Set only after the engine reports SUCCESS. ttsSay checks it again when each timer fires.
 */
var ttsReady: Boolean = false
fun ttsSay(text: String, times: Number) {
  var i: Number = 0
  // Example: times = 3 speaks at 0, 7000 and 14000 ms. QUEUE_FLUSH makes each repetition cut off
  // any speech still running.
  while (i < times) {
    setTimeout({
      try {
        if (ttsInst != null && ttsReady) {
          ttsInst!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "sz" + i.toString(10))
        }
      } catch (e: Throwable) {}
    }, i * 7000)
    i += 1
  }
}
fun speakWithTts(text: String, times: Number) {
  try {
    if (text == "") return
    var n = times
    if (n <= 0) n = 3
    if (ttsInst != null) {
      if (ttsReady) {
        ttsSay(text, n)
      }
      // 引擎尚未初始化完成时本次调用被忽略
    } else {
      val context = UTSAndroid.getAppContext()
      // Only the first call creates the engine, and its text and count are spoken once
      // initialisation succeeds. If it fails, ttsInst stays set and ttsReady stays false, so later
      // calls speak nothing.
      ttsInst = TextToSpeech(context!!, TextToSpeech.OnInitListener { status ->
        try {
          val inst = ttsInst
          if (status == TextToSpeech.SUCCESS && inst != null) {
            inst!!.setLanguage(Locale.CHINESE)
            inst!!.setSpeechRate(0.9f)
            ttsReady = true
            ttsSay(text, n)
          }
        } catch (e: Throwable) {}
      })
    }
  } catch (e: Throwable) {}
}

// 停止正在进行的朗读
fun stopTts() {
  try {
    if (ttsInst != null) {
      // stop only ends current speech; repetitions whose timers have not fired yet still speak
      // when they run.
      ttsInst!!.stop()
    }
  } catch (e: Throwable) {}
}

// 供 JS 调用的导出函数
fun restoreAlarmsByJs(): Number {
  // The count includes LATE# catch-ups and re-armed repeats, not just registered ids.
  return restoreAlarms()
}

fun clearAllAlarmsByJs(): Number {
  // The count is cancel attempts, up to three per id, not the number of alarms removed.
  return clearAllAlarms()
}

fun trimGuardServiceByJs() {
  trimGuardService()
}

fun refreshGuardNoticeByJs() {
  refreshGuardNotice()
}

fun canScheduleExactByJs(): Boolean {
  return canScheduleExact()
}

fun openExactAlarmSettingByJs() {
  openExactAlarmSetting()
}

fun canUseFullScreenByJs(): Boolean {
  return canUseFullScreen()
}

fun openFullScreenSettingByJs() {
  openFullScreenSetting()
}

fun setAlarmByJs(id: String, timestampMs: Number, title: String, content: String, rule: String, hhmm: String, audioPath: String): Number {
  // The return value is 1 for exact, 2 for inexact and 0 for failure, as in setAlarm.
  return setAlarm(id, timestampMs, title, content, rule, hhmm, audioPath)
}

fun cancelAlarmByJs(id: String): Boolean {
  // Returns false only when an exception escapes; cancelling an unknown id still returns true.
  return cancelAlarm(id)
}

fun keepAwakeForRecordingByJs(): Boolean {
  return keepAwakeForRecording()
}

fun pruneAlarmsByJs(keep: UTSArray<String>): Number {
  // keep should hold the base ids to retain; every other registered id except "demo_" ones is
  // cancelled.
  return pruneAlarms(keep)
}

fun stopAlarmRingByJs() {
  stopAlarmRing()
}

fun demoAlarmInByJs(seconds: Number): Boolean {
  // Returns true for both exact and inexact scheduling.
  return demoAlarmIn(seconds)
}

fun testNotificationByJs(title: String, content: String) {
  testNotification(title, content)
}

fun showMessageNotificationByJs(title: String, content: String, page: String, notifId: Number) {
  showMessageNotification(title, content, page, notifId)
}

fun clearMessageNotificationsByJs() {
  clearMessageNotifications()
}

fun speakWithTtsByJs(text: String, times: Number) {
  // Empty text is ignored, and times of 0 or less speaks three times.
  speakWithTts(text, times)
}

fun stopTtsByJs() {
  stopTts()
}
