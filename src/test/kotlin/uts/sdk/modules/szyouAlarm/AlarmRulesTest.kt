/*
 * Checks the rules underneath the jobs: how ids reduce to base ids in the pipe-joined registry;
 * which fired alarms repeat, are dropped or are ignored; how restore treats past times; when a
 * pre-wake or exact alarm is used; how the guard text is worded; and how speech is repeated. Like
 * AlarmJobsTest, it arms alarms through the JS-facing calls and fires them through their
 * PendingIntents.
 */
package uts.sdk.modules.szyouAlarm

import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat

// The rules the jobs rest on: the registry, the receiver's branches, restore, scheduling, the guard
// text and speech.
class AlarmRulesTest : PluginTest() {
  @Test fun registryKeepsBaseIdsOnceAndWhole() {
    // baseAlarmId strips a PRE# or LATE# prefix and a trailing #number suffix.
    assertEquals("med_1", baseAlarmId("PRE#med_1#2"))
    assertEquals("abc", baseAlarmId("LATE#abc"))
    assertEquals("med_1", baseAlarmId("med_1#1700000000000"))
    addAlarmId("a_10")
    // Ids are matched whole, so the stored a_10 does not count as a_1.
    assertFalse(hasAlarmId("a_1"))
    addAlarmId("PRE#a_1#5")
    addAlarmId("a_1")
    // The registry stores base ids in insertion order, once each; adding a_1 a second time after
    // PRE#a_1#5 leaves only one entry.
    assertEquals("a_10|a_1", registry())
    assertTrue(hasAlarmId("LATE#a_1"))
    removeAlarmId("a_10")
    assertEquals("a_1", registry())
  }

  @Test fun receiverRepeatsWeeklyDropsOnceAndIgnoresPreWakesAndStrays() {
    grantExact()
    val ts = now + 600000
    setAlarmByJs("week", ts, "t", "c", "weekly", "", "")
    fire("week")
    // A weekly rule re-arms the reminder 604800000 ms (7 days) later and moves the stored time
    // forward by the same amount.
    assertNotNull(alarm("week#" + (ts + 604800000)))
    assertEquals("" + (ts + 604800000), specStr("week", SP_TS))
    setAlarmByJs("once", ts, "t", "c", "once", "", "")
    fire("PRE#once")
    assertEquals("sz:prewake", shadowOf(ShadowPowerManager.getLatestWakeLock()).tag)
    // Firing a pre-wake only takes its own wake lock; the notification count stays at the one from
    // the weekly reminder.
    assertEquals(1, notifications().size)
    fire("once")
    assertEquals("week", registry())
    // A reminder with the once rule leaves the registry after it fires, and its spec is erased.
    assertEquals("", specStr("once", SP_TITLE))
    setAlarmByJs("stray", ts, "t", "c", "once", "", "")
    removeAlarmId("stray")
    fire("stray")
    // An id that is no longer in the registry posts nothing when fired, so the count stays at 2,
    // and no alarm is left armed under it.
    assertEquals(2, notifications().size)
    assertNull(alarm("stray"))
  }

  @Test fun receiverPlaysTheVoiceFileInsteadOfSpeaking() {
    val voice = java.io.File.createTempFile("voice", ".m4a")
    playable(DataSource.toDataSource(voice.path))
    setAlarmByJs("v", now + 60000, "t", "c", "once", "", voice.path)
    fire("v")
    // The voice file is playing by 3.5 s, and no TextToSpeech is ever created.
    idle(3500)
    assertTrue(gVoice!!.isPlaying)
    assertNull(ttsInst)
  }

  @Test fun restoreCatchesUpRollsForwardAndDrops() {
    val t = now
    // late is 10 minutes past, old is 2 hours past and day is 60 hours past with a daily rule.
    for ((id, ts, rule) in listOf(Triple("late", t - 600000, "once"), Triple("old", t - 7200000, "once"), Triple("day", t - 216000000, "daily"))) {
      addAlarmId(id)
      saveAlarmSpec(id, ts, "t", "c", rule, "")
    }
    addAlarmId("bare")
    // bare has no spec. Only late and day are re-armed, which gives 2.
    assertEquals(2, restoreAlarmsByJs().toInt())
    // The missed late reminder gets a LATE# alarm about 20 s from the restore.
    assertTrue(alarm("LATE#late")!!.triggerAtTime - 20000 in t..now)
    // day is rolled forward by whole days until it lies in the future: t - 216000000 + 3 *
    // 86400000 = t + 43200000.
    assertEquals(t - 216000000 + 3 * 86400000, alarm("day")!!.triggerAtTime)
    assertEquals("late|day", registry())
    // old is too far past to catch up, so its spec is erased, and it and bare leave the registry.
    assertEquals("", specStr("old", SP_TS))
  }

  @Test fun schedulingArmsPreWakeOnlyAheadAndFallsBackToInexact() {
    grantExact()
    assertEquals(1, setAlarmByJs("soon", now + 60000, "t", "c", "once", "", "").toInt())
    // At 60 s ahead, a pre-wake 90 s before the reminder would already be in the past, so none is
    // armed.
    assertNull(alarm("PRE#soon"))
    org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false)
    // Without exact permission the call returns 2 and falls back to an alarm that is allowed while
    // idle, with no pre-wake.
    assertEquals(2, setAlarmByJs("late", now + 600000, "t", "c", "once", "", "").toInt())
    assertTrue(alarm("late")!!.isAllowWhileIdle)
    assertNull(alarm("PRE#late"))
  }

  @Test fun guardTextNamesTheDayOrFallsBackToTheDefault() {
    val t = now
    assertEquals("今天 " + SimpleDateFormat("HH:mm").format(t), guardTimeText(t))
    // Two days back gets no day word, only HH:mm.
    assertEquals(SimpleDateFormat("HH:mm").format(t - 172800000), guardTimeText(t - 172800000))
    val service = Robolectric.buildService(AlarmGuardService::class.java).create().get()
    val n = shadowOf(service).lastForegroundNotification
    // With no reminders set, the service shows the default title and text.
    assertEquals("少长集", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("提醒在后台守着，到点会准时响", n.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test fun speechSkipsEmptyTextAndDefaultsToThreeTimes() {
    // Empty text creates no TextToSpeech at all.
    speakWithTtsByJs("", 2)
    assertNull(ttsInst)
    speakWithTtsByJs("起床", 0)
    ttsReadyNow()
    // A count of 0 falls back to 3; 14 s covers the two 7 s gaps.
    idle(14000)
    assertEquals(3, shadowOf(ttsInst).spokenTextList.size)
  }

  @Test fun fullScreenSettingFallsBackToTheAppDetailsPage() {
    // checkActivities(true) makes startActivity fail for an intent that nothing resolves. Only the
    // app-details intent is given a resolver, so the full-screen setting has to fall back to it.
    shadowOf(app).checkActivities(true)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
    shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Details" } })
    openFullScreenSettingByJs()
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }
}
