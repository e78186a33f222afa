/*
 * Opens whichever Flutter route the "router" intent extra names, falling back to launchPage, with
 * one cached engine per route name. The route and the engine id are both built from that name, so
 * different names get separate engines while repeated launches with the same name reuse one. The
 * fragment destroys its engine when it goes away.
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

class OpenAppActivity : FragmentActivity() {
    var number = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved fragment is not restored, as its engine may be gone; one page is added below
        // on the cached engine.
        super.onCreate(null)
        setContentView(R.layout.activity_check_in)
        StatusBarUtil.setTranslucentStatus(this)
        // A missing extra gives "launchPage". For example, "launchPage" yields route "/launchPage"
        // and engine id "dudu_engine_id_launchPage".
        var router = intent.getStringExtra("router")
        if (router == null) {
            router = "launchPage"
        }
        val fragManager = supportFragmentManager
        val fragTransaction = fragManager.beginTransaction()
        val route = "/$router"
        val engineId = "dudu_engine_id_$router"
        // Create and cache the engine only on first use
        if (FlutterEngineCache.getInstance().get(engineId) == null) {
            val flutterEngine = FlutterEngine(this)
            // The route has to be set before the entrypoint runs, since the engine reads it only
            // at Dart startup.
            flutterEngine.navigationChannel.setInitialRoute(route)
            flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            FlutterEngineCache.getInstance().put(engineId, flutterEngine)
            FlutterUtil.setMethodChannel(this, engineId, flutterEngine)
            GeneratedPluginRegistrant.registerWith(flutterEngine)
        }
        // The builder relies on the cache entry for engineId made above.
        // destroyEngineWithFragment(true) ends that engine together with the fragment.
        val flutterFragment = FlutterFragment.CachedEngineFragmentBuilder(
                FlutterFragment::class.java,
                engineId
        )
                .shouldAttachEngineToActivity(true)
                .renderMode(RenderMode.texture)
                .destroyEngineWithFragment(true)
                .build<FlutterFragment>()
        // The fragment tag is the router name, such as "launchPage".
        fragTransaction.add(R.id.fragmentContainer, flutterFragment, router)
        fragTransaction.commit()

    }

    override fun onBackPressed() {
        // Back does not call super, so closing is left to FlutterUtil.callBack.
        FlutterUtil.callBack()
    }

    companion object {
        fun start(context: Context) {
            // No "router" extra is added, so start always opens launchPage.
            val intent = Intent(context, OpenAppActivity::class.java)
            context.startActivity(intent)
        }
    }

}
