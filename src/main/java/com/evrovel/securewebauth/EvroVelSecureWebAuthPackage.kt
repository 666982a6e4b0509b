package com.evrovel.securewebauth

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class EvroVelSecureWebAuthPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // Only the module's NAME yields a module; any other name returns null so the host can
        // try other packages.
        return if (name == EvroVelSecureWebAuthModule.NAME) {
            EvroVelSecureWebAuthModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        val moduleInfos = HashMap<String, ReactModuleInfo>()
        val moduleClass = EvroVelSecureWebAuthModule::class.java
        // Module info is read from the @ReactModule annotation of the module class.
        val annotation = moduleClass.getAnnotation(ReactModule::class.java)
        // Without the @ReactModule annotation the map stays empty and the provider advertises no
        // modules from this package.
        if (annotation != null) {
            moduleInfos[annotation.name] = ReactModuleInfo(
                annotation.name,
                moduleClass.name,
                false,
                annotation.needsEagerInit,
                annotation.isCxxModule,
                false,
            )
        }
        return ReactModuleInfoProvider { moduleInfos }
    }

    /**
     * This package registers no native views.
     */
    override fun createViewManagers(
        reactContext: ReactApplicationContext,
    ): List<ViewManager<*, *>> = emptyList()
}
