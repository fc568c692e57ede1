/*
 * Stand-in for React Native's headless JS tasks (see ../React.kt): with no JS engine to run a
 * task, each context tracks the tasks started, each with a new id, until they are finished.
 */
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap

@Suppress("UNUSED_PARAMETER")
class HeadlessJsTaskConfig(taskKey: String, data: WritableMap, timeout: Long, isAllowedInForeground: Boolean)

class HeadlessJsTaskContext private constructor() {
  private var lastId = 0
  private val running = HashSet<Int>()

  @Synchronized
  fun startTask(@Suppress("UNUSED_PARAMETER") config: HeadlessJsTaskConfig): Int { running.add(++lastId); return lastId }

  @Synchronized
  fun isTaskRunning(taskId: Int): Boolean = taskId in running

  @Synchronized
  fun finishTask(taskId: Int) { running.remove(taskId) }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic @Synchronized
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      instances.getOrPut(context) { HeadlessJsTaskContext() }
  }
}
