/*
 * Checks that unregister reports Status 0 with an empty message when called from a background
 * thread, and Status 1 ending in MAIN_THREAD when called from the main thread.
 */
package com.allatra.twst.jp.fcm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnregisterTest {
    @Test
    public void unregisterFromUnitysThreadAndFailureOnTheMainThread() throws Exception {
        PluginStart.startGame(true);
        Thread scripting = new Thread(AWSUnityFCMWrapper::unregister);
        scripting.start();
        PluginStart.idleUntil(() -> !scripting.isAlive());
        assertEquals("SNSHelper.OnUnregister: {\"Status\":0,\"Message\":\"\"}", PluginStart.unity().get(0));

        // The test thread is Robolectric's main thread, and the reply is already logged when the
        // call returns, so no wait is needed.
        AWSUnityFCMWrapper.unregister();
        assertEquals("SNSHelper.OnUnregister: {\"Status\":1,\"Message\":\"failed to unregister from fcm\\nMAIN_THREAD\"}",
                PluginStart.unity().get(1));
    }
}
