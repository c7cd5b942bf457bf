// Stands in for the phone's SMS service (isms), which Robolectric does not provide: SmsManager asks
// it which subscription sends texts (divideMessage needs that); here the SubscriptionManager answers.
package com.example.panicbutton

import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class ShadowSmsSubscription : ShadowSmsManager() {
    @Implementation
    protected fun getSubscriptionId() = SubscriptionManager.getDefaultSmsSubscriptionId()
}
