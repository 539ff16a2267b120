// Stand-in for the JS host's runtime (io.dcloud.uts), which no registry serves: the app context.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
  // The running application's context, as the host hands it to the plug-in.
  fun getAppContext(): Context? = ActivityThread.currentApplication()
}
