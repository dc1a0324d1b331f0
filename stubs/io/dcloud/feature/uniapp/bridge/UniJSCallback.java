// Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves:
// the JavaScript callback that a module method answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
