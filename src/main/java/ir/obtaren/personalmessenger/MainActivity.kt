/*
 * Registers CallBackgroundPlugin before super.onCreate sets up the bridge, so the web layer can
 * call it.
 */
package ir.obtaren.personalmessenger

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(CallBackgroundPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
