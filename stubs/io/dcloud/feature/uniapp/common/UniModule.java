// Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves:
// the base class of a module, to which the host hands its instance.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
