// Stand-in for the Flutter engine: hands a plug-in the host's activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's ActivityPluginBinding has many more methods; with only getActivity, a lambda can
 * implement this stub.
 */
public interface ActivityPluginBinding {
    Activity getActivity();
}
