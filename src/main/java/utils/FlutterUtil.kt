/*
 * Bridges the native Android host and Flutter. Each named fragment gets a cached Flutter engine,
 * and each engine gets an "interactive" MethodChannel that answers Dart calls: it looks up the
 * install channel, imports a shared CSV file, and stores VIP, widget color and widget data values
 * in KV before refreshing home-screen widget providers. Native-to-Dart calls are broadcast to
 * every live channel. The shared flutterMethodChannels map is filled by setMethodChannel and
 * emptied by the engine-destroy listener, so broadcasts do nothing until createFlutterFragment has
 * built at least one engine. An imported file goes from its URI to a path, taken either from the
 * MediaStore DATA column or from a copy in the cache dir, and is then read as text with a guessed
 * charset.
 */
package utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import com.bytedance.hume.readapk.HumeSDK
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderFive
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderFour
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderOne
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderThree
import com.alvotro.flutter_bookkeeping_app.MyWidgetBalanceOfPaymentsProviderTwo
import com.alvotro.flutter_bookkeeping_app.MyWidgetBudgetOne
import com.alvotro.flutter_bookkeeping_app.MyWidgetBudgetThree
import com.alvotro.flutter_bookkeeping_app.MyWidgetBudgetTwo
import com.alvotro.flutter_bookkeeping_app.MyWidgetPropertyOne
import com.alvotro.flutter_bookkeeping_app.MyWidgetPropertyTwo
import com.alvotro.flutter_bookkeeping_app.MyWidgetProvider
import com.alvotro.flutter_bookkeeping_app.MyWidgetProviderThree
import com.alvotro.flutter_bookkeeping_app.MyWidgetProviderTwo
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Scanner

/**
 * Singleton holder, so the channel map and engine ids are shared by every caller in the process.
 */
object FlutterUtil {

    /**
     * Prefix for engine cache keys; createFlutterFragment appends the fragment name to it.
     */
    const val ENGINE_ID = "dudu_engine_id"

    /**
     * Live channels keyed by engine id. setMethodChannel adds entries and onEngineWillDestroy
     * removes them, so it holds at most one channel per cached engine.
     */
    var  flutterMethodChannels: MutableMap<String, MethodChannel> = mutableMapOf()

    /**
     *
     * @param activity Activity
     * @param name String
     * @param initRoute String
     * @return FlutterFragment
     */
    inline fun <reified T : FlutterFragment> createFlutterFragment(
        activity: Activity,
        name : String,
        initRoute: String = "/",
        destroyEngineWithFragment :Boolean= false
    ): T {
        // For example, name "home" gives "dudu_engine_id_home", so every fragment created with the
        // same name shares one engine.
        val engineId = "${ENGINE_ID}_$name"
        var fragmentEngine = FlutterEngineCache
            .getInstance()
            .get(engineId)

        // An engine is built only on the first request for this id. Later calls reuse the cached
        // engine and ignore the initRoute given to them.
        if (fragmentEngine == null) {
            fragmentEngine = FlutterEngine(activity)
            // The route is set before the Dart entrypoint starts, because Flutter reads the
            // initial route when the app boots.
            fragmentEngine.navigationChannel.setInitialRoute(initRoute)
            fragmentEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())

            // The engine must be in the cache before the builder runs, because
            // CachedEngineFragmentBuilder finds the engine by this same id.
            FlutterEngineCache
                .getInstance()
                .put(engineId,fragmentEngine)
            // The channel is keyed by the cache id, so the destroy listener removes exactly this
            // engine's entry.
            setMethodChannel(activity,engineId,fragmentEngine)
            GeneratedPluginRegistrant.registerWith(fragmentEngine)
        }
        // Because T is reified, its class can be passed to the builder, and the fragment comes
        // back as the caller's subclass. The engine is attached to the activity and renders
        // through a texture.
        return (FlutterFragment.CachedEngineFragmentBuilder(T::class.java, engineId)
            .shouldAttachEngineToActivity(true)
            .renderMode(RenderMode.texture)
            .destroyEngineWithFragment(destroyEngineWithFragment)
            .build<T>())
    }

    //返回键
    fun callBack() {
        // Sent to every registered engine with no arguments and no reply handler.
        callFlutterMethod("back")
    }

    fun addAssembly() {
        callFlutterMethod("addAssembly")
    }

    //向Flutter获取小组件的颜色
    fun getAppWidgetColor(str: String, callback: MethodChannel.Result){
        // The callback receives the reply asynchronously; if several engines are registered, each
        // one invokes the same callback.
        callFlutterMethod("appwidgetColor",str,callback)
    }

    //跳转到记账页面
    fun pushTap() {
        callFlutterMethod("jumpBookkeeping")
    }

    /**
     * Broadcasts to every channel in the map; with an empty map the call is silently dropped.
     */
    private fun callFlutterMethod(method :String,arguments:Any? = null,result :MethodChannel.Result? = null){
        flutterMethodChannels.values.forEach {
            it.invokeMethod(method,arguments,result)
        }
    }

    fun setMethodChannel(activity: Activity, id :String,flutterEngine: FlutterEngine){
        // Removing the channel when its engine is destroyed keeps later broadcasts away from a
        // dead engine.
        flutterEngine.addEngineLifecycleListener(object : FlutterEngine.EngineLifecycleListener{
            override fun onPreEngineRestart() {

            }

            override fun onEngineWillDestroy() {
                flutterMethodChannels.remove(id)
            }
        })
        // The channel name must match the one used on the Dart side.
        val methodChannel = MethodChannel(flutterEngine.dartExecutor, "interactive")
        flutterMethodChannels[id] = methodChannel
        // Dispatches on the Dart method name, and only the names listed below are handled.
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "androidChannel" -> {
                    // Starts as "". If the SDK gives nothing, the app's meta-data is tried next,
                    // and a NameNotFoundException leaves whatever value was reached.
                    var channel: String? = ""
                    try {
                        channel = HumeSDK.getChannel(activity)
                        if (channel.isNullOrEmpty()) {
                            val info = activity.packageManager.getApplicationInfo(
                                activity.packageName,
                                PackageManager.GET_META_DATA
                            )
                            // When the key is absent, getString yields null, and appending ""
                            // turns it into the text "null".
                            channel = info.metaData.getString("hume_channel_id") + ""
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                    result.success(channel)
                }
                "androidWechatWay" -> {
                    // The argument is a URI string. The reply is a two-element list of the file
                    // name and the file text, e.g. "/x/bill.csv" gives ["bill", contents].
                    var args = call.arguments as String
                    var fileFromUri = getFileFromUri(activity, Uri.parse(args))
                    var wechatWayList = ArrayList<String>()
                    // If getFileName returns null, toString sends the text "null".
                    wechatWayList.add(getFileName(fileFromUri!!).toString())
                    wechatWayList.add(readCsv(fileFromUri))
                    result.success(wechatWayList)
                }
                "isVip" -> {
                    var args = call.arguments as Boolean
                    // Only stored; no reply is sent through result.
                    KV.put(activity, "isVip", args)
                }
                "setAppWidgetColor" -> {
                    // Expected layout is [key, color, color], so at least three elements are
                    // needed. For example, ["10","a","b"] stores ["a","b"] under
                    // "setAppWidgetColor10", then refreshes the provider mapped to "10".
                    var args = call.arguments as List<String>

                    var mutableList: MutableList<String> = mutableListOf()
                    mutableList.add(args[1])
                    mutableList.add(args[2])
                    KV.put(activity, "setAppWidgetColor${args[0]}", mutableList)
                    println("过来的颜色数据为：" + mutableList)
                    // Only the listed keys trigger a refresh; any other key is stored but redraws
                    // no widget.
                    when (args[0]) {
                        "00" -> {
                            MyWidgetProvider.updateAllAppWidget(activity)
                        }
                        "01" -> {
                            MyWidgetProviderTwo.updateAllAppWidget(activity)
                        }
                        "02" -> {
                            MyWidgetProviderThree.updateAllAppWidget(activity)
                        }
                        "10" -> {
                            MyWidgetBalanceOfPaymentsProviderOne.updateAllAppWidget(activity)
                        }
                        "11" -> {
                            MyWidgetBalanceOfPaymentsProviderTwo.updateAllAppWidget(activity)
                        }
                        "12" -> {
                            MyWidgetBalanceOfPaymentsProviderThree.updateAllAppWidget(activity)
                        }
                        "13" -> {
                            MyWidgetBalanceOfPaymentsProviderFour.updateAllAppWidget(activity)
                        }
                        "14" -> {
                            MyWidgetBalanceOfPaymentsProviderFive.updateAllAppWidget(activity)
                        }
                        "20" -> {
                            MyWidgetBudgetOne.updateAllAppWidget(activity)
                        }
                        "21" -> {
                            MyWidgetBudgetTwo.updateAllAppWidget(activity)
                        }
                        "22" -> {
                            MyWidgetBudgetThree.updateAllAppWidget(activity)
                        }
                        "30" -> {
                            MyWidgetPropertyOne.updateAllAppWidget(activity)
                        }
                        "31" -> {
                            MyWidgetPropertyTwo.updateAllAppWidget(activity)
                        }
                    }
                }
                "setAppWidgetData" -> {
                    // Layout is [key, values...]. For example, ["20","x","y"] stores ["x","y"]
                    // under "setAppWidgetData20".
                    var args = call.arguments as List<String>
                    var mutableList: MutableList<String> = mutableListOf()
                    // Copies every element except the key at index 0.
                    args.forEachIndexed { index, s ->
                        if (index != 0) {
                            mutableList.add(s)
                        }
                    }
                    println("小组件传递的数据为："+args)
                    KV.put(activity, "setAppWidgetData${args[0]}", mutableList)
                    // Same key-to-provider dispatch as the color case, over the keys listed here.
                    when (args[0]) {
                        "00" -> {
                            MyWidgetProvider.updateAllAppWidget(activity)
                        }
                        "02" -> {
                            MyWidgetProviderThree.updateAllAppWidget(activity)
                        }
                        "10" -> {
                            MyWidgetBalanceOfPaymentsProviderOne.updateAllAppWidget(activity)
                        }
                        "11" -> {
                            MyWidgetBalanceOfPaymentsProviderTwo.updateAllAppWidget(activity)
                        }
                        "12" -> {
                            MyWidgetBalanceOfPaymentsProviderThree.updateAllAppWidget(activity)
                        }
                        "13" -> {
                            MyWidgetBalanceOfPaymentsProviderFour.updateAllAppWidget(activity)
                        }
                        "14" -> {
                            MyWidgetBalanceOfPaymentsProviderFive.updateAllAppWidget(activity)
                        }
                        "20" -> {
                            MyWidgetBudgetOne.updateAllAppWidget(activity)
                        }
                        "21" -> {
                            MyWidgetBudgetTwo.updateAllAppWidget(activity)
                        }
                        "22" -> {
                            MyWidgetBudgetThree.updateAllAppWidget(activity)
                        }
                        "30" -> {
                            MyWidgetPropertyOne.updateAllAppWidget(activity)
                        }
                        "31" -> {
                            MyWidgetPropertyTwo.updateAllAppWidget(activity)
                        }
                    }
                }
                "updateAppWidget" -> {
                    // Refreshes only MyWidgetProvider's widgets.
                    MyWidgetProvider.updateAllAppWidget(activity)
                }
                "isAddAssembly" -> {
                    // Reads the flag stored under "isAddAssembly" plus the argument, defaulting to
                    // false. A null argument gives the key "isAddAssemblynull".
                    result.success(KV.getBoolean(activity, "isAddAssembly${call.arguments}", false))
                }
            }
        }
    }


    /**
     * Null in gives null out. Content URIs are resolved through the resolver and need a non-null
     * context, while other schemes use the URI path directly.
     */
    fun getFileFromUri(context: Context?, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        when (uri.scheme) {
            "content" -> return getFilePathFromContentUri(
                context!!,
                uri
            )
            "file" -> return File(uri.path).absolutePath
        }
        // Schemes other than "content" and "file" are treated like a file path.
        return File(uri.path).absolutePath
    }

    fun getFilePathFromContentUri(
        context: Context,
        uri: Uri?
    ): String? {
        if (uri == null) {
            return null
        }

        // DATA gives a direct path when the provider exposes one. DISPLAY_NAME is the fallback
        // name for a cache copy.
        val projection =
            arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor =
            context.contentResolver.query(uri, projection, null, null, null)

        // A null cursor gives null, and an empty cursor gives null after closing.
        return if (cursor != null) {
            var filePath: String? = null
            if (cursor
                    .moveToFirst()
            ) {
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                // getColumnIndex returns -1 when the provider has no DATA column; the content is
                // then copied into the cache under its display name.
                filePath = if (index > -1) {
                    cursor
                        .getString(index)
                } else {
                    val fileName = cursor.getString(
                        cursor
                            .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    )
                    getPathFromInputStreamUri(
                        context,
                        uri,
                        fileName
                    )
                }
            }
            // Closed only after the column values have been read.
            cursor.close()
            filePath
        } else {
            null
        }

    }

    /**
     * Any failure while opening or copying is printed and yields null. The stream is closed in
     * finally on every path.
     */
    private fun getPathFromInputStreamUri(
        context: Context,
        uri: Uri,
        fileName: String
    ): String? {
        var inputStream: InputStream? = null
        var filePath: String? = null

        // A URI without an authority yields null without opening a stream.
        if (uri.authority != null) {
            try {
                inputStream =
                    context.contentResolver.openInputStream(uri)
                val file =
                    createTemporalFileFrom(
                        context,
                        inputStream,
                        fileName
                    )
                // createTemporalFileFrom returns null for a null stream; the !! then throws, and
                // the catch turns that into a null result.
                filePath = file!!.path
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                } catch (ignored: Exception) {
                }
            }
        }


        return filePath
    }

    /**
     * Copies the stream into cacheDir and leaves closing the input stream to the caller.
     */
    @Throws(IOException::class)
    private fun createTemporalFileFrom(
        context: Context,
        inputStream: InputStream?, fileName: String
    ): File? {
        if (inputStream != null) {
            var read: Int
            // The 8 KB buffer is reused for each read.
            val buffers = ByteArray(8192)
            val baseDir = context.cacheDir.canonicalFile
            // Taking only the last path segment strips directories; for example, "../../x.csv"
            // becomes "x.csv" inside the cache dir.
            var targetFile = File(baseDir, File(fileName).name)
            // Rejects names that still resolve outside the cache dir. For example, ".." gives
            // cacheDir's parent as the canonical parent, so the method throws.
            if (targetFile.canonicalFile.parentFile != baseDir) {
                throw IOException("Invalid file name: $fileName")
            }
            // Removes any earlier copy with the same name, so the new copy replaces it.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            val outputStream = FileOutputStream(targetFile)
            try {
                // read may be less than the buffer size, so only that many bytes are written; -1
                // ends the copy.
                while ((inputStream.read(buffers).also { read = it }) != -1) {
                    outputStream.write(buffers, 0, read)
                }
                outputStream.flush()
            } finally {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return targetFile
        }

        return null
    }

    //取路径中最后一个"/"与最后一个"."之间的文件名
    fun getFileName(pathandname: String): String? {
        // For example, "/a/b/bill.csv" gives "bill". A path whose last "." comes before its last
        // "/" gives null, as a path with no "." does.
        var start = pathandname.lastIndexOf("/")
        var end = pathandname.lastIndexOf(".")
        if (start != -1 && end > start) {
            return pathandname.substring(start + 1, end)
        } else {
            return null
        }
    }

    /**
     * Appends "\n" after every line, including the last, so line endings come out as "\n". On any
     * failure it returns the text gathered so far, possibly "".
     */
    fun readCsv(path: String): String{
        var inputStream: InputStream? = null
        val file = File(path)
        val sb = StringBuilder()

        try {
            inputStream = FileInputStream(file)
            try {
                // getCharset opens the file a second time to pick the decoder.
                val scanner = Scanner(inputStream, getCharset(File(path)))
                while (scanner.hasNextLine()) {
                    sb.append(scanner.nextLine()).append("\n")
                }
            } catch (ex: Exception) {
                // Scanner failures are swallowed and the partial text is kept.
                println("解析失败")
            } finally {
                inputStream.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return sb.toString()
    }

    /**
     * Starts from GBK. A byte-order mark picks a Unicode charset; otherwise a scan looks for a
     * three-byte UTF-8 sequence.
     */
    fun getCharset(file: File): String {
        var charset = "GBK"
        val first3Bytes = ByteArray(3)
        var bis: BufferedInputStream? = null
        try {
            bis = BufferedInputStream(FileInputStream(file))
            var checked = false
            // Marks the start so reset returns to byte 0 for the scan pass.
            bis.mark(0)
            var read = bis.read(first3Bytes, 0, 3)
            // An empty file keeps GBK.
            if (read == -1)
                return charset


            // Matches byte-order marks: FF FE, FE FF, or EF BB BF.
            if (first3Bytes[0] == 0xFF.toByte() && first3Bytes[1] == 0xFE.toByte()) {
                charset = "UTF-16LE"
                checked = true
            } else if (first3Bytes[0] == 0xFE.toByte() && first3Bytes[1] == 0xFF.toByte()) {
                charset = "UTF-16BE"
                checked = true
            } else if (first3Bytes[0] == 0xEF.toByte() && first3Bytes[1] == 0xBB.toByte() && first3Bytes[2] == 0xBF.toByte()) {
                charset = "UTF-8"
                checked = true
            }
            bis.reset()
            // ASCII bytes are skipped, and a valid two-byte sequence continues the scan. A
            // three-byte lead followed by two continuation bytes selects UTF-8, and any other
            // pattern stops the scan with GBK. For example, E4 B8 AD gives UTF-8, while C4 E3
            // stops at E3 and gives GBK.
            if (!checked) {
                var loc = 0

                while (bis.read().also { read = it } != -1) {
                    loc++
                    if (read >= 0xF0)
                        break
                    if (0x80 <= read && read <= 0xBF)
                        break
                    if (0xC0 <= read && read <= 0xDF) {
                        read = bis.read()
                        if (0x80 <= read && read <= 0xBF)
                            continue
                        else
                            break
                    } else if (0xE0 <= read && read <= 0xEF) {
                        read = bis.read()
                        if (0x80 <= read && read <= 0xBF) {
                            read = bis.read()
                            if (0x80 <= read && read <= 0xBF) {
                                charset = "UTF-8"
                                break
                            } else
                                break
                        } else
                            break
                    }
                }
                // Logs how many bytes were examined and the last byte read; at end of file read is
                // -1, which prints as "ffffffff".
                println(loc.toString() + " " + Integer.toHexString(read))
            }

        } catch (e: Exception) {
            // Any I/O error keeps the charset reached so far.
            e.printStackTrace()
        } finally {
            // The stream is closed whether detection succeeded or failed.
            bis?.close()
        }

        return charset
    }



}
