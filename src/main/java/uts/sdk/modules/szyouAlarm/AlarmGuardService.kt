/*
 * Keeps a foreground service alive with a minimal-priority, ongoing notification that summarises
 * the next alarm. onCreate and every onStartCommand call goForeground, which builds the
 * notification, attaches a tap intent for the guard page, calls startForeground and sets the
 * shared gGuardRunning flag. onDestroy clears that flag, and so does any failure, which also stops
 * the service.
 */
package uts.sdk.modules.szyouAlarm

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.parseFloat

/**
 * 守护模式（常驻位）：前台服务 + 低干扰持久通知(占住通知区)。
 */
open class AlarmGuardService : Service() {
	open fun goForeground(){
		// try/catch 兜底：前台服务启动失败时不让异常逃出去导致进程崩溃。
		try {
			ensureGuardChannel();
			val b = NotificationCompat.Builder(UTSAndroid.getAppContext()!!, GUARD_CHANNEL_ID);
			b.setSmallIcon(UTSAndroid.getAppContext()!!.getApplicationInfo().icon);
			// 摘要文案：有下一个闹钟时显示其标题与 "<时间> · 内容"，否则显示默认文案。点通知跳"守护"页。
			val nx = nextAlarmForGuard();
			// The summary is used only when nextAlarmForGuard returns at least three entries and
			// the first is non-empty. Entry 0 is parsed as a number for guardTimeText, entry 1 is
			// the title and entry 2 the content. The separator appears only when both the time
			// text and the content are non-empty.
			if (nx.length >= 3 && nx[0].length > 0) {
				b.setContentTitle(if (nx[1].length > 0) nx[1] else "少长集");
				val whenT = guardTimeText(parseFloat(nx[0]));
				b.setContentText(whenT + (if (nx[2].length > 0) (if (whenT.length > 0) " · " else "") + nx[2] else "到点会准时响"));
			} else {
				b.setContentTitle("少长集");
				b.setContentText("提醒在后台守着，到点会准时响");
			}
			// 常驻位低干扰：最低优先级、锁屏隐藏、不显示时间
			b.setOngoing(true);
			b.setPriority(NotificationCompat.PRIORITY_MIN);
			b.setCategory(NotificationCompat.CATEGORY_SERVICE);
			b.setVisibility(NotificationCompat.VISIBILITY_SECRET);
			b.setShowWhen(false);
			b.setLocalOnly(true);
			// 点通知跳守护页
			try {
				val gl = buildLaunchIntent("guard");
				if (gl.getAction() != null || gl.getComponent() != null) {
					gl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The notification id is reused as the request code. Android 12 and later
					// require a mutability flag. FLAG_UPDATE_CURRENT refreshes the extras of an
					// existing matching intent.
					b.setContentIntent(PendingIntent.getActivity(UTSAndroid.getAppContext()!!, GUARD_NOTIF_ID.toInt(), gl, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE));
				}
			} catch (e: Throwable) {}

			val notif = b.build();
			// From Android 14 a foreground service type must be passed, and the special-use type
			// is given here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				this.startForeground(
					GUARD_NOTIF_ID.toInt(),
					notif,
					android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
				);
			} else {
				this.startForeground(GUARD_NOTIF_ID.toInt(), notif);
			}
			gGuardRunning = true;
		} catch (e: Throwable) {
			// 前台启动被系统拒绝：清标记并停掉服务，绝不让异常逃出去把进程打挂
			gGuardRunning = false;
			try { this.stopSelf(); } catch (e1: Throwable) {}
		}
	}
	override fun onCreate() {
		goForeground();
	}
	override fun onStartCommand(intent : Intent?, flags : Int, startId : Int) : Int {
		// 每次启动服务都重新占住前台位
		goForeground();
		// START_STICKY：被杀后系统尽量重启
		return Service.START_STICKY;
	}
	override fun onDestroy() {
		gGuardRunning = false;
	}
	override fun onBind(intent : Intent?) : IBinder? {
		return null;
	}
}
