/*
 * Builds a StatusBarNotification the way Android hands a posted notice to a listener, so tests and
 * the example can feed the payment listener service.
 */
package example

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification

/**
 * Pre-incremented on each call, so ids start at 1 and differ for every notice built in this
 * process.
 */
private var nextId = 0

/** A notification of [packageName] as Android hands it to a listener. */
fun notice(packageName: String, title: String?, text: String?, postTime: Long = System.currentTimeMillis(), flags: Int = 0) =
  StatusBarNotification(packageName, packageName, ++nextId, null, 0, 0, Notification().apply {
    extras.putCharSequence(Notification.EXTRA_TITLE, title)
    extras.putCharSequence(Notification.EXTRA_TEXT, text)
    this.flags = flags
  }, Process.myUserHandle(), null, postTime)
