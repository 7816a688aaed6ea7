// Stand-in for Flutter's MethodChannel: registers its handler under its name in the messenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    // As in Flutter, a handler that throws is answered with an error reply and the app goes on.
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler?.let {
        MethodCallHandler { call, result ->
            try {
                it.onMethodCall(call, result)
            } catch (e: RuntimeException) {
                result.error("error", e.message, null)
            }
        }
    })

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
