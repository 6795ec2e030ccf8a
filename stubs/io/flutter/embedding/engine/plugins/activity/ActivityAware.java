// Stand-in for the Flutter engine: a plug-in that the host tells about its activity.
package io.flutter.embedding.engine.plugins.activity;

/**
 * Flutter's ActivityAware also declares the configuration-change callbacks, which this stub lacks.
 */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
