/*
 * Decides whether the host app may use the library by checking a hash stored in its manifest
 * meta-data. performLicenseCheck first probes for classes by reflection to pick an environment
 * key, then reads the expected hash from meta-data. It hashes a string built from that key and the
 * package name and compares the formatted result, retrying once with a known trailing package
 * segment removed. Results are kept in static fields (checked, cachedResult, metaDataFound) that
 * isLicensed reads, so a successful check is not repeated. Failures are logged in a boxed format
 * and reported through an ErrorNotifier posted to the main thread.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.utils.GlobalEnvSetting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseVerifier {

    // Decoded at class load; not read by this class
    private static final String firstDecodedValue = Application.decodeString("");
    private static final String secondDecodedValue = Application.decodeString("");
    private static final String thirdDecodedValue = Application.decodeString("");
    private static final String fourthDecodedValue = Application.decodeString("");
    private static final String fifthDecodedValue = Application.decodeString("");
    private static final String sixthDecodedValue = Application.decodeString("");
    private static final String seventhDecodedValue = Application.decodeString("");
    private static final String eighthDecodedValue = Application.decodeString("");
    private static final String ninthDecodedValue = Application.decodeString("");
    private static final String tenthDecodedValue = Application.decodeString("");
    private static final String eleventhDecodedValue = Application.decodeString("");
    private static final String twelfthDecodedValue = Application.decodeString("");
    private static final String thirteenthDecodedValue = Application.decodeString("");
    private static final String fourteenthDecodedValue = Application.decodeString("");
    private static final String fifteenthDecodedValue = Application.decodeString("");
    private static final String sixteenthDecodedValue = Application.decodeString("");
    private static final String seventeenthDecodedValue = Application.decodeString("");
    private static final String eighteenthDecodedValue = Application.decodeString("");
    private static final String nineteenthDecodedValue = Application.decodeString("");
    private static final String twentiethDecodedValue = Application.decodeString("");
    private static final String twentyFirstDecodedValue = Application.decodeString("");
    private static final String twentySecondDecodedValue = Application.decodeString("");
    private static final String twentyThirdDecodedValue = Application.decodeString("");

    // Package-name suffixes that are stripped for a second verification attempt
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString("")
    );

    /**
     * Created lazily by getHandler and then reused for every notifier that logError posts.
     */
    private static Handler mainHandler;
    /**
     * Set by markChecked before verification and cleared again on failure unless the application
     * flag is set, so a failed check runs again on the next isLicensed call.
     */
    private static boolean checked = false;
    /**
     * Set only by readMetaDataKey when a meta-data value is found; nothing in this class clears
     * it.
     */
    private static boolean metaDataFound = false;
    /**
     * Holds the last result of performLicenseCheck; isLicensed counts it only together with
     * checked and metaDataFound.
     */
    private static boolean cachedResult = false;

    /**
     * Bound to the main looper, so runnables posted here run on the main thread whatever thread
     * called logError.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Main entry point. Runs license verification if not already checked.
     * Returns true whenever the application flag read in {@link #hasApplicationFlag(Context)} is set.
     */
    public static boolean isLicensed(Context context) {
        // Skipped once a check has succeeded or has finished with the flag set, because checked
        // then stays true.
        if (!checked) {
            cachedResult = performLicenseCheck(context);
        }
        // The flag is read again on every call and can grant true even when verification failed;
        // otherwise true needs a finished check, a positive result and meta-data that was found.
        return hasApplicationFlag(context) || (checked && cachedResult && metaDataFound);
    }

    /**
     * Runs isLicensed for its side effects of checking, logging and notifying, and discards the
     * result.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    /**
     * Returns true only when the meta-data hash matches one of the package-name variants; each
     * failure path logs through logError and returns false.
     */
    private static boolean performLicenseCheck(Context context) {
        int masterKeyId;
        String masterKeyName;

        // 1) Determine key and id for the detected environment
        if (GlobalEnvSetting.isHms()) {
            masterKeyName = Application.decodeString("");
            masterKeyId = 4;
        } else if (hasFirstCandidateClasses()) {
            masterKeyName = Application.decodeString("");
            masterKeyId = 3;
        } else if (hasSecondCandidateClasses()) {
            masterKeyName = Application.decodeString("");
            masterKeyId = 4;
        } else if (hasThirdCandidateClasses()) {
            masterKeyName = Application.decodeString("");
            masterKeyId = 1;
        } else if (hasFourthCandidateClasses()) {
            masterKeyName = Application.decodeString("");
            masterKeyId = 2;
        } else if (hasFifthCandidateClass()) {
            masterKeyName = Application.decodeString("");
            masterKeyId = -1;
        } else {
            masterKeyName = Application.decodeString("");
            masterKeyId = -2;
        }
        TSLog.logger.debug(Application.decodeString("") + masterKeyId);
        String packageName = context.getPackageName();
        // 2) Read meta-data
        String keyData = readMetaDataKey(context);

        // Read before markChecked so that the failure paths below can decide whether to reset
        // checked.
        boolean flagSet = hasApplicationFlag(context);

        // 3) Mark checked
        markChecked();

        // Covers a missing bundle, a missing key and an unknown package, since readMetaDataKey
        // returns null for all of them; the message text differs between the two environment
        // branches.
        if (keyData == null) {
            String message = Application.decodeString("").replace(Application.decodeString(""), Application.decodeString(
                    (GlobalEnvSetting.isHms()) ? "" : ""
            ));
            logError(context, Application.decodeString(""), message);
            if (!flagSet) checked = false;
            return false;
        }

        // 4) Verify hash, first for the full package name, then without a known suffix
        try {
            if (verifySignatureHash(packageName, masterKeyName, keyData)) {
                return true;
            }
            // Example: if the name splits into three segments and the last one is in
            // knownSuffixes, the first two are rejoined and hashed again; otherwise only the full
            // name is tried.
            String[] parts = packageName.split(Application.decodeString(""));
            String lastPart = parts[parts.length - 1];

            if (knownSuffixes.contains(lastPart)) {
                String[] baseParts = Arrays.copyOf(parts, parts.length - 1);
                String packageNameWithoutSuffix = joinWithSeparator(Arrays.asList(baseParts), Application.decodeString(""));
                if (verifySignatureHash(packageNameWithoutSuffix, masterKeyName, keyData)) {
                    return true;
                }
            }

        } catch (Exception e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), TSLog.error(message));
        }

        // All variants failed
        String message = Application.decodeString("") + keyData;
        logError(context, Application.decodeString(""), message);

        if (!flagSet) checked = false;
        return false;
    }

    /**
     * Only ClassNotFoundException counts as absence; other errors thrown by Class.forName are not
     * caught here.
     */
    private static boolean isClassPresent(String proxiedName) {
        try {
            String className = proxiedName;
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Each probe returns true if either of its classes can be loaded.
     */
    private static boolean hasThirdCandidateClasses() {
        return (isClassPresent(Application.decodeString("")) || isClassPresent(Application.decodeString("")));
    }

    private static boolean hasFirstCandidateClasses() {
        return (isClassPresent(Application.decodeString("")) || isClassPresent(Application.decodeString("")));
    }

    private static boolean hasFourthCandidateClasses() {
        return (isClassPresent(Application.decodeString("")) || isClassPresent(Application.decodeString("")));
    }

    private static boolean hasFifthCandidateClass() {
        return isClassPresent(Application.decodeString(""));
    }

    private static boolean hasSecondCandidateClasses() {
        return isClassPresent(Application.decodeString(""));
    }

    private static void markChecked() {
        checked = true;
    }

    /**
     * Returns the string stored under an environment-specific meta-data key, or null when there is
     * no bundle, no matching key or the package lookup fails.
     */
    private static String readMetaDataKey(Context context) {

        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            String value = null;
            if (bundle == null) return null;

            // In this branch two keys are tried in order and the first present one wins; when
            // neither environment check matches, value stays null.
            if (GlobalEnvSetting.isGms()) {
                if (bundle.containsKey(Application.decodeString(""))) {
                    value = bundle.getString(Application.decodeString(""));
                } else if (bundle.containsKey(Application.decodeString(""))) {
                    value = bundle.getString(Application.decodeString(""));
                }
            } else if (GlobalEnvSetting.isHms()) {
                if (bundle.containsKey(Application.decodeString(""))) {
                    value = bundle.getString(Application.decodeString(""));
                }
            }
            // Bundle.getString yields null when the stored value is not a String, so such an entry
            // also lands in the null branch and leaves metaDataFound unchanged.
            if (value != null) {
                metaDataFound = true;
            } else {
                return null;
            }
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            logError(context, Application.decodeString(""), e.getMessage());
            return null;
        }
    }

    /**
     * Builds the input from the environment key, fixed pieces and the package name, hashes it,
     * formats the bytes and compares the text to expectedHash ignoring case; a null hash gives
     * false.
     */
    private static boolean verifySignatureHash(String packageName, String environmentKey, String expectedHash) {
        String str = environmentKey + Application.decodeString("") + packageName + Application.decodeString("")
                + Application.decodeString("");
        byte[] bytes = computeHashBytes(str);
        if (bytes != null) {
            StringBuilder formatted = new StringBuilder();
            // The number inserted into the format string is twice the byte count, e.g. 32 bytes
            // give 64.
            String format = Application.decodeString("") + (bytes.length * 2) + Application.decodeString("");
            // BigInteger with signum 1 treats the bytes as an unsigned magnitude, so a leading
            // byte with its high bit set does not produce a negative number.
            formatted.append(String.format(format, new BigInteger(1, bytes)));
            return formatted.toString().equalsIgnoreCase(expectedHash);
        }
        return false;
    }

    /**
     * Loads a class by name, gets an instance from a factory method invoked with the class as
     * receiver, and calls a method taking the input's bytes; any failure is logged and yields
     * null.
     */
    private static byte[] computeHashBytes(String input) {
        try {
            Class<?> clazz = Class.forName(Application.decodeString(""));
            Method factoryMethod = clazz.getMethod(Application.decodeString(""), String.class);
            Method computeMethod = clazz.getMethod(Application.decodeString(""), byte[].class);
            Object instance = factoryMethod.invoke(clazz, Application.decodeString(""));
            // The charset is named by a string, so an unknown name raises
            // UnsupportedEncodingException, which the generic catch handles.
            byte[] inputBytes = input.getBytes(Application.decodeString(""));
            return (byte[]) computeMethod.invoke(instance, inputBytes);
        } catch (ClassNotFoundException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (NoSuchMethodException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (IllegalAccessException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (InvocationTargetException e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        } catch (Exception e) {
            String message = Application.decodeString("") + e.getMessage();
            Log.e(Application.decodeString(""), message);
        }
        return null;
    }

    // Reads a flag constant of ApplicationInfo by reflection and tests it against the app's flags
    private static boolean hasApplicationFlag(Context context) {
        String pkgName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(pkgName, 0);
            try {
                // For a static field the object passed to getInt is ignored; the result is true
                // when any bit of the field's value is also set in appInfo.flags.
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                flagField.getInt(flagField);
                int flags = appInfo.flags;
                int flagValue = flagField.getInt(flagField);
                return (flags & flagValue) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached on every caught failure, so a flag that cannot be read counts as not set.
        return false;
    }

    /**
     * Uses the same class probes as performLicenseCheck in the same order, but without the
     * GlobalEnvSetting check, and returns the decoded label of the first match or a default.
     */
    public static String getEnvironmentLabel() {
        return Application.decodeString(hasFirstCandidateClasses() ? ""
                : hasSecondCandidateClasses() ? ""
                : hasThirdCandidateClasses() ? ""
                : hasFourthCandidateClasses() ? ""
                : hasFifthCandidateClass() ? ""
                : "");
    }

    /**
     * Logs a boxed block whose header joins the title and package name, adds an extra row when the
     * application flag is set, then posts an ErrorNotifier.
     */
    private static void logError(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        String headerTitle = title + Application.decodeString("") + packageName;
        sb.append(TSLog.header(headerTitle));
        sb.append(TSLog.boxRow(message));
        if (hasApplicationFlag(context)) {
            sb.append(TSLog.boxRow(Application.decodeString("")));
        }
        sb.append(Application.decodeString(""));

        String logString = sb.toString();
        Log.e(Application.decodeString(""), logString);

        // Posting instead of running directly lets callers on any thread trigger the notifier,
        // which then runs on the main thread.
        getHandler().post(new ErrorNotifier(context, title, message));
    }

    /**
     * Inserts the separator only between items, so an empty list gives an empty string and a
     * single item comes back unchanged.
     */
    private static String joinWithSeparator(List<String> parts, String separator) {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String part : parts) {
            if (first) {
                first = false;
            } else {
                result.append(separator);
            }
            result.append(part);
        }
        return result.toString();
    }
}
