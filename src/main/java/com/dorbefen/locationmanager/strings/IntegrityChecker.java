/*
 * Decides whether the app may use a plugin feature. handleEvent stores a plugin id for an event in
 * TSConfig and then calls isVerified. isVerified reads that id back and, for a known id, digests a
 * key name joined with the package name and compares the result with a manifest meta-data value.
 * If that check fails or does not run, an app whose debuggable flag is set still counts as
 * verified. Results are kept on one shared instance: a positive outcome is computed once, while a
 * negative one is checked again on each call.
 */
package com.dorbefen.locationmanager.strings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class IntegrityChecker {
    public static final int PLUGIN_EVENT                = 1;

    /**
     * Created lazily by getInstance; every caller shares this one object and its cached flags.
     */
    private static IntegrityChecker instance;

    private static final String KEY_PREFIX = StringDecryptor.decrypt(StringDecoder.decodeString(""));
    private static final String TAG = StringDecryptor.decrypt(StringDecoder.decodeString(""));
    private static final String SEPARATOR = StringDecryptor.decrypt(StringDecoder.decodeString(""));

    /**
     * Once this becomes true, isVerified skips all checks, so it stays true for the life of the
     * instance.
     */
    private Boolean verified = false;
    /**
     * Null means not yet computed; after the first isDebuggable call it holds the answer, even a
     * false one produced by a failed lookup.
     */
    private Boolean cachedDebuggable = null;


    public static IntegrityChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Re-checks under the class lock so that two threads passing the unlocked null test in
     * getInstance still share one object.
     */
    private static synchronized IntegrityChecker createInstance() {
        if (instance == null) {
            instance = new IntegrityChecker();
        }
        return instance;
    }

    private void logWarning(String keyName, String errorMessage) {
        TSLog.logger.warn(TSLog.error(keyName + StringDecryptor.decrypt(StringDecoder.decodeString("")) + errorMessage));
    }

    /**
     * Returns true only when the meta-data value matches the formatted digest. A missing value, an
     * unavailable algorithm or an encoding failure logs a warning and returns false.
     */
    private boolean verifyMetaData(Context context, String keyName) {
        final String packageName = context.getPackageName();
        final String metaDataValue = readMetaData(context, keyName);

        if (metaDataValue == null) {
            logWarning(StringDecryptor.decrypt(StringDecoder.decodeString("")) + keyName, StringDecryptor.decrypt(StringDecoder.decodeString("")) + keyName + StringDecryptor.decrypt(StringDecoder.decodeString("")));
            return false;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(StringDecryptor.decrypt(StringDecoder.decodeString("")));
        } catch (Exception e) {
            logWarning(StringDecryptor.decrypt(StringDecoder.decodeString("")) + keyName, packageName);
            return false;
        }

        try {
            // The package name is part of the digested text, so a value computed for one
            // application id does not match under another.
            final String data = keyName + StringDecryptor.decrypt(StringDecoder.decodeString("")) + packageName + StringDecryptor.decrypt(StringDecoder.decodeString(""))
                    + StringDecryptor.decrypt(StringDecoder.decodeString(""));
            final byte[] hash = md.digest(data.getBytes(StringDecryptor.decrypt(StringDecoder.decodeString(""))));
            // BigInteger with signum 1 reads the digest as a non-negative number. hash.length * 2
            // is inserted into the format string, for example 40 for a 20-byte digest.
            final String result = String.format(
                    StringDecryptor.decrypt(StringDecoder.decodeString("")) + (hash.length * 2) + StringDecryptor.decrypt(StringDecoder.decodeString("")),
                    new BigInteger(1, hash));

            // The comparison ignores case, so the manifest value may be written in either upper or
            // lower case.
            if (result.equalsIgnoreCase(metaDataValue)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decodeString(""))));
        }

        logWarning(StringDecryptor.decrypt(StringDecoder.decodeString("")) + keyName, packageName);
        return false;
    }

    /**
     * Returns null when the package lookup fails or the key is absent from the meta-data bundle.
     */
    private String readMetaData(Context context, String keyName) {
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final String o = appInfo.metaData.getString(keyName);
            if (o == null) {
                return null;
            }
            return o;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    private boolean isDebuggable(Context context) {
        if (cachedDebuggable != null) {
            return cachedDebuggable;
        }

        boolean debuggable = false;
        String packageName = context.getPackageName();

        try {
            // The debuggable flag's value is read from ApplicationInfo by reflection.
            Field mFlags = ApplicationInfo.class.getDeclaredField(StringDecryptor.decrypt(StringDecoder.decodeString("")));
            // Reads the static int of the named field by reflection and tests whether that bit is
            // set in the installed app's flags.
            debuggable = 0 != (context.getPackageManager().getApplicationInfo(packageName, 0).flags & mFlags.getInt(mFlags));
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
        }

        cachedDebuggable = debuggable;
        return debuggable;
    }

    /**
     * Handle a specific event
     */
    public void handleEvent(Context context, int event) {
        // Only PLUGIN_EVENT is handled. Any other event value leaves the configuration unchanged
        // and runs no check.
        switch (event) {
            case PLUGIN_EVENT:
                TSConfig
                        .getInstance(context)
                        .setPluginForEvent(PLUGIN_EVENT, StringDecryptor.decrypt(StringDecoder.decodeString("")));
                isVerified(context);
                break;
        }
    }

    /**
     * Check whether the app has been verified through a key in the Android Manifest meta-data
     * for the configured event plugin, or whether it is a debuggable app.
     * @return boolean
     */
    public boolean isVerified(Context context) {
        if (!verified) {
            // Only ids above zero are considered, and only PLUGIN_EVENT maps to a key name. Any
            // other id skips the meta-data check and falls through to the debuggable test.
            int pluginKey = TSConfig.getInstance(context).getPluginForEvent(StringDecryptor.decrypt(StringDecoder.decodeString("")));

            if (pluginKey > 0) {
                String keyName = null;
                switch (pluginKey) {
                    case PLUGIN_EVENT:
                        keyName = StringDecryptor.decrypt(StringDecoder.decodeString(""));
                        break;
                }
                if (keyName != null) {
                    verified = verifyMetaData(context, keyName);
                }
            }
            // This is the fallback when the meta-data check fails: a debuggable build is accepted,
            // and because verified is then true, later calls return immediately.
            if (!verified && isDebuggable(context)) {
                verified = true;
            }
        }
        return verified;
    }
}
