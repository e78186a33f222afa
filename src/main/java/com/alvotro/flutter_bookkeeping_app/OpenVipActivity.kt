/*
 * Shows the Flutter route /openVip in a native activity, using an engine kept in
 * FlutterEngineCache under a fixed id. When no engine is cached, onCreate creates one, sets the
 * route, starts Dart, caches it and registers channels and plugins. A FlutterFragment then
 * attaches to that engine and destroys it when the fragment itself is destroyed.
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

class OpenVipActivity : FragmentActivity() {
    var number = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved fragment is not restored, as its engine may be gone; one page is added below
        // on the cached engine.
        super.onCreate(null)
        setContentView(R.layout.activity_check_in)
        StatusBarUtil.setTranslucentStatus(this)
        val fragManager = supportFragmentManager
        val fragTransaction = fragManager.beginTransaction()
        val route = "/openVip"
        val engineId = "dudu_engine_id_openVip"
        // Create and cache the engine only on first use
        if (FlutterEngineCache.getInstance().get(engineId) == null) {
            val flutterEngine = FlutterEngine(this)
            // Setting the route after Dart starts would have no effect, so it comes first.
            flutterEngine.navigationChannel.setInitialRoute(route)
            flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            FlutterEngineCache.getInstance().put(engineId, flutterEngine)
            FlutterUtil.setMethodChannel(this, engineId, flutterEngine)
            GeneratedPluginRegistrant.registerWith(flutterEngine)
        }
        // The engine must already be cached under engineId when this fragment attaches. With
        // destroyEngineWithFragment(true), the engine does not outlive the fragment.
        val flutterFragment = FlutterFragment.CachedEngineFragmentBuilder(
            FlutterFragment::class.java,
            engineId
        )
            .shouldAttachEngineToActivity(true)
            .renderMode(RenderMode.texture)
            .destroyEngineWithFragment(true)
            .build<FlutterFragment>()
        // The fragment is tagged "openVip" and placed in R.id.fragmentContainer from the layout
        // set above.
        fragTransaction.add(R.id.fragmentContainer, flutterFragment, "openVip")
        fragTransaction.commit()

    }

    override fun onBackPressed() {
        // No super call means Back does not finish the activity. FlutterUtil.callBack handles it.
        FlutterUtil.callBack()
    }

    companion object {
        fun start(context: Context) {
            // The intent carries no extras.
            val intent = Intent(context, OpenVipActivity::class.java)
            context.startActivity(intent)
        }
    }

}
