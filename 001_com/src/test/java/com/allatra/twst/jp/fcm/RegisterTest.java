/*
 * Checks three things: register stores an FCM token that the wrapper then reports as registered;
 * the game gets a Status 0 OnRegister JSON carrying that token; and the stored token stops
 * counting once the app's versionCode changes.
 */
package com.allatra.twst.jp.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Test
    public void registerStoresTheTokenUntilTheAppVersionChanges() throws Exception {
        Activity game = PluginStart.startGame(true);
        assertFalse(AWSUnityFCMWrapper.isRegistered(game));
        assertEquals("", AWSUnityFCMWrapper.getRegistrationId(game));

        AWSUnityFCMWrapper.register("round");
        PluginStart.idleUntil(() -> !PluginStart.unity().isEmpty());
        String token = AWSUnityFCMWrapper.getRegistrationId(game);
        // Expected token shape is word characters or hyphens, a colon, APA91b, then hex digits;
        // the token itself serves as the failure message.
        assertTrue(token, token.matches("[\\w-]+:APA91b\\p{XDigit}+"));
        assertEquals("SNSHelper.OnRegister: {\"Status\":0,\"Endpoint\":{\"endpointToken\":\"" + token
                + "\"},\"Message\":\"succeed to register from fcm\"}", PluginStart.unity().get(0));
        assertTrue(AWSUnityFCMWrapper.isRegistered(game));

        // Raising versionCode to 2 makes both calls treat the stored token as absent.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 2;
        assertFalse(AWSUnityFCMWrapper.isRegistered(game));
        assertEquals("", AWSUnityFCMWrapper.getRegistrationId(game));
    }
}
