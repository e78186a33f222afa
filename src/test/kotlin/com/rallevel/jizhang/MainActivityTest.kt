/*
 * Tests the launcher page MainActivity and the file-reading code it shares with FlutterUtil. Bill
 * files are written to the cache directory or served by BillProvider, then handed to an engine as
 * file or content URIs through androidWechatWay. Its reply is the file name without the extension,
 * followed by the decoded text. Charset detection and file-name parsing are checked on both the
 * activity and FlutterUtil so the two copies agree. The last test drives the interactiveTwo event
 * stream: Dart must listen first, and files opened with the app are delivered after a timer.
 */
package com.rallevel.jizhang

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.alvotro.flutter_bookkeeping_app.AccountActivity
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import utils.FlutterUtil

/** The launcher's Flutter page: its channels, the Flutter side's file questions and the bill files opened with the app. */
class MainActivityTest : AppTest() {

    /**
     * The Chinese header makes the UTF-8 and GBK byte forms of this bill differ, which the charset
     * test relies on.
     */
    private val bill = "日期,金额\n12-01,35\n"

    /**
     * Overwrites any earlier file of the same name, so a loop can reuse sample.csv for every
     * sample.
     */
    private fun file(name: String, bytes: ByteArray = bill.toByteArray()) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /** A provider of shared bill files: "/data" rows carry the file's path, "/stream?name=" rows only a display name. */
    class BillProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
            val shared = File(context!!.filesDir, "shared.csv").path
            // Any other path, such as /stream?name=账单.csv, returns only a DISPLAY_NAME column. The
            // reader then has no path and must copy the stream.
            return if (uri.path == "/data") {
                MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(shared, "shared.csv")) }
            } else {
                MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.getQueryParameter("name"))) }
            }
        }
        /**
         * Every URI opens the same shared.csv read-only, whatever name its query gave.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, "shared.csv"), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "text/csv"
        /**
         * Writes do nothing: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun launchRegistersBothChannelsOnTheHomeEngine() {
        val engine = launch().flutterEngine

        // Launching registers only the home engine's channel, under dudu_engine_id_home.
        assertEquals(setOf("dudu_engine_id_home"), FlutterUtil.flutterMethodChannels.keys)
        assertTrue(engine.dartExecutor.isExecutingDart)
        assertEquals(false, engine.call("isAddAssembly", "00").result)
        // A reply to listen on interactiveTwo shows that the second channel is registered too.
        assertTrue(engine.dartExecutor.invokeFromDart("interactiveTwo", "listen", null).replied)
    }

    @Test
    fun channelNameFallsBackToTheManifest() {
        assertEquals("official", launch().flutterEngine.call("androidChannel").result)
    }

    @Test
    fun localNoticeOnlyLogs() {
        val engine = launch().flutterEngine
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing call
        // cannot leave the output redirected for later tests.
        System.setOut(PrintStream(out, true, "UTF-8"))
        val answer = try { engine.call("androidLocalNotice") } finally { System.setOut(console) }

        assertEquals("进入通知\n", out.toString("UTF-8"))
        // The call prints exactly one line and sends no reply.
        assertEquals(false, answer.replied)
    }

    @Test
    fun wechatWayAnswersTheFileNameAndText() {
        // Uri.fromFile percent-encodes the Chinese name, but the reply gives it back decoded and
        // without .csv.
        val uri = Uri.fromFile(file("微信账单.csv")).toString()

        assertEquals(listOf("微信账单", bill), launch().flutterEngine.call("androidWechatWay", uri).result)
    }

    @Test
    fun charsetIsTakenFromTheBomOrTheBytes() {
        val activity = launch()
        val gbk = charset("GBK")
        // Each pair holds the expected charset and the file bytes. A BOM decides for UTF-16LE,
        // UTF-16BE and UTF-8. Without a BOM, the UTF-8 Chinese bill is expected as UTF-8, but the
        // GBK bill and plain ASCII are both expected as GBK.
        val samples = listOf(
            "UTF-16LE" to byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + bill.toByteArray(Charsets.UTF_16LE),
            "UTF-16BE" to byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + bill.toByteArray(Charsets.UTF_16BE),
            "UTF-8" to byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + bill.toByteArray(),
            "UTF-8" to bill.toByteArray(),
            "GBK" to bill.toByteArray(gbk),
            "GBK" to "date,amount\n".toByteArray(),
        )
        for ((charset, bytes) in samples) {
            val f = file("sample.csv", bytes)
            assertEquals(charset, activity.getCharset(f))
            assertEquals(charset, FlutterUtil.getCharset(f))
            // The second element of the reply is the decoded text.
            val text = (activity.flutterEngine.call("androidWechatWay", Uri.fromFile(f).toString()).result as List<*>)[1]
            // Carriage returns and a leading BOM are dropped from the expectation and any BOM is
            // dropped from the reply, so only the characters are compared.
            assertEquals(String(bytes, charset(charset)).replace("\r", "").removePrefix("\uFEFF"), (text as String).removePrefix("\uFEFF"))
        }
    }

    @Test
    fun fileNameNeedsBothASlashAndADot() {
        val activity = launch()
        // bill.csv lacks a slash and /cache/bill lacks a dot; the activity and FlutterUtil must
        // both return null for each.
        for (path in listOf("bill.csv", "/cache/bill")) {
            assertNull(activity.getFileName(path))
            assertNull(FlutterUtil.getFileName(path))
        }
    }

    @Test
    fun contentUrisAreReadInPlaceOrCopiedIntoTheCache() {
        // BillProvider opens this file for every URI, so it must exist before any query.
        File(app.filesDir, "shared.csv").writeText(bill)
        Robolectric.setupContentProvider(BillProvider::class.java, "bills")
        val home = launch().flutterEngine
        Robolectric.buildActivity(AccountActivity::class.java).setup()
        // the home page's code and the pages' code (FlutterUtil) each read content URIs
        for (engine in listOf(home, FlutterEngineCache.getInstance().get("dudu_engine_id_account"))) {
            // The /data row carries a real path, so the name comes from that path without its
            // extension.
            assertEquals(listOf("shared", bill), engine.call("androidWechatWay", "content://bills/data").result)

            assertEquals(listOf("账单", bill), engine.call("androidWechatWay", "content://bills/stream?name=账单.csv").result)
            // With only a display name, the stream is copied into the cache under that name.
            assertEquals(bill, File(app.cacheDir, "账单.csv").readText())

            // a display name keeps only its last segment, so the copy stays in the cache
            engine.call("androidWechatWay", "content://bills/stream?name=" + Uri.encode("../../escape.csv"))
            assertTrue(File(app.cacheDir, "escape.csv").exists())
            // and a name that is only ".." is refused
            assertEquals("error", engine.call("androidWechatWay", "content://bills/stream?name=..").errorCode)
        }
    }

    @Test
    fun billFileOpenedWithTheAppReachesFlutterAfterTheTimer() {
        // The file arrives as the data of the ACTION_VIEW intent the activity is created with.
        val csv = Uri.fromFile(file("bill.csv"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW).setDataAndType(csv, "text/csv")).setup()
        val engine = controller.get().flutterEngine
        val events = engine.received("interactiveTwo")
        // Dart must listen on interactiveTwo before anything is sent there.
        engine.dartExecutor.invokeFromDart("interactiveTwo", "listen", null)

        // After 3 seconds nothing has arrived. One more second passes the timer, and the event is
        // the name without its extension plus the text.
        idle(3)
        assertEquals(emptyList<Any>(), events)
        idle(1)
        assertEquals(listOf(listOf("bill", bill)), events)

        // shared while the app is open
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, Uri.fromFile(file("another.csv")).toString()))
        // A file from a later intent arrives within a second, without the first wait.
        idle(1)
        assertEquals(listOf("another", bill), events.last())

        // a file shared as a stream, with no text
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("streamed.csv"))))
        idle(1)
        assertEquals(listOf("streamed", bill), events.last())

        // After cancel, a new file brings no event, so the count stays at the three already
        // delivered.
        engine.dartExecutor.invokeFromDart("interactiveTwo", "cancel", null)
        controller.newIntent(Intent(Intent.ACTION_VIEW).setDataAndType(csv, "text/csv"))
        idle(1)
        assertEquals(3, events.size)
    }
}
