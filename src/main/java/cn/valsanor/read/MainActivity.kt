/*
 * Hosts the Flutter UI, hands the engine's binary messenger and this activity to JumpChannel, and
 * can ask the user for external storage read and write access.
 */
package cn.valsanor.read

import android.Manifest
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        JumpChannel(flutterEngine.dartExecutor.binaryMessenger, this)
    }

    fun requestPermission() {
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }
}
