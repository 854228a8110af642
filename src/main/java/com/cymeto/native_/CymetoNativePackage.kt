/*
 * Gives React Native two native modules, the printer module and the Firebase auth diagnostics
 * module, both built on the shared React context, and no view managers.
 */
package com.cymeto.native_

import com.cymeto.native_.auth.FirebaseAuthDiagnosticsModule
import com.cymeto.native_.printer.CymetoPrinterModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands the app's own native modules to React Native. */
class CymetoNativePackage : ReactPackage {
    /**
     * Each call builds new module instances.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(CymetoPrinterModule(reactContext), FirebaseAuthDiagnosticsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> = emptyList()
}
