/*
 * Hosts the Compose screen: onCreate initialises preferences and dependencies before edge-to-edge
 * and content are set, and each resume refreshes the battery-optimisation state.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import com.example.di.DependenciesProvider

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only creation, so the state is re-read whenever the user
        // returns.
        CdnsVpnManager.updateBatteryOptimizationsState(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CdnsVpnManager.initPreferences(applicationContext)
        DependenciesProvider.init(applicationContext)
        enableEdgeToEdge()
        setContent(content = MainActivitySingletons.appContent)
    }
}
