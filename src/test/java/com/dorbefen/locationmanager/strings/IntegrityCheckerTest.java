package com.dorbefen.locationmanager.strings;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerTest {

    @Test
    public void refusesAnAppWithoutAValidKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Installs the app with a meta-data key under "license" that must not verify.
        app.applicationInfo.metaData = new Bundle();
        app.applicationInfo.metaData.putString("license", "no-valid-key");
        shadowOf(context.getPackageManager()).installPackage(app);
        IntegrityChecker checker = IntegrityChecker.getInstance();

        assertFalse(checker.isVerified(context));

        // Handling the plugin event must not turn an unverified key into a verified one.
        checker.handleEvent(context, IntegrityChecker.PLUGIN_EVENT);
        assertFalse(checker.isVerified(context));
    }
}
