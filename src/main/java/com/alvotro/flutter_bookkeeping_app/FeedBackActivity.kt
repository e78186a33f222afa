/*
 * Hosts the Flutter feedback page at route /feedback in a native activity, backed by an engine
 * kept in FlutterEngineCache under a fixed id. onCreate starts and caches the engine only if none
 * is cached yet, then shows it through a FlutterFragment. The fragment is told not to destroy the
 * engine, so later visits reuse the running Dart code and its state.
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

class FeedBackActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved fragment is not restored, as its engine may be gone; one page is added below
        // on the cached engine.
        super.onCreate(null)
        setContentView(R.layout.activity_check_in)
        StatusBarUtil.setTranslucentStatus(this)
        val fragManager = supportFragmentManager
        val fragTransaction = fragManager.beginTransaction()
        val route = "/feedback"
        val engineId = "dudu_engine_id_feedback"
        // Create and cache the engine only on first use
        if (FlutterEngineCache.getInstance().get(engineId) == null) {
            val flutterEngine = FlutterEngine(this)
            // The initial route has to be set before the entrypoint executes, or the app starts on
            // its default route.
            flutterEngine.navigationChannel.setInitialRoute(route)
            flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            FlutterEngineCache.getInstance().put(engineId, flutterEngine)
            FlutterUtil.setMethodChannel(this, engineId, flutterEngine)
            GeneratedPluginRegistrant.registerWith(flutterEngine)
        }
        // The engine must be in the cache under engineId before the fragment attaches. Texture
        // mode draws Flutter into a TextureView.
        val flutterFragment = FlutterFragment.CachedEngineFragmentBuilder(FlutterFragment::class.java,engineId)
            .shouldAttachEngineToActivity(true)
            .renderMode(RenderMode.texture)
            .destroyEngineWithFragment(false)
            .build<FlutterFragment>()
        fragTransaction.add(R.id.fragmentContainer,flutterFragment,"task")
        fragTransaction.commit()

    }

    override fun onBackPressed() {
        // Without a super call, Back does not close this screen by itself. FlutterUtil.callBack
        // handles it.
        FlutterUtil.callBack()
    }

    companion object{
        fun start(context: Context) {
            val intent = Intent(context, FeedBackActivity::class.java)
            context.startActivity(intent)
        }
    }

}
