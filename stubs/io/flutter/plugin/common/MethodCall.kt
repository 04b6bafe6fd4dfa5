// Stand-in for the Flutter engine's method call (the engine is not served by any registry).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}
