package com.fenbelia.fm

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier

import com.fenbelia.fm.ui.theme.Radio61Theme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars. With the Scaffold insets zeroed below, only
        // MixerAppScreen can keep content clear of them.
        enableEdgeToEdge()

        setContent {
            Radio61Theme {
                Scaffold(modifier = Modifier.fillMaxSize(), contentWindowInsets = WindowInsets(0, 0, 0, 0)) { scaffoldPadding ->
                    MixerAppScreen(modifier = Modifier.fillMaxSize().padding(scaffoldPadding))
                }
            }
        }
    }
}
