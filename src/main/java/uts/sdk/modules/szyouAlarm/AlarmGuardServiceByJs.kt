/*
 * Exposes the guard service's lifecycle methods and goForeground through public *ByJs methods for
 * script code. Each delegates unchanged and returns whatever the base method returns.
 */
package uts.sdk.modules.szyouAlarm

import android.content.Intent
import android.os.IBinder

// 供 JS 侧调用的 *ByJs 转发方法
open class AlarmGuardServiceByJs : AlarmGuardService() {
  open fun goForegroundByJs() {
    this.goForeground();
  }
  open fun onCreateByJs() {
    this.onCreate();
  }
  open fun onStartCommandByJs(intent: Intent?, flags: Int, startId: Int): Int {
    return this.onStartCommand(intent, flags, startId);
  }
  open fun onBindByJs(intent: Intent?): IBinder? {
    return this.onBind(intent);
  }
  open fun onDestroyByJs() {
    this.onDestroy();
  }
}
