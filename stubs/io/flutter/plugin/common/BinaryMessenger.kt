// Stand-in for the Flutter engine's messenger (the engine is not served by any registry): it carries
// method calls by channel name between the platform side and the Dart side, which the example and the
// tests play.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Calls delivered to the Dart side, in order, each with the name of its channel. */
    val toDart = mutableListOf<Pair<String, MethodCall>>()

    /** Sends a call from the Dart side and returns the reply: a success value or [NOT_IMPLEMENTED]. */
    fun sendFromDart(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = NOT_IMPLEMENTED
        // With no handler on the channel, the call is not implemented.
        handlers[channel]?.onMethodCall(
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply = result
                }

                override fun notImplemented() {
                    reply = NOT_IMPLEMENTED
                }
            },
        )
        return reply
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
