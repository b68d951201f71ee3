package com.braratia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.braratia.app.widget.WidgetActionWorker
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            BraraTiaRoot()
        }
        handleExternalAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleExternalAction(intent)
    }

    private fun handleExternalAction(intent: Intent?) {
        val action = intent ?: return
        val routine = action.getStringExtra("com.braratia.app.extra.ROUTINE")
            ?: action.getStringExtra("mode")
        val command = action.getStringExtra("power_action")?.lowercase(Locale.ROOT)
        val power = action.getStringExtra("com.braratia.app.extra.ACTION") ?: when {
            command?.contains("wake") == true -> "wake"
            command?.contains("sleep") == true -> "sleep"
            command?.contains("shut") == true || command?.contains("power off") == true -> "shutdown"
            else -> null
        }
        if (power != null) {
            WidgetActionWorker.enqueue(this, power, routine)
            action.removeExtra("com.braratia.app.extra.ACTION")
            action.removeExtra("com.braratia.app.extra.ROUTINE")
        }
    }
}
