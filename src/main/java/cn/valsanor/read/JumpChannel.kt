/*
 * Turns Flutter method calls into native Android actions, choosing one branch by call name. The
 * branches open the book details screen, show this package's app-store listing, or ask the
 * activity for storage permission. The handler is registered in the constructor, so calls arrive
 * as soon as the instance exists.
 */
package cn.valsanor.read

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable

/**
 * Handles calls on the "com.valsanor.read" channel by opening native screens from the given
 * activity. The Dart side must use the same channel name.
 */
class JumpChannel(messenger: BinaryMessenger, activity: MainActivity) : MethodChannel.MethodCallHandler {

    private val channelName = "com.valsanor.read"
    private var channel: MethodChannel = MethodChannel(messenger, channelName)
    private var mActivity: MainActivity

    init {
        channel.setMethodCallHandler(this)
        mActivity = activity
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "jumpToBookDetails") {
            val intent = Intent(mActivity, BookDetailsActivity::class.java)
            // A missing argument becomes a null extra, so the details screen must handle absent
            // values.
            intent.putExtra("code", call.argument<String>("code"))
            intent.putExtra("sign", call.argument<String>("sign"))
            intent.putExtra("signOpen", call.argument<String>("signOpen"))
            // Passing these as Serializable keeps whatever type the codec decoded, such as a
            // number or a list.
            intent.putExtra("openType", call.argument<Serializable>("openType"))
            intent.putExtra("srcPath", call.argument<Serializable>("srcPath"))
            mActivity.startActivity(intent)
            result.success("跳转")
        }else if (call.method == "market"){
            try {
                val uri: Uri =
                    Uri.parse("market://details?id=" + mActivity.packageName)
                val mIntent = Intent(Intent.ACTION_VIEW, uri)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mActivity.startActivity(mIntent)
                result.success(null)
            } catch (e: Exception) {
                // If no app handles market URIs, startActivity throws, and the method name is sent
                // back as the error code.
                result.error(call.method, e.message, null)
            }
        }else if (call.method == "requestStorage"){
            try {
                mActivity.requestPermission()
                // Success is sent as soon as requestPermission returns, so this reply carries no
                // grant result.
                result.success(null)
            } catch (e: Exception) {
                result.error(call.method, e.message, null)
            }
        }else{
            result.notImplemented()
        }
    }

    fun requestPermission() {
    }
}
