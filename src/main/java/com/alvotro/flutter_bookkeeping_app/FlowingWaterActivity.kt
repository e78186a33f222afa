/*
 * Displays the Flutter route /flowing_water in a native activity, using an engine stored in
 * FlutterEngineCache under a fixed id. The first onCreate creates the engine, points it at the
 * route, starts Dart and registers channels and plugins. Every launch then adds a FlutterFragment
 * bound to that cached engine, which the fragment leaves alive when it goes away.
 */
package com.alvotro.flutter_bookkeeping_app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.rallevel.jizhang.R
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant
import utils.FlutterUtil
import utils.StatusBarUtil

class FlowingWaterActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved fragment is not restored, as its engine may be gone; one page is added below
        // on the cached engine.
        super.onCreate(null)
        setContentView(R.layout.activity_check_in)
        StatusBarUtil.setTranslucentStatus(this)
        val fragManager = supportFragmentManager
        val fragTransaction = fragManager.beginTransaction()
        val route = "/flowing_water"
        val engineId = "dudu_engine_id_flowing_water"
        // Create and cache the engine only on first use
        if (FlutterEngineCache.getInstance().get(engineId) == null) {
            val flutterEngine = FlutterEngine(this)
            // This must come before executeDartEntrypoint, as the route is read only when Dart
            // starts.
            flutterEngine.navigationChannel.setInitialRoute(route)
            flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            FlutterEngineCache.getInstance().put(engineId, flutterEngine)
            FlutterUtil.setMethodChannel(this, engineId, flutterEngine)
            GeneratedPluginRegistrant.registerWith(flutterEngine)
        }
        // The fragment finds the engine by engineId at attach time, so the cache entry above must
        // exist. destroyEngineWithFragment(false) keeps the engine for the next visit.
        val flutterFragment = FlutterFragment.CachedEngineFragmentBuilder(FlutterFragment::class.java,engineId)
            .shouldAttachEngineToActivity(true)
            .renderMode(RenderMode.texture)
            .destroyEngineWithFragment(false)
            .build<FlutterFragment>()
        fragTransaction.add(R.id.fragmentContainer,flutterFragment,"task")
        fragTransaction.commit()

    }

    override fun onBackPressed() {
        // super is skipped, so the default finish on Back never happens here. FlutterUtil.callBack
        // decides.
        FlutterUtil.callBack()
    }

    companion object{
        fun start(context: Context) {
            val intent = Intent(context, FlowingWaterActivity::class.java)
            context.startActivity(intent)
        }
    }

}
