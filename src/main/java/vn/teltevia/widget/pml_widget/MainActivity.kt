package vn.teltevia.widget.pml_widget

import io.flutter.embedding.android.FlutterActivity

/** The app's screen: its UI is the Flutter host's. Widget taps and notifications open it. */
class MainActivity : FlutterActivity()
