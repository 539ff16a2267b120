/*
 * Gives the tests a fresh process state and read-back helpers over Robolectric's Android.
 * freshProcess clears the plug-in's global flags, ringtone and speech handles before each test,
 * and registers the default notification sound as playable media. The helpers find armed alarms by
 * their id extra, list posted notifications, advance the main looper's fake clock, and fire an
 * alarm by sending its PendingIntent and then idling.
 */
package uts.sdk.modules.szyouAlarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

// What the tests read back from Robolectric's Android, beside the plug-in's own functions.
@RunWith(RobolectricTestRunner::class)
abstract class PluginTest {
  val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each read takes the current clock.
   */
  val now get() = System.currentTimeMillis()

  // A fresh process: the plug-in's top-level state starts empty.
  @Before fun freshProcess() {
    // Top-level state lives for the whole JVM, so without this reset it would carry over from one
    // test to the next.
    gGuardRunning = false; gRingtone = null; ttsInst = null; ttsReady = false
    playable(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI))
  }

  /**
   * MediaInfo(3000, 0) is 3000 ms of playback with no preparation delay.
   */
  fun playable(source: DataSource) = ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(3000, 0))
  /**
   * Requires ttsInst to exist; it calls the captured init listener with SUCCESS and then runs
   * whatever was queued.
   */
  fun ttsReadyNow() { shadowOf(ttsInst).onInitListener.onInit(TextToSpeech.SUCCESS); idle() }

  fun grantExact() = ShadowAlarmManager.setCanScheduleExactAlarms(true)
  fun alarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
  /**
   * Returns null when no alarm or more than one alarm carries the id.
   */
  fun alarm(id: String) = alarms().singleOrNull { shadowOf(it.operation).savedIntent.getStringExtra("id") == id }
  fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
  fun channels() = notifications().map { it.channelId }
  fun registry() = alarmRegistry().getString(ALARM_IDS_KEY, "")
  /**
   * Advances fake time by ms; with the default 0 it runs only the tasks that are already due.
   */
  fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  fun fire(id: String) { alarm(id)!!.operation!!.send(); idle() }
}
