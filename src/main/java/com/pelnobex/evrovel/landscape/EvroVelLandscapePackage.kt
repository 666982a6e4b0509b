/*
 * Exposes the EvroVelLandscape native module to React Native. getModule creates a new
 * EvroVelLandscapeModule for the name EvroVelLandscapeModule.NAME and returns null otherwise.
 * getReactModuleInfoProvider builds the module's metadata from the class's @ReactModule
 * annotation, and createViewManagers contributes no views.
 */
package com.pelnobex.evrovel.landscape

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

/**
 * React Native package for EvroVelLandscape native module
 */
class EvroVelLandscapePackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return when (name) {
            // Each matching call constructs a fresh module bound to the given context.
            EvroVelLandscapeModule.NAME -> EvroVelLandscapeModule(reactContext)
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
        // Module info is taken from each module's @ReactModule annotation
        arrayOf(EvroVelLandscapeModule::class.java).forEach { moduleClass ->
            val annotation = moduleClass.getAnnotation(ReactModule::class.java) ?: return@forEach
            // Name, needsEagerInit and isCxxModule come straight from the annotation. A class
            // without the annotation leaves no entry.
            moduleInfos[annotation.name] = ReactModuleInfo(
                annotation.name,
                moduleClass.name,
                false, // canOverrideExistingModule
                annotation.needsEagerInit,
                annotation.isCxxModule,
                false  // isTurboModule
            )
        }
        // The map is captured once, so every call to the provider sees the same entries.
        return ReactModuleInfoProvider { moduleInfos }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
