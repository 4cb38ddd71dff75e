// Stand-in for the Flutter engine (not served by Maven Central): a named channel of events to Dart.
package io.flutter.plugin.common;

/**
 * Lacks error and endOfStream on EventSink, which Flutter's sink has.
 */
public class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }
}
