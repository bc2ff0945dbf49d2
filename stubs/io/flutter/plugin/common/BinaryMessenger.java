/*
 * Stand-in for the Flutter host's messenger between Dart and the platform (the Flutter embedding,
 * not in this repository), reduced to method calls on named channels.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call as the Dart side would and returns the reply. */
    DartExecutor.Reply send(String channel, String method, Object arguments);
}
