/*
 * Hosts the Flutter UI and connects it to the native home-screen widgets and to file import.
 * configureFlutterEngine registers the "interactive" method channel. Its handler stores widget
 * data, colours and flags through KV and then asks the matching widget provider classes to redraw.
 * It also answers channel-id and file-read queries. SEND or VIEW intents are handled after a timer
 * delay: the URI is resolved to a local path, copied into the cache dir when the provider gives no
 * path, decoded with a guessed charset, and the file name and text are pushed to Dart on the
 * "interactiveTwo" event channel, which only works once onListen has stored the sink.
 */
package com.rallevel.jizhang

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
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
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Scanner
import utils.FlutterUtil
import utils.KV

class MainActivity : FlutterFragmentActivity(), EventChannel.StreamHandler {

    private var binding: ActivityPluginBinding? = null
    /**
     * Set by onListen and cleared by onCancel. While it is null, handleIntent drops its result
     * without error, so pushes only reach Dart while a listener is subscribed.
     */
    private var eventSinkText: EventChannel.EventSink? = null
    /**
     * Raw URI or shared text of the last intent that handleIntent processed, kept whether or not
     * the file could be read.
     */
    private var latestText: String? = null
    /**
     * Only written when handleIntent runs with initial = true. Both callers in this class pass
     * false, so it keeps its null start value.
     */
    private var initialText: String? = null

    /**
     * Plain holder of five string properties with no behaviour of its own.
     */
    class TestDataBean(
        var id: String,
        var name: String,
        var age: String,
        var one: String,
        var two: String
    )

    override fun onDestroy() {
        super.onDestroy()
        println("被销毁")
    }

    /**
     * Runs once the engine exists. The method channel handler and the event channel are both
     * registered here, and the launch intent is processed only after a delay.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Waits 4 s before handling the launch intent. By then Dart has had time to call onListen
        // on "interactiveTwo". If it has not, eventSinkText is still null and the parsed file is
        // silently dropped. The ticks are ignored, so only onFinish matters.
        object : CountDownTimer(4000, 1000) {
        override fun onFinish() {
                handleIntent(intent, initial = false)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "interactive")
        channel.setMethodCallHandler { call, result ->
                val context: Context = this@MainActivity
                when (call.method) {
                "updateAppWidget" -> {
                    MyWidgetProvider.updateAllAppWidget(context)
                }
                "setAppWidgetData" -> {
                    // The list's first element is a widget code and the rest is the payload. For
                    // example ["10","a","b"] stores ["a","b"] under the key "setAppWidgetData10"
                    // and then refreshes MyWidgetBalanceOfPaymentsProviderOne.
                    val appWidgetData = call.arguments as List<String>
                    val appWidgetDataArray = ArrayList<String>()
                    var index =0
                    // Copies every element except index 0, so the stored list is the payload
                    // without its code. A one-element list stores an empty list.
                    for (item in appWidgetData) {
                        if (index != 0) {
                            appWidgetDataArray.add(item)
                        }
                        index++
                    }
                    println("小组件传递的数据为：$appWidgetData")
                    KV.put(context,  "setAppWidgetData" + appWidgetData[0], appWidgetDataArray)
                    // Codes not listed below still get their data stored, but no provider is asked
                    // to redraw.
                    when(appWidgetData[0]){
                        "00" -> {
                            MyWidgetProvider.updateAllAppWidget(context)
                        }
                        "02" -> {
                            MyWidgetProviderThree.updateAllAppWidget(context)
                        }
                        "10" -> {
                            MyWidgetBalanceOfPaymentsProviderOne.updateAllAppWidget(context)
                        }
                        "11" -> {
                            MyWidgetBalanceOfPaymentsProviderTwo.updateAllAppWidget(context)
                        }
                        "12" -> {
                            MyWidgetBalanceOfPaymentsProviderThree.updateAllAppWidget(context)
                        }
                        "13" -> {
                            MyWidgetBalanceOfPaymentsProviderFour.updateAllAppWidget(context)
                        }
                        "14" -> {
                            MyWidgetBalanceOfPaymentsProviderFive.updateAllAppWidget(context)
                        }

                        "20" -> {
                            MyWidgetBudgetOne.updateAllAppWidget(context)
                        }
                        "21" -> {
                            MyWidgetBudgetTwo.updateAllAppWidget(context)
                        }
                        "22" -> {
                            MyWidgetBudgetThree.updateAllAppWidget(context)
                        }

                        "30" -> {
                            MyWidgetPropertyOne.updateAllAppWidget(context)
                        }
                        "31" -> {
                            MyWidgetPropertyTwo.updateAllAppWidget(context)
                        }
                    }
                }
                "setAppWidgetColor" -> {
                    // Expects at least three elements: the code, then two colour values. Those two
                    // values are stored in order under "setAppWidgetColor" plus the code, e.g.
                    // ["01","#fff","#000"] goes to key "setAppWidgetColor01".
                    val colorVar = call.arguments as List<String>
                    val colorVarArray = ArrayList<String>()
                    colorVarArray.add(colorVar[1])
                    colorVarArray.add(colorVar[2])
                    KV.put(context,  "setAppWidgetColor" + colorVar[0], colorVarArray)
                    println("过来的颜色数据为：$colorVarArray")
                    // Same code-to-provider mapping as setAppWidgetData, but here "01" also
                    // refreshes MyWidgetProviderTwo.
                    when(colorVar[0]){
                        "00" -> {
                            MyWidgetProvider.updateAllAppWidget(context)
                        }
                        "01" -> {
                            MyWidgetProviderTwo.updateAllAppWidget(context)
                        }
                        "02" -> {
                            MyWidgetProviderThree.updateAllAppWidget(context)
                        }
                        "10" -> {
                            MyWidgetBalanceOfPaymentsProviderOne.updateAllAppWidget(context)
                        }
                        "11" -> {
                            MyWidgetBalanceOfPaymentsProviderTwo.updateAllAppWidget(context)
                        }
                        "12" -> {
                            MyWidgetBalanceOfPaymentsProviderThree.updateAllAppWidget(context)
                        }
                        "13" -> {
                            MyWidgetBalanceOfPaymentsProviderFour.updateAllAppWidget(context)
                        }
                        "14" -> {
                            MyWidgetBalanceOfPaymentsProviderFive.updateAllAppWidget(context)
                        }

                        "20" -> {
                            MyWidgetBudgetOne.updateAllAppWidget(context)
                        }
                        "21" -> {
                            MyWidgetBudgetTwo.updateAllAppWidget(context)
                        }
                        "22" -> {
                            MyWidgetBudgetThree.updateAllAppWidget(context)
                        }

                        "30" -> {
                            MyWidgetPropertyOne.updateAllAppWidget(context)
                        }
                        "31" -> {
                            MyWidgetPropertyTwo.updateAllAppWidget(context)
                        }
                    }
                }
                "isVip" -> {
                    val isVip = call.arguments as Boolean
                    // The flag is saved first so that each provider reads the new value when it
                    // redraws. Only the five providers below are refreshed.
                    KV.put(context,  "isVip", isVip)
                    MyWidgetProvider.updateAllAppWidget(context)
                    MyWidgetProviderThree.updateAllAppWidget(context)
                    MyWidgetBalanceOfPaymentsProviderFour.updateAllAppWidget(context)
                    MyWidgetBudgetThree.updateAllAppWidget(context)
                    MyWidgetPropertyOne.updateAllAppWidget(context)
                }
                "selectIncome" -> {
                    val isIncome = call.arguments as Boolean
                    // Stored under a fixed key. Only MyWidgetProvider is redrawn afterwards.
                    KV.put(context,  "selectIncome", isIncome)
                    MyWidgetProvider.updateAllAppWidget(context)
                }
                "isAddAssembly" -> {
                    // The key is "isAddAssembly" followed by the argument's string form. It
                    // answers false when nothing was stored.
                    result.success(KV.getBoolean(context, "isAddAssembly" + call.arguments, false))
                }
                "androidLocalNotice" -> {
                    System.out.println("进入通知")
                }
                "androidChannel" -> {
                    // Starts as an empty string, so Dart receives "" if getApplicationInfo throws
                    // before any value is set.
                    var channelId: String? = ""
                    try {
                        channelId = HumeSDK.getChannel(context)
                        // The manifest meta-data is read only when the SDK gives null or an empty
                        // string.
                        if (channelId == null || channelId == "") {
                            val applicationInfo = context.packageManager
                                .getApplicationInfo(
                                    context.packageName,
                                    PackageManager.GET_META_DATA
                                )
                            // If the key is absent, getString yields null and toString turns it
                            // into the text "null" rather than a null reply.
                            channelId = applicationInfo.metaData.getString("hume_channel_id").toString()
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
            result.success(channelId)
                    return@setMethodCallHandler
                }
                "androidWechatWay" -> {
                    // The argument is a URI string. The reply is a two-element list: the file's
                    // base name (or the text "null" when getFileName finds none), then its full
                    // text.
                    val wechatWay = call.arguments as String
                    val wechatWayFile = getFileFromUri(context, Uri.parse(wechatWay))!!
                    val wechatWayList = ArrayList<String>()
                    wechatWayList.add(getFileName(wechatWayFile).toString())
                    wechatWayList.add(readCsv(wechatWayFile))
                    result.success(wechatWayList)
                    return@setMethodCallHandler
                }
                else -> {}
                }
            }

        // 登记首页引擎的方法通道
        FlutterUtil.flutterMethodChannels.put("dudu_engine_id_home", channel)
        // The event channel is wired after the method channel, so its stream handler is this
        // activity from here on.
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        setupCallbackChannels(messenger)
    }

    fun addLocalNotication(name: String, content: String, time: Int) {
        startWork()
    }

    /**
     * 距离下一个 hour:minute 时刻的毫秒数
     */
    private fun getSecondsNext(hour: Int, minute: Int): Long? {
        // Example: at 09:00 with hour 8 and minute 30, today's 08:30 is already past, so a day is
        // added and the result is 84,600,000 ms (23.5 h). At 07:00 it is 5,400,000 ms.
        val currentTimeMillis = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        var timeInMillis = calendar.timeInMillis
        // An equal time does not roll over, so calling exactly at the target minute returns 0.
        if (currentTimeMillis > timeInMillis) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            timeInMillis = calendar.timeInMillis
        }
        return timeInMillis - currentTimeMillis
    }

    /**
     * 创建通知渠道
     */
    private fun createChannel(manager: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Oreo, notification channels are not supported.
            return
        }
        // 创建通知渠道
        val channelName = "渠道名-简单通知"
        val importance = NotificationManager.IMPORTANCE_HIGH

        // Every call uses the same fixed id, so repeated calls refer to one channel instead of
        // adding new ones.
        val channel = NotificationChannel("渠道Id", channelName, importance)

        manager.createNotificationChannel(channel)
    }

    private fun setupCallbackChannels(messenger: BinaryMessenger) {
        EventChannel(messenger, "interactiveTwo")
            .setStreamHandler(this)

    }

    /**
     * Dart subscribing to "interactiveTwo" hands over the sink that handleIntent writes to.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSinkText = events
    }

    override fun onCancel(arguments: Any?) {
        eventSinkText = null
    }

    override fun onNewIntent(intent: Intent) {
        // Handles the new intent after 1 s on the main thread. The intent is passed directly, so
        // the activity's stored intent is not used here.
        object : CountDownTimer(1000, 1000) {


            override fun onFinish() {
                handleIntent(intent, initial = false)
            }

            override fun onTick(millisUntilFinished: Long) {}
        }.start()

        super.onNewIntent(intent)
    }

    /**
     * The file is resolved, named and read on the calling thread. The result is sent as [base
     * name, text], the same shape as the androidWechatWay reply.
     */
    private fun handleIntent(intent: Intent, initial: Boolean) {
        if (intent.type == null || intent.type!!.startsWith("text")) {
            if (intent.action == Intent.ACTION_SEND) {
                // Plain shared text is preferred. Only when EXTRA_TEXT is missing is the
                // EXTRA_STREAM URI used, converted to its string form.
                val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.toString()
                if (initial) {
                    initialText = text
                }
                latestText = text
                val wechatWay = getFileFromUri(this, Uri.parse(text!!))!!
                val wechatWayList = ArrayList<String>()
                wechatWayList.add(getFileName(wechatWay).toString())
                wechatWayList.add(readCsv(wechatWay))
                eventSinkText?.success(wechatWayList)
                return
            }


        }
        // For VIEW, the URI comes from the intent data.
        if (intent.action == Intent.ACTION_VIEW) {
            val text = intent.dataString
            if (initial) {
                initialText = text
            }
            latestText = text
            val wechatWay = getFileFromUri(this, Uri.parse(text!!))!!
            val wechatWayList = ArrayList<String>()
            wechatWayList.add(getFileName(wechatWay).toString())
            wechatWayList.add(readCsv(wechatWay))
            eventSinkText?.success(wechatWayList)
        }

    }

    /**
     * Takes the text between the last "/" and the last ".". For example "/storage/bills/may.csv"
     * gives "may". "/a.b/file" gives null because the last dot comes before the last slash, and a
     * name with no dot also gives null.
     */
    fun getFileName(pathandname: String): String? {
        val start = pathandname.lastIndexOf("/")
        val end = pathandname.lastIndexOf(".")
        return if (start != -1 && end > start) {
            pathandname.substring(start + 1, end)
        } else {
            null
        }
    }

    /**
     * get uri to real file path from media's database
     */
    fun getFileFromUri(context: Context?, uri: Uri?): String? {
        // file URIs and unknown schemes use the URI path directly. Only content URIs go through a
        // query, which may copy the data into the cache dir.
        if (uri == null) return null
        var realPath: String? = null
        when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> realPath = File(uri.path).absolutePath
            ContentResolver.SCHEME_CONTENT -> realPath = getFilePathFromContentUri(context!!, uri)
            else -> realPath = File(uri.path).absolutePath
        }
        return realPath
    }

    private fun getFilePathFromContentUri(context: Context, uri: Uri?): String? {
        var filePath: String? = null
        if (uri == null) return null
        // Asks for both the DATA path column and the display name. The name is needed when the
        // provider has no DATA column.
        val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor: Cursor? = context.getContentResolver().query(uri, filePathColumn, null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val columnIndex: Int = cursor.getColumnIndex(filePathColumn[0])
                // A missing DATA column gives -1. In that case the stream is copied and the copy's
                // path is returned. An empty cursor leaves filePath null.
                if (columnIndex > -1) {
                    filePath = cursor.getString(columnIndex)
                } else {
                    val displayName: String = cursor.getString(cursor.getColumnIndex(filePathColumn[1]))
                    filePath = getPathFromInputStreamUri(context, uri, displayName)
                }
            }
            cursor.close()
        }
        return filePath
    }

    /**
     * 用流拷贝文件一份到自己APP私有目录下
     *
     * @param context
     * @param uri
     * @param fileName
     * @return
     */
    private fun getPathFromInputStreamUri(context: Context, uri: Uri, fileName: String): String? {
        var inputStream: InputStream? = null
        var filePath: String? = null

        // URIs without an authority are not opened and give null. Any failure while opening or
        // copying is printed and also gives null.
        if (uri.authority != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri) // 获取uri流
                val file: File? = createTemporalFileFrom(context, inputStream, fileName)
                filePath = file!!.path
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                }
            }
        }
        return filePath
    }

    @Throws(IOException::class)
    private fun createTemporalFileFrom(context: Context, inputStream: InputStream?, fileName: String): File? {
        var targetFile: File? = null

        if (inputStream != null) {
            var read: Int
            val buffer = ByteArray(8 * 1024)

            // File(fileName).name keeps only the last path segment of the display name. The target
            // is then placed directly in the cache dir.
            targetFile = File(context.cacheDir, File(fileName).name)
            // Rejects any name whose canonical path resolves outside the cache dir. The
            // IOException reaches getPathFromInputStreamUri, which catches it and returns null.
            if (!targetFile.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)) {
                throw IOException("Invalid file name: $fileName")
            }
            // An earlier copy with the same name is removed first, so the new copy replaces it
            // rather than mixing with it.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            val outputStream: OutputStream = FileOutputStream(targetFile)
            try {
                // Copies in 8 KiB chunks until read returns -1. Only the bytes actually read are
                // written each time.
                while ((inputStream.read(buffer).also { read = it }) != -1) {
                    outputStream.write(buffer, 0, read)
                }

                outputStream.flush()
            } finally {
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return targetFile
    }

    /**
     * 获取文件charset
     *
     * @param file
     * @return 文件编码
     */
    fun getCharset(file: File): String {
        // GBK is the fallback. It is returned for an empty file, when no byte order mark matches,
        // and when the byte scan below finds no three-byte UTF-8 sequence.
        var code =  "GBK"

        val head = ByteArray(3)
        var bufferedInputStream: BufferedInputStream? = null
        try {
            bufferedInputStream = BufferedInputStream(FileInputStream(file))
            bufferedInputStream.mark(0)
            val read = bufferedInputStream.read(head, 0, 3)
            if (read == -1) {
                return "GBK"
            }
            // Checks byte order marks: FF FE means UTF-16LE, FE FF means UTF-16BE, and EF BB BF
            // means UTF-8.
            if (head[0] == 0xFF.toByte() && head[1] == 0xFE.toByte()) {
                code = "UTF-16LE"
            } else if (head[0] == 0xFE.toByte() && head[1] == 0xFF.toByte()) {
                code = "UTF-16BE"
            } else if (
                head[0] == 0xEF.toByte() && head[1] == 0xBB.toByte()
                && head[2] == 0xBF.toByte()
            ) {
                code = "UTF-8"
            }
            // Rewinds so that the scan below starts again at the first byte, including any bytes
            // that were just compared.
            bufferedInputStream.reset()
            if (code == "GBK") {
                var loc = 0
                var read: Int
                // Bytes below 0x80 are skipped. A byte of 0xF0 or above, or a lone 0x80–0xBF, ends
                // the scan as GBK. A 0xC0–0xDF lead with one continuation byte keeps scanning. The
                // first 0xE0–0xEF lead followed by two continuation bytes settles on UTF-8.
                while (bufferedInputStream.read().also { read = it } != -1) {
                    loc++
                    if (read >= 0xF0) break
                    if (0x80 <= read && read <= 0xBF) break // 单独出现BF以下的，也算是GBK
                    if (0xC0 <= read && read <= 0xDF) {
                        read = bufferedInputStream.read()
                        if (0x80 <= read && read <= 0xBF) continue
                        else break
                    } else if (0xE0 <= read && read <= 0xEF) {
                        read = bufferedInputStream.read()
                        if (0x80 <= read && read <= 0xBF) {
                            read = bufferedInputStream.read()
                            if (0x80 <= read && read <= 0xBF) {
                                code = "UTF-8"
                            }
                            break
                        } else break
                    }
                }
                // Prints how many bytes were scanned and the last value read (ffffffff when the
                // end was reached).
                println("$loc ${Integer.toHexString(read)}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            bufferedInputStream?.close()
        }

        return code
    }

    /**
     * 读取CSV文件中所有数据，以String形式返回
     *
     * @param path  文件路径
     * @return
     */
    private fun readCsv(path:String):String {
        // Each line is followed by "\n", so line endings come out as LF and a non-empty result
        // always ends with one. Any failure returns whatever was read so far, possibly "".
        val file = File(path)
        val stringBuilder = StringBuilder()
        try {
            val inputStream = file.inputStream()
            try {
                // getCharset opens the file a second time, on its own stream, to pick the decoder.
                // This stream is only used for the line reading.
                val scanner = Scanner(inputStream, getCharset(File(path)))
                while (scanner.hasNextLine()) {
                    stringBuilder.append(scanner.nextLine()).append("\n")
                }
            } catch (e: Exception) {
                println("解析失败")
            } finally {
                inputStream.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return stringBuilder.toString()
    }

    private fun startWork() {
    }
}
