/*
 * Hosts the Compose UI; the activity-scoped GiocoViewModel survives configuration changes and is
 * passed to App inside TemaBriscola.
 */
package eu.ixrevio.briscola.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    private val vm: GiocoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TemaBriscola { App(vm = vm) } }
    }
}
