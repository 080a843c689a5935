package org.apache.cordova;

import android.provider.Settings;

import co.com.jaltevio.MainActivity;
import co.com.jaltevio.TestHost;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * Starts the app under Robolectric, the Android host here, and calls plug-ins as the page does.
 * -Dcalls="SERVICE ACTION JSON;..." lists the calls; -Daccounts="email:password:uid,..." adds
 * sign-in accounts to the Auth stand-in. Each callback result is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        TestHost.start();
        for (String account : System.getProperty("accounts", "").split(",")) {
            String[] parts = account.split(":");
            if (parts.length == 3) FirebaseAuth.getInstance().addAccount(parts[0], parts[1], parts[2]);
        }
        MainActivity activity = TestHost.launchApp();
        // This device's id, as Android gives every device one.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        System.out.println("App started; back end stand-in on " + activity.getString(co.com.jaltevio.R.string.servicesHost));
        JsBridge bridge = new JsBridge(activity);
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) continue;
            String id = bridge.exec(parts[0], parts[1], parts.length == 3 ? parts[2] : "[]");
            long end = System.currentTimeMillis() + 5000;
            while (bridge.result(id) == null && System.currentTimeMillis() < end) {
                TestHost.idle();
                Thread.sleep(20);
            }
            JsBridge.Result result = bridge.result(id);
            System.out.println(call.trim() + " -> " + (result == null ? "no result yet" : result));
        }
    }
}
