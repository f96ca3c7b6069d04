package com.melvonix.sps.contractor.android.view.common

import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.core.content.ContextCompat
import com.melvonix.sps.contractor.android.R
import java.util.Timer
import java.util.TimerTask

fun Button.enableAfterCountDown(seconds: Int, buttonTextUpdate: ((countDown: Int) -> String)) {
    val handler = Handler(Looper.getMainLooper())
    val countDownColor = ContextCompat.getColor(context, R.color.colorWhite3)
    val originalColor = ContextCompat.getColor(context, R.color.colorWhite1)
    val originalButtonText = text
    // countDown only falls, and the timer thread may pass 0 before a posted check runs, so the
    // check ends the countdown at 0 or below.
    var countDown = seconds

    isEnabled = false
    setTextColor(countDownColor)

    val timer = Timer()
    // The first tick runs at once, so seconds = 3 shows 2, then 1, and re-enables the button about
    // 2 s after the call.
    timer.scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            countDown--
            // Used handler, because changing view is not allowed in timer thread
            handler.post(Runnable {
                if (countDown <= 0) {
                    timer.cancel()
                    text = originalButtonText
                    isEnabled = true
                    setTextColor(originalColor)
                } else {
                    text = buttonTextUpdate(countDown)
                }
            })
        }
    }, 0, 1000)
}
