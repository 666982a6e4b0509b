/*
 * Registers one native module with React Native. getModule builds an EvroVelBeaconModule only when
 * asked for that module's NAME, and returns null for any other name. getReactModuleInfoProvider
 * describes the module from its @ReactModule annotation, and the package supplies no view
 * managers.
 */
package com.pelnobex.evrovel.beacon

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

/**
 * React Native package for EvroVelBeacon native module
 */
class EvroVelBeaconPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // A null result means this package offers no module under the requested name.
        return when (name) {
            EvroVelBeaconModule.NAME -> EvroVelBeaconModule(reactContext)
            else -> null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
        // Module info is taken from each module's @ReactModule annotation
        arrayOf(EvroVelBeaconModule::class.java).forEach { moduleClass ->
            val annotation = moduleClass.getAnnotation(ReactModule::class.java) ?: return@forEach
            // The entry is keyed by the annotation's name. If the class lacks @ReactModule, the
            // forEach skips it and the provider returns an empty map. Both override and
            // TurboModule flags are fixed to false.
            moduleInfos[annotation.name] = ReactModuleInfo(
                annotation.name,
                moduleClass.name,
                false,  // canOverrideExistingModule
                annotation.needsEagerInit,
                annotation.isCxxModule,
                false   // isTurboModule
            )
        }
        // The lambda returns the same map built above on every call.
        return ReactModuleInfoProvider { moduleInfos }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
