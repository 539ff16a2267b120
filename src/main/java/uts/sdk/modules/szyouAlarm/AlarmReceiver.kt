/*
 * Handles a fired alarm broadcast, reading title, content, id, rule, time and audio extras with
 * defaults for any that are missing. Ids no longer listed are cancelled and ignored, and PRE# ids
 * only take a wake lock. Otherwise it notifies, wakes the screen, opens the reminder page and
 * rings, playing the voice file or falling back to TTS. It then reschedules daily or weekly alarms
 * and drops all others from the list.
 */
package uts.sdk.modules.szyouAlarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

import io.dcloud.uts.Math
import io.dcloud.uts.compareTo
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.toString

open class AlarmReceiver : BroadcastReceiver() {
	override fun onReceive(context : Context, intent : Intent) {
		try {
			val title = intent.getStringExtra("title") ?: "少长集提醒";
			val content = intent.getStringExtra("content") ?: "时间到了";
			val id = intent.getStringExtra("id") ?: "alarm";
			val rule = intent.getStringExtra("rule") ?: "once";
			val hhmm = intent.getStringExtra("hhmm") ?: "";
			val whenStr = intent.getStringExtra("when") ?: "0";
			// 该闹钟已不在列表中：清理残留后忽略
			if(!hasAlarmId(id)) {
				try { cancelOneInternal(id) } catch (e: Throwable) {}
				return
			}
			// PRE# 预唤醒：只持有 2 分钟的 PARTIAL 唤醒锁，不发通知、不重挂
			if(id.startsWith("PRE#")) {
				try {
					val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager;
					val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sz:prewake");
					// The timeout releases the lock after 120000 ms, since nothing here releases
					// it explicitly.
					wl.acquire(2 * 60 * 1000L);
				} catch (e: Throwable) {}
				return
			}

			// 1) 发通知
			showNotification(id, title, content, Math.abs(id.hashCode()).toInt());

			// 2) 唤醒屏幕 60 秒
			wakeScreen(60);

			// 拉起提醒页
			try {
				val launch = buildLaunchIntent(id);
				if (launch.getAction() != null || launch.getComponent() != null) {
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(launch);
				}
			} catch (e: Throwable) {}

			// 3) 响铃；语音文件播放失败时改用 TTS 播报标题
			playAlarmRingtone()
			val audio = intent.getStringExtra("audio") ?: "";
			if (!playVoiceFile(audio, 3)) {
				speakWithTts(title, 3)
			}

			// daily/weekly：按原定时间顺延一个周期重挂
			if (rule == "daily" || rule == "weekly") {
				try {
					val whenT = parseFloat(whenStr);
					if (whenT > 0) {
						// The period is added to the original fire time, not the current time: a
						// daily alarm with when 1000 is rescheduled for 86401000. Appending #next
						// to the id gives each occurrence a distinct id. A missing "when" extra
						// defaults to 0 and skips rescheduling.
						val next = whenT + (if (rule == "weekly") 604800000 else 86400000);
						setAlarm(id + "#" + next.toString(10), next, title, content, rule, hhmm, audio);
					}
				} catch (e: Throwable) {}
			}
			// 其余规则到点后从列表移除
			if(rule != "daily" && rule != "weekly") {
				dropAlarm(baseAlarmId(id))
			}
		} catch (e: Throwable) {}
	}
}
