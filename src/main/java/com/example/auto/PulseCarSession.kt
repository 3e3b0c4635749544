package com.example.auto

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/**
 * One host connection; its first screen is [PulseCarHomeScreen].
 */
class PulseCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = PulseCarHomeScreen(carContext)
}
