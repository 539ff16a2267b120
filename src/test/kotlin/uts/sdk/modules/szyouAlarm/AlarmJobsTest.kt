/*
 * Drives each plug-in call the way the JS side or the system would, then reads the outcome back
 * from Robolectric's shadows: armed alarms and their PendingIntent extras, posted notifications,
 * wake locks, started and stopped services, spoken text and the stored registry and specs. Every
 * test starts from the state PluginTest resets, so tests do not depend on each other's order.
 * Within a test, setAlarmByJs has to come before fire, since fire looks the alarm up by its id,
 * and ttsReadyNow has to come before spoken text is read.
 */
package uts.sdk.modules.szyouAlarm

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import io.dcloud.uts._uA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

// One test for each job of the plug-in, started as the JS side or Android starts it.
class AlarmJobsTest : PluginTest() {
  @Test fun schedulesAnExactReminderWithItsPreWake() {
    // Exact scheduling is granted first; a return value of 1 below goes with that grant, while the
    // rules test sees 2 once the grant is withdrawn.
    grantExact()
    val ts = now + 600000
    assertEquals(1, setAlarmByJs("med_1", ts, "吃药", "饭后", "daily", "08:00", "/a.m4a").toInt())
    assertEquals("med_1", registry())
    // The spec keeps the trigger time as a string, so the comparison builds one from ts.
    assertEquals("" + ts, specStr("med_1", SP_TS))
    assertEquals("/a.m4a", specStr("med_1", SP_AUDIO))
    // Setting a reminder also starts the guard service, seen here as the next service start.
    assertEquals(GUARD_CLASS, shadowOf(app).nextStartedService.component!!.className)
    val main = alarm("med_1")!!
    assertEquals(ts, main.triggerAtTime)
    // The PendingIntent's saved intent holds the extras that the receiver will get when the alarm
    // fires.
    val extras = shadowOf(main.operation).savedIntent
    assertEquals(PLUGIN_PKG + ".AlarmReceiver", extras.component!!.className)
    assertEquals("饭后", extras.getStringExtra("content"))
    assertEquals("daily", extras.getStringExtra("rule"))
    // The pre-wake alarm is armed 90000 ms (90 s) ahead of the reminder, under the id with the
    // PRE# prefix.
    assertEquals(ts - 90000, alarm("PRE#med_1")!!.triggerAtTime)
  }

  @Test fun aReminderGoingOffNotifiesWakesLaunchesRingsSpeaksAndRepeats() {
    // A launcher activity is registered so that the plug-in has an activity to start when the
    // reminder fires.
    val launcher = ComponentName(app, "Main")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val ts = now + 60000
    setAlarmByJs("med_1", ts, "吃药", "饭后", "daily", "", "")
    fire("med_1")
    val n = notifications().single()
    assertEquals(CHANNEL_ID, n.channelId)
    assertEquals("吃药", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("饭后", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("szyou:alarm", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
    assertEquals("med_1", shadowOf(app).nextStartedActivity.getStringExtra("sz_alarm_id"))
    assertNotNull(gRingtone)
    // Speech waits for the TextToSpeech init callback, which this call delivers.
    ttsReadyNow()
    assertEquals("吃药", shadowOf(ttsInst).lastSpokenText)
    // A daily rule re-arms the reminder one day on: ts + 86400000, under the id base#nextTime,
    // while the base id stays in the registry.
    assertNotNull(alarm("med_1#" + (ts + 86400000)))
    assertEquals("med_1", registry())
  }

  @Test fun cancelDropsOneReminderAndStopsTheIdleGuard() {
    grantExact()
    setAlarmByJs("med_1", now + 600000, "吃药", "", "once", "", "")
    assertTrue(cancelAlarmByJs("med_1"))
    assertEquals("", registry())
    assertEquals("", specStr("med_1", SP_TS))
    // Cancelling removes every armed alarm for the id, the pre-wake included, so none are left.
    assertEquals(emptyList<Any>(), alarms())
    assertEquals(GUARD_CLASS, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test fun pruneCancelsWhatTheAppNoLongerKeepsButDemos() {
    // All three are set 600 s ahead; demo_1 shows that ids with that prefix survive pruning.
    for (id in listOf("a_1", "a_10", "demo_1")) setAlarmByJs(id, now + 600000, "t", "", "once", "", "")
    // Only a_1 is in the keep list. a_10 is cancelled even though it starts with a_1, because ids
    // are compared whole, so the count returned is 1.
    assertEquals(1, pruneAlarmsByJs(_uA("a_1")).toInt())
    assertEquals("a_1|demo_1", registry())
    assertNull(alarm("a_10"))
  }

  @Test fun clearAllCancelsEverythingAndOnlyAlarmNotifications() {
    grantExact()
    setAlarmByJs("a", now + 600000, "t", "", "once", "", "")
    setAlarmByJs("b", now + 600000, "t", "", "once", "", "")
    testNotificationByJs("t", "c")
    showMessageNotificationByJs("m", "c", "/p", 7)
    // The total is pinned at 6 for this setup. The message notification survives, as the channel
    // check below shows.
    assertEquals(6, clearAllAlarmsByJs().toInt())
    assertEquals("", registry())
    assertEquals(emptyList<Any>(), alarms())
    assertEquals(listOf(MSG_CHANNEL_ID), channels())
    assertEquals(GUARD_CLASS, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test fun restoreReArmsAFutureReminderAfterARestart() {
    val ts = now + 600000
    // The registry entry and the spec are written directly, as a previous process would have left
    // them, with no alarm armed.
    addAlarmId("med_1")
    saveAlarmSpec("med_1", ts, "吃药", "饭后", "once", "")
    assertEquals(1, restoreAlarmsByJs().toInt())
    assertEquals(ts, alarm("med_1")!!.triggerAtTime)
  }

  @Test fun theGuardServiceShowsTheNextReminder() {
    setAlarmByJs("walk", tomorrowAt9(), "散步", "下楼", "once", "", "")
    setAlarmByJs("med", tomorrowAt9() + 3600000, "吃药", "", "once", "", "")
    // The service is built from the intent that setAlarmByJs used to start it, so its first notice
    // describes the earliest reminder.
    val service = Robolectric.buildService(AlarmGuardService::class.java, shadowOf(app).nextStartedService).create().get()
    val n = shadowOf(service).lastForegroundNotification
    assertEquals(GUARD_CHANNEL_ID, n.channelId)
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("散步", n.extras.getString(Notification.EXTRA_TITLE))
    // The reminder is tomorrow at 09:00, so the text opens with the day word for tomorrow, then
    // the time, then the reminder's content.
    assertEquals("明天 09:00 · 下楼", n.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(gGuardRunning)
    refreshGuardNoticeByJs()
    assertEquals(GUARD_CLASS, shadowOf(app).nextStartedService.component!!.className)
    // Once no reminders are left, trimGuardServiceByJs clears the running flag.
    clearAllAlarmsByJs()
    trimGuardServiceByJs()
    assertFalse(gGuardRunning)
    val byJs = Robolectric.buildService(AlarmGuardServiceByJs::class.java).get()
    // Even with a null intent, the start command asks the system to restart the service.
    assertEquals(android.app.Service.START_STICKY, byJs.onStartCommandByJs(null, 0, 1))
  }

  @Test fun exactAlarmPermissionIsAskedOfAlarmManager() {
    // Robolectric denies exact alarms until grantExact is called.
    assertFalse(canScheduleExactByJs())
    grantExact()
    assertTrue(canScheduleExactByJs())
    openExactAlarmSettingByJs()
    val page = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, page.action)
    assertEquals("package:" + app.packageName, page.dataString)
  }

  @Test fun fullScreenPermissionOpensItsPage() {
    assertFalse(canUseFullScreenByJs())
    openFullScreenSettingByJs()
    val page = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, page.action)
    assertEquals("package:" + app.packageName, page.dataString)
  }

  @Test fun stopRingingStopsSoundAndAlarmNotificationsOnly() {
    setAlarmByJs("med_1", now + 60000, "吃药", "", "once", "", "")
    fire("med_1")
    showMessageNotificationByJs("m", "c", "/p", 7)
    stopAlarmRingByJs()
    assertNull(gRingtone)
    assertEquals(listOf(MSG_CHANNEL_ID), channels())
  }

  @Test fun demoReminderIsAOnceAlarmThatFarAhead() {
    val before = now
    assertTrue(demoAlarmInByJs(30))
    val id = registry()!!
    assertTrue(id.startsWith("demo_"))
    // The demo is armed 30 s after the moment of the call, which falls somewhere between before
    // and now.
    assertTrue(alarm(id)!!.triggerAtTime - 30000 in before..now)
    assertEquals("once", specStr(id, SP_RULE))
  }

  @Test fun testNotificationWakesAndShows() {
    testNotificationByJs("标题", "内容")
    // Test notifications use the fixed notification id 90001.
    val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(90001)
    assertEquals(CHANNEL_ID, n.channelId)
    assertEquals("标题", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("szyou:alarm", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
  }

  @Test fun messageNotificationCarriesItsPageAndClearsAlone() {
    showMessageNotificationByJs("新订单", "已付款", "/pages/order", 7)
    testNotificationByJs("t", "c")
    val n = notifications().single { it.channelId == MSG_CHANNEL_ID }
    assertEquals("新订单", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("/pages/order", shadowOf(n.contentIntent).savedIntent.getStringExtra("sz_push_page"))
    clearMessageNotificationsByJs()
    assertEquals(listOf(CHANNEL_ID), channels())
  }

  @Test fun speechRepeatsSevenSecondsApartAndStops() {
    speakWithTtsByJs("起床", 2)
    ttsReadyNow()
    val tts = shadowOf(ttsInst)
    assertEquals(listOf("起床"), tts.spokenTextList)
    // The second repetition comes after 7000 ms of fake time.
    idle(7000)
    assertEquals(listOf("起床", "起床"), tts.spokenTextList)
    stopTtsByJs()
    assertTrue(tts.isStopped)
  }

  @Test fun recordingKeepsTheScreenAwakeFortySeconds() {
    assertTrue(keepAwakeForRecordingByJs())
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertEquals("szyou:reclock", shadowOf(lock).tag)
    // At 39 s the wake lock is still held; by 41 s it has been released, so the timeout falls
    // between the two.
    idle(39000)
    assertTrue(lock.isHeld)
    idle(2000)
    assertFalse(lock.isHeld)
  }
}

/**
 * Returns 09:00:00.000 of the next day in the default time zone, so the guard text carries the
 * label for tomorrow and a fixed time.
 */
fun tomorrowAt9(): Long {
  val c = java.util.Calendar.getInstance()
  c.add(java.util.Calendar.DAY_OF_MONTH, 1)
  c.set(java.util.Calendar.HOUR_OF_DAY, 9); c.set(java.util.Calendar.MINUTE, 0)
  c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
  return c.timeInMillis
}
