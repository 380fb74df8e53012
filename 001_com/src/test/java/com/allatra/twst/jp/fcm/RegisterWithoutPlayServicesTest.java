/*
 * Without PlayServicesStandIn installed, register must send the game a Status 1 OnRegister with an
 * empty endpointToken.
 */
package com.allatra.twst.jp.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterWithoutPlayServicesTest {
    @Test
    public void registerFailsAndStoresNothing() throws Exception {
        Activity game = PluginStart.startGame(false);
        AWSUnityFCMWrapper.register("round");
        PluginStart.idleUntil(() -> !PluginStart.unity().isEmpty());
        assertEquals("SNSHelper.OnRegister: {\"Status\":1,\"Endpoint\":{\"endpointToken\":\"\"},\"Message\":\"failed to register from fcm\"}",
                PluginStart.unity().get(0));
        // The UnityPlayer preferences must stay empty: a failed register writes nothing, not even
        // an empty id.
        assertTrue(game.getSharedPreferences("UnityPlayer", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
