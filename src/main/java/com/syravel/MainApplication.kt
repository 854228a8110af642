/*
 * Supplies React Native's host for the app, made once with the application, whose packages are
 * Razorpay's followed by the app's own native package.
 */
package com.syravel

import android.app.Application
import com.cymeto.native_.CymetoNativePackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.razorpay.rn.RazorpayPackage

class MainApplication : Application(), ReactApplication {
    private val host = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(RazorpayPackage(), CymetoNativePackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = host
}
