package ai.norvaza.devicesecurity.core

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.WindowManager

/**
 * What an external display shows while the app is on screen and a mirroring attack is confirmed:
 * a plain black screen, itself kept out of captures, so nothing of the app reaches that display.
 */
class SecurePresentation(context: Context, display: Display) : Presentation(context, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the content view is attached, so the window is secure from its first frame.
        window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // A bare View fills the presentation window, so the whole external display is black.
        setContentView(View(context).apply { setBackgroundColor(Color.BLACK) })
    }
}
