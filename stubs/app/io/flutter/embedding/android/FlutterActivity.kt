// Stand-in for Flutter's FlutterActivity: Flutter's engine is served by no reachable registry, so
// this is a plain Activity that lets MainActivity start. The app's real UI runs on Flutter.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
