package com.beltara.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The start: the README's start command runs this and it prints the modules the host holds. */
class StartTest : AppTest() {
  @Test
  fun hostHoldsTheFourModulesAndTheActivity() {
    val names = rc.nativeModules.map { it.getName() }
    println("modules: " + names.joinToString(", "))
    assertEquals(listOf("Ffmpeg", "NodeShim", "TikTok", "Shopee"), names)
    assertSame(activity, rc.currentActivity)
  }
}
