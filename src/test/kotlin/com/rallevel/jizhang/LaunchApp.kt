package com.rallevel.jizhang

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import utils.FlutterUtil

/**
 * The start (README), not a test: opens the app as the launcher does, from the manifest's launcher
 * intent, under Robolectric. Run alone with `mvn -B test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launcher.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launcher).setup().get()
        println("started: " + activity.javaClass.name)
        println("channels in FlutterUtil.flutterMethodChannels: " + FlutterUtil.flutterMethodChannels.keys)
    }
}
