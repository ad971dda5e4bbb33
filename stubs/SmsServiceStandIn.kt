// Stand-in for the phone's SMS service ("isms"), which the device provides and the app does not.
// SmsManager needs it to be registered before it divides or sends a message; under Robolectric,
// ShadowSmsManager then records what the app sends.
package com.example.autosmssender

import android.os.Binder
import com.android.internal.telephony.ISms
import org.robolectric.shadows.ShadowServiceManager

object SmsServiceStandIn {
    fun register() {
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            override fun asBinder() = Binder()
        })
    }
}
