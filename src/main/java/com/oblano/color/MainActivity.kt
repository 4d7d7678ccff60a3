package com.oblano.color

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.oblano.color.ui.AppRoot

/**
 * The app's launcher activity. It draws edge to edge (the screens pad themselves with
 * statusBarsPadding/navigationBarsPadding) and hosts AppRoot.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
    }
}
