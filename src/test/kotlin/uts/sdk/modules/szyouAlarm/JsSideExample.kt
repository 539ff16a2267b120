// The start: plays the app's JS side against the plug-in under Robolectric and prints what comes
// back. Not a test (it asserts nothing); run it with: mvn -q test -Dtest=JsSideExample
package uts.sdk.modules.szyouAlarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import io.dcloud.uts.Date
import io.dcloud.uts.plus
import io.dcloud.uts.toString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Prints what the JS-style calls return and which notifications result, while the asserting tests
 * cover the checks.
 */
@RunWith(RobolectricTestRunner::class)
class JsSideExample {
  private val app = RuntimeEnvironment.getApplication()

  private fun printNotifications() {
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    for (n in shadowOf(nm).allNotifications) {
      println("  notification [" + n.channelId + "] " + n.extras.getCharSequence("android.title") + " / " + n.extras.getCharSequence("android.text"))
    }
  }

  @Test
  fun run() {
    // Arms a daily reminder 3 minutes ahead and a once reminder 5 minutes ahead, printing each
    // return code.
    println("setAlarmByJs(med_1, daily) -> " + setAlarmByJs("med_1", Date.now() + 3 * 60000, "吃药", "饭后一片", "daily", "08:00", ""))
    println("setAlarmByJs(walk_1, once) -> " + setAlarmByJs("walk_1", Date.now() + 5 * 60000, "散步", "下楼走走", "once", "", ""))
    println("canScheduleExactByJs() -> " + canScheduleExactByJs())

    val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // Chooses the med_1 alarm by its id extra, which skips its pre-wake alarm or any other alarm.
    val first = am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("id") == "med_1" }
    println("firing the first armed alarm, as AlarmManager would")
    // Sending the PendingIntent stands in for AlarmManager firing it; the looper is then idled so
    // that the broadcast runs.
    first.operation!!.send()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    printNotifications()

    println("creating the started guard service")
    // Creating the service from its start intent posts the guard notice, which then shows up in
    // the list.
    Robolectric.buildService(AlarmGuardService::class.java, shadowOf(app).nextStartedService).create()
    printNotifications()

    showMessageNotificationByJs("新订单", "订单已付款", "/pages/order", 7)
    printNotifications()
    clearMessageNotificationsByJs()
    println("after clearMessageNotificationsByJs():")
    printNotifications()

    println("cancelAlarmByJs(walk_1) -> " + cancelAlarmByJs("walk_1"))
    // The count is printed in radix 10, so a whole number prints without a decimal point.
    println("clearAllAlarmsByJs() -> " + clearAllAlarmsByJs().toString(10))
    // Safe calls are used because there may have been no service stop to print.
    println("guard service stopped: " + shadowOf(app).nextStoppedService?.component?.className)
  }
}
