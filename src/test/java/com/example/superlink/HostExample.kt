package com.example.superlink

import android.app.Activity
import com.alibaba.fastjson.JSON
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Example: plays the uni-app host's part. It builds an Activity, hands SuperlinkModule a host
 * instance on it, calls the @UniJSMethod named by -Dcall (with the JSON object of -Dparams where
 * the method takes one) and prints the JSON that each callback receives. Run it with
 * mvn test -Dtest=HostExample -Dcall=openGroupChat -Dparams='{"groupId":"g1"}'
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun call() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val module = SuperlinkModule().apply { mUniSDKInstance = UniSDKInstance(activity) }
        val method = SuperlinkModule::class.java.methods.single {
            it.name == System.getProperty("call") && it.isAnnotationPresent(UniJSMethod::class.java)
        }
        val callback = UniJSCallback { println("callback: " + JSON.toJSONString(it)) }
        if (method.parameterCount == 2) {
            method.invoke(module, JSON.parseObject(System.getProperty("params", "{}")), callback)
        } else {
            method.invoke(module, callback)
        }
    }
}
