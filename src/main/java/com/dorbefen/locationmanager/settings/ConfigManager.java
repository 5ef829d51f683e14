/*
 * Keeps the runtime configuration in public static fields backed by SharedPreferences, driven by
 * the settings list of SettingDef entries. Each entry gives a key's type code, default, optional
 * minimum and optional custom setter. loadSettings takes a JSON config and, for each listed key,
 * coerces and clamps the value with parseJsonValue, routes it through applyCustomValue, assigns
 * the same-named static field with setFieldValue and persists it with writeSetting. saveDefaults
 * does the same with default values, and exportSettings reads the stored values back into JSON. A
 * separate path, verifySignature, compares a digest of the package name with a manifest meta-data
 * value and reports failures as a SettingsFailureEvent; prepare picks between that check and
 * saveDefaults from shared flags.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ServiceStatus;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in static fields shared by every caller in the process, and none of the methods
 * here synchronize access to them.
 */
public class ConfigManager {

    public static final long ALLOWED_AGE_NONE = 0L;

    public static String loggerName;

    public static final long MIN_TIME_S = 5L;

    public static final long SECOND_MILLIS = 1000L;
    public static final long TEN_SECONDS_MILLIS = 10000L;
    public static final long DEFAULT_INTERVAL_MILLIS = 10000L;
    public static final long MIN_INTERVAL_MILLIS = 1000L;

    public static final int DEFAULT_PERCENT = 75;
    public static final int SINGLE = 1;
    public static final int NO_LIMIT = -1;
    public static final int INVALID = -1;
    public static final int DEFAULT_LIMIT = 25;

    public static final Integer ONE_MINUTE_MILLIS = 60000;
    public static final Integer NONE = 0;
    public static final Integer DEFAULT_COUNT = NONE;
    public static final Integer ONE_MINUTE_SECONDS = 60;
    public static final Integer DEFAULT_SIZE = 25;
    public static final Float DEFAULT_MULTIPLIER = 1.0F;
    public static final Boolean DEFAULT_DISABLED = false;

    public static final boolean ENABLE_BY_DEFAULT = true;
    public static final boolean DISABLE_BY_DEFAULT = false;
    public static final boolean DEFAULT_ON = true;
    public static final boolean ON = true;
    public static final boolean DEFAULT_OFF = false;
    public static final boolean OFF = false;
    public static final boolean DISABLED = false;
    public static final boolean DEFAULT_FALSE = false;
    public static final boolean INACTIVE = false;
    public static final boolean NOT_SET = false;
    public static final boolean FALSE_FLAG = false;

    public static final String KEY_PREFIX = Application.decode("");

    public static final String SEPARATOR = Application.decode("");

    public static final String TAG_PREFIX = Application.decode("");

    public static final String HEADER_TEXT = Application.decode("");

    public static final String EMPTY_VALUE = "";

    public static final String EMPTY_KEY = "";

    public static final String ENCODING = Application.decode("");

    public static final String EMPTY_SUFFIX = "";

    public static final String BLANK = "";

    public static final String ALGORITHM = Application.decode("");

    private static final String DEBUG_TAG = Application.decode("");

    public static final String LOG_PREFIX = Application.decode("");

    public static final String LOG_SUFFIX = "";

    public static final String NONE_TEXT = "";

    public static final String INFO_TAG = Application.decode("");

    public static final String NO_VALUE = null;

    public static final int NONE_CODE = 0;
    public static final int ACK_CODE = 0;
    public static final Float DEFAULT_SCALE = 100.0F;

    public static final int UNSET = -1;

    // Setting value types
    private static final int STRING = 0;
    private static final int INTEGER = 1;
    private static final int FLOAT = 2;
    private static final int BOOLEAN = 3;
    private static final int LONG = 4;
    private static final int JSON_OBJECT = 5;
    private static final int JSON_ARRAY = 6;

    // SharedPreference instance
    private static SharedPreferences prefs;

    public static JSONObject defaultSettings;
    public static JSONObject remoteSettings;

    // Values can be String | Integer | Float | Boolean | Long | JSONObject | JSONArray
    public static ArrayList<SettingDef> settings = new ArrayList<>();
    /**
     * Rebuilt by each loadSettings call: it is cleared first, then each listed key found in the
     * incoming config is added before its value is parsed.
     */
    public static ArrayList<String> changedKeys = new ArrayList<String>();

    public static String uuid;

    /**
     * Pushed to TSLog at the end of loadSettings, after any config value for it has been assigned;
     * until then the verbose level applies.
     */
    public static Integer logLevel = TSLog.LOG_LEVEL_VERBOSE;

    /**
     * Like logLevel, this is handed to TSLog only after loadSettings has assigned the fields.
     */
    public static Integer maxHistory = 3;

    public static Float scale;
    public static Boolean debugLog;
    public static Float speedMultiplier;
    public static Long lastFixTime;
    public static Long lastKnownTime;
    public static Boolean verbose;
    public static String license;
    public static Float baseDistance;    // @see setBaseDistance.
    public static Integer timeout;
    /**
     * Read together with configChanged by isConfigChanged, and changed only through
     * setConfigLoaded.
     */
    private static boolean configLoaded = false;
    public static Boolean channelsSupported;
    public static Boolean useKalman;
    public static Boolean simulated;
    public static Boolean ageLimited;
    public static Float speedThreshold;
    public static String apiKey;
    public static String token;
    public static Boolean stationary;
    public static Long lastSyncTime;
    /**
     * Set by markBusy once verifySignature has obtained a digest instance, and read by prepare;
     * nothing in this class sets it back to false.
     */
    private static boolean busy = false;
    public static Integer allowedAge;
    public static String providerName;

    public static Boolean startOnBoot;

    /**
     * Read only by the condition in prepare.
     */
    private static boolean pendingSync = false;
    /**
     * When true, prepare runs verifySignature instead of the saveDefaults path.
     */
    private static boolean forceRefresh = false;
    /**
     * Set by readMetaData only when the manifest value is present.
     */
    private static boolean hasMetaData = false;
    private static boolean debuggable = false;  // Set from #isDebuggable
    /**
     * Becomes true when loadSettings finishes, and is reported by isSynced.
     */
    private static boolean synced = false;

    public static Boolean paused;

    public static Boolean sendUpdates;

    public static JSONObject pendingConfig;
    public static Integer maxRecords;
    public static Boolean batteryOptimized;

    public static Boolean headless;
    public static Long lastUpdate;
    public static String deviceId;
    public static Integer desiredAccuracy;
    public static Integer stopTimeout;
    public static String organizationId;
    public static Integer retryCount;
    public static Integer priority;
    public static Integer maxRetries;
    public static Integer batchSize;
    public static String host;
    public static String appId;
    public static Integer distanceFilter;
    public static String appIdOverride;
    public static String label;
    public static String environment;
    public static String configUrl;
    public static Boolean configChanged;
    public static Integer retryDelay;
    public static JSONArray geofences;
    public static String version;
    /**
     * Starts as false, so isStarted can unbox it before any setting assigns it; most other Boolean
     * fields stay null until setFieldValue or a setter fills them.
     */
    public static Boolean started = DEFAULT_DISABLED;
    public static Boolean keepAlive;
    public static Long startTime;
    public static Integer accuracyLevel;
    public static Integer heartbeatInterval;
    public static Boolean enabled;
    public static Boolean idle;
    public static Boolean gpsEnabled;
    public static Long lastHeartbeat;
    public static ArrayList<Integer> activityTypes;
    public static Boolean scheduled;
    public static Boolean trackingEnabled;
    public static Boolean logging;
    public static Boolean moving;

    public static final Float minSpeed = 10.0F;

    /**
     * On API 26 or later this forces the flag to true. On older versions it keeps whatever was
     * assigned, and a null value reads as false through Boolean.TRUE.equals.
     */
    private static boolean isChannelsSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelsSupported = true;
        }
        return Boolean.TRUE.equals(channelsSupported);
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static long getLastUpdate() {
        return lastUpdate;
    }

    private static String getDeviceId() {
        // An empty id is reported as null, so callers see one value for "no id".
        return (!deviceId.isEmpty()) ? deviceId : null;
    }

    private static JSONObject getDefaultSettings() {
        return defaultSettings;
    }

    private static String getUuid() {
        return uuid;
    }

    private static Integer getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static String getLicense() {
        // A null license is replaced by a decoded fallback string; the field itself stays null.
        if (license == null) { return Application.decode(""); }
        return license;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static String getOrganizationId() {
        return (!organizationId.isEmpty()) ? organizationId : null;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static String getLoggerName() {
        // The name is accepted only if it matches one of two decoded names, ignoring case. Any
        // other name is logged as a warning and replaced in the field by a decoded default, so
        // later calls return that default without warning again.
        if (loggerName.equalsIgnoreCase(Application.decode("")) || loggerName.equalsIgnoreCase(Application.decode(""))) {
            return loggerName;
        }
        TSLog.logger.warn(TSLog.warn(Application.decode("") + loggerName));
        loggerName = Application.decode("");

        return loggerName;
    }

    private static int getLogLevel() { return logLevel; }
    private static int getMaxHistory() { return maxHistory; }

    private static int getPriority() {
        return priority;
    }

    private static int getMaxRetries() {
        return maxRetries;
    }

    private static Integer getAllowedAge() {
        return allowedAge;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static String getHost() {
        return host;
    }

    private static String getAppId() {
        return appId;
    }

    private static String getToken() {
        return token;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    private static String getEffectiveAppId() {
        // A non-empty override wins. With an empty override the plain appId is returned, so the
        // override must not be null.
        return (!appIdOverride.isEmpty()) ? appIdOverride : appId;
    }

    private static float calculateDistance (float distance) {
        // Non-positive input, or sendUpdates being true, returns baseDistance without any scaling.
        if (distance <= 0 || isSendUpdates()) {
            return baseDistance;
        }

        // Round to whole steps of 5
        distance = (float) (Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);

        if (distance < 0) {
            distance = 0;
        }
        // Worked example: distance 7.4 gives floor(1.48 + 0.5) = 1, and with baseDistance 10 and
        // scale 2 the result is 10 + 10 * 2 * 1 = 30.
        return baseDistance + baseDistance * scale * distance;
    }

    private static long getLastFixTime() {
        return lastFixTime;
    }

    private static Boolean containsChangedKey(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Reads a stored value with the SharedPreferences getter that matches the type code, falling
     * back to the setting's default when the key is absent. An unknown type code returns null.
     */
    private static Object readPreference(SettingDef setting) {
        Object value = null;

        try {
            switch (setting.type) {
                case STRING:
                    value = prefs.getString(setting.key, (setting.defaultValue != null) ? setting.defaultValue.toString() : null);
                    break;
                case INTEGER:
                    // The default is cast to the matching box type, so a default of the wrong type
                    // lands in the ClassCastException branch below together with stored values of
                    // the wrong type.
                    value = prefs.getInt(setting.key, (Integer) setting.defaultValue);
                    break;
                case LONG:
                    value = prefs.getLong(setting.key, (Long) setting.defaultValue);
                    break;
                case FLOAT:
                    value = prefs.getFloat(setting.key, (Float) setting.defaultValue);
                    break;
                case BOOLEAN:
                    value = prefs.getBoolean(setting.key, (Boolean) setting.defaultValue);
                    break;
                case JSON_OBJECT:
                    try {
                        // JSON settings are stored as text by writeSetting and re-parsed here.
                        // Unparseable text is logged and replaced by an empty object or array
                        // rather than the default.
                        value = new JSONObject(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case JSON_ARRAY:
                    try {
                        value = new JSONArray(prefs.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            // SharedPreferences throws ClassCastException when the stored value has a different
            // type than the getter asks for; the default is returned in that case.
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("")));

            value = setting.defaultValue;
        }
        return value;
    }

    /**
     * Lets a setting route its value through a static ConfigManager method named by methodName,
     * found by reflection with the boxed parameter type for the setting's type. A null value is
     * replaced by the default first, and a setting without methodName returns the value unchanged.
     */
    private static Object applyCustomValue(Object value, SettingDef setting) {
        if (value == null) {
            value = setting.defaultValue;
        }
        if (setting.methodName == null) { return value; }

        try {
            Method method = null;

            // Only STRING, INTEGER, LONG and FLOAT look up a method. For any other type with a
            // methodName, method stays null and the default is returned instead of the incoming
            // value.
            switch (setting.type) {
                case STRING:
                    method = ConfigManager.class.getDeclaredMethod(setting.methodName, String.class);
                    break;
                case INTEGER:
                    method = ConfigManager.class.getDeclaredMethod(setting.methodName, Integer.class);
                    break;
                case LONG:
                    method = ConfigManager.class.getDeclaredMethod(setting.methodName, Long.class);
                    break;
                case FLOAT:
                    method = ConfigManager.class.getDeclaredMethod(setting.methodName, Float.class);
                    break;
            }
            if (method != null) {
                method.setAccessible(true);
                Object result = method.invoke(null, value);
                // A void method such as setMaxRecords(Integer) only causes a side effect, and the
                // incoming value passes through unchanged. A non-void method's return value
                // replaces it.
                if (method.getReturnType() != void.class) { value = result; }
            } else {
                value = setting.defaultValue;
            }
            return value;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Any reflection failure is logged and yields null, which callers then assign to the field
        // as is.
        return null;
    }

    /**
     * The caller must check config.has(key) first, because config.get throws JSONException for a
     * missing key.
     */
    private static Object parseJsonValue(JSONObject config, SettingDef setting) throws JSONException {
        Object value = config.get(setting.key);

        // A JSON null is held as JSONObject.NULL, whose equals(null) is true, so an explicit null
        // in the config falls back to the default.
        if (value.equals(null)) {
            return setting.defaultValue;
        }

        try {
            // The typed getters coerce where JSON allows it, for example the string "12" read as
            // INTEGER becomes 12 and 12.7 becomes 12. Values that cannot be coerced are logged and
            // replaced by the default. STRING and JSON types keep the raw object.
            switch (setting.type) {
                case INTEGER:
                    value = config.getInt(setting.key);
                    break;
                case FLOAT:
                    value = (float) config.getDouble(setting.key);
                    break;
                case BOOLEAN:
                    value = config.getBoolean(setting.key);
                    break;
                case LONG:
                    value = config.getLong(setting.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value + Application.decode("") + setting.defaultValue + Application.decode("")));
            return setting.defaultValue;
        }

        // Only the numeric types are clamped. A value below minValue is raised to it; values above
        // it are never capped.
        if (setting.minValue == null) { return value; }

        Object minimalValue = null;
        switch (setting.type) {
            case INTEGER:
                // Worked example: an INTEGER setting with minValue 1000 that receives 500 is
                // logged and stored as 1000, while 1500 passes unchanged.
                minimalValue = (((Integer)value) < (Integer)setting.minValue) ? setting.minValue : null;
                break;
            case FLOAT:
                minimalValue = (((Float)value) < (Float)setting.minValue) ? setting.minValue : null;
                break;
            case LONG:
                minimalValue = (((Long)value) < (Long)setting.minValue) ? setting.minValue : null;
                break;
        }
        if (minimalValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + setting.key + Application.decode("") + value + Application.decode("") + minimalValue));
            value = minimalValue;
        }

        return value;
    }

    private static float getScale() { return scale; }
    private static float getSpeedMultiplier() { return speedMultiplier; }
    public static final float defaultScale = 100.0F;
    private static float getBaseDistance() { return baseDistance; }


    public static final int maxAttempts = 5;
    public static final int retryLimit = 3;


    private static void setMaxRecords(Integer maxRecords) {
        ConfigManager.maxRecords = maxRecords;
    }

    /**
     * Each type code is written with the matching putter, and JSON types are saved as their
     * toString text. A type code outside the seven writes nothing. The editor is only filled here,
     * and the caller applies it.
     */
    private static void writeSetting(Object value, SettingDef setting, SharedPreferences.Editor editor) {
        switch(setting.type) {
            case STRING:
                editor.putString(setting.key, (value != null) ? value.toString() : null);
                break;
            case INTEGER:
                editor.putInt(setting.key, (Integer) value);
                break;
            case LONG:
                editor.putLong(setting.key, (Long) value);
                break;
            case FLOAT:
                editor.putFloat(setting.key, (Float) value);
                break;
            case BOOLEAN:
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            case JSON_OBJECT:
            case JSON_ARRAY:
                editor.putString(setting.key, value.toString());
                break;
        }
    }

    private static void markBusy() { busy = true; }

    /**
     * Logs a boxed failure message to the Android log and posts it to the default EventBus, so any
     * subscriber to SettingsFailureEvent receives the same two texts.
     */
    private static void reportFailure(String errorMessage, String message) {

        // On debuggable builds both texts are replaced by fixed decoded strings before they are
        // logged or posted.
        if (debuggable) {
            errorMessage = Application.decode("");
            message = Application.decode("");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(errorMessage));
        sb.append(TSLog.boxRow(message));
        Log.i(Application.decode(""), sb.toString());

        EventBus.getDefault().post(new SettingsFailureEvent(errorMessage, message));
    }

    /**
     * Only settings without skipJson that are present in config are touched. Absent keys keep
     * their field and stored values.
     */
    private static void loadSettings(JSONObject config) {
        changedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0;i<settings.size();i++) {
            SettingDef setting = settings.get(i);
            if (setting.skipJson) continue;

            if (config.has(setting.key)) {
                try {
                    changedKeys.add(setting.key);
                    Object value = parseJsonValue(config, setting);
                    // The field gets the custom-applied value; the parsed value is what gets stored.
                    setFieldValue(applyCustomValue(value, setting), setting);
                    writeSetting(value, setting, editor);
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
        // This runs after the loop so that log level and history values from this config take
        // effect immediately.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        // apply() writes asynchronously, so synced is true once the fields are assigned, even if
        // the disk write has not finished.
        editor.apply();
        synced = true;
    }

    private static void setConfigLoaded(boolean loaded) {
        configLoaded = loaded;
    }

    private static boolean isVerified(Context context) {
        return verifySignature(context);
    }

    private static String getLabel() {
        return label;
    }

    // Maps a desired accuracy value onto a location request priority.
    private static Integer translateAccuracy(Integer accuracy) {
        // Worked example: 10 maps to balanced power, 100 to low power, and 1000 or 3000 to
        // passive. An unlisted value such as 50 also maps to balanced, and a null accuracy throws
        // NullPointerException when the switch unboxes it.
        switch (accuracy) {
            case -2:
            case -1:
            case 0:
                return Priority.PRIORITY_HIGH_ACCURACY;
            case 10:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            case 100:
                return Priority.PRIORITY_LOW_POWER;
            case 1000:
            case 3000:
                return Priority.PRIORITY_PASSIVE;
            default:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * Chooses between the digest check and writing defaults. The result of verifySignature is not
     * used here.
     */
    private static void prepare(Context context) {
        if (forceRefresh) {
            verifySignature(context);
        } else if (!isDebuggable(context) && (!busy || !pendingSync || !hasMetaData)) {
            saveDefaults();
        }
    }

    // Assigns the static field whose name matches the setting key.
    private static void setFieldValue(Object value, SettingDef setting) {
        try {
            // Only fields declared directly on ConfigManager are found, and the null target means
            // a static field. A key with no same-named field is logged and assigns nothing.
            Field field = ConfigManager.class.getDeclaredField(setting.key);
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + setting.key));
            e.printStackTrace();
        }
    }

    private static void setLastUpdate(long millis) {
        // The field is updated before the asynchronous write, so reads in this process see the new
        // value at once. The setters below follow the same order under their own decoded keys.
        lastUpdate = millis;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), lastUpdate);
        editor.apply();
    }
    private static void setSpeedThreshold(Float speedThreshold) {
        ConfigManager.speedThreshold = speedThreshold;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), speedThreshold);
        editor.apply();
    }

    private static void setPaused(Boolean paused) {
        ConfigManager.paused = paused;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), paused);
        editor.apply();
    }

    private static void setBaseDistance(float baseDistance) {
        // Unlike the neighbouring setters, this only updates the field and does not persist the
        // value.
        ConfigManager.baseDistance = baseDistance;
    }

    private static void setEnvironment(String environment) {
        ConfigManager.environment = environment;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), environment);
        editor.apply();
    }
    private static void setStartOnBoot(boolean startOnBoot) {
        ConfigManager.startOnBoot = startOnBoot;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), startOnBoot);
        editor.apply();
    }

    private static boolean isSimulated() { return simulated; }

    private static String getProviderName() { return providerName; }

    /**
     * Each case returns its own input, and any other value falls through to the final return, so
     * every non-null input comes back unchanged. A null input throws when it is unboxed.
     */
    private static Integer normalizeState(Integer stateNumber) {
        switch (stateNumber) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
        }
        return stateNumber;
    }
    private static Float getSpeedThreshold() { return speedThreshold; }
    private static String readMetaData(Context context) {
        try {
            // Reads a string from the application's manifest meta-data under a decoded key. A
            // missing package, missing meta-data or missing key all yield null.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {

                String value = ai.metaData.getString(Application.decode(""));

                // hasMetaData is set only on success, so earlier failed lookups leave it as it
                // was.
                if (value == null) { return null; }

                hasMetaData = true;
                return value;
            }
        } catch (PackageManager.NameNotFoundException e2) {
        }
        return null;
    }

    private static void setConfigUrl(String configUrl) {
        ConfigManager.configUrl = configUrl;
    }

    private static void setVerbose(boolean verbose) {
        ConfigManager.verbose = verbose;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), verbose);
        editor.apply();
    }

    private static boolean isConfigChanged() {
        // True only when a change is flagged and the config has not yet been marked loaded.
        return (configChanged && !configLoaded);
    }

    private static Integer getRetryDelay() {
        return retryDelay;
    }

    private static ArrayList<Integer> parseActivityTypes(String types) {
        ArrayList<Integer> list = new ArrayList<>();
        // Characters matching a decoded pattern are stripped, then the text is split on a decoded
        // pattern. Each token is matched case-insensitively to a DetectedActivity constant.
        String normalizedTypes = types.replaceAll(Application.decode(""), "");
        List<String> typesArray = Arrays.asList(normalizedTypes.split(Application.decode("")));
        for (String typeName : typesArray) {
            if (typeName.equalsIgnoreCase(Application.decode(""))) {
                list.add(DetectedActivity.IN_VEHICLE);
            } else if (typeName.equalsIgnoreCase(Application.decode(""))) {
                list.add(DetectedActivity.ON_BICYCLE);
            } else if (typeName.equalsIgnoreCase(Application.decode(""))) {
                list.add(DetectedActivity.ON_FOOT);
            } else if (typeName.equalsIgnoreCase(Application.decode(""))) {
                list.add(DetectedActivity.RUNNING);
            } else if (typeName.equalsIgnoreCase(Application.decode(""))) {
                list.add(DetectedActivity.WALKING);
            } else {
                // Unrecognised names are logged and skipped. Repeated names are added again, so
                // the list can hold duplicates.
                TSLog.logger.warn(TSLog.error(Application.decode("") + typeName));
            }
        }
        return list;
    }

    private static boolean isDebuggable(Context ctx) {
        String packageName = ctx.getPackageName();
        try {
            Field field;
            int targetFlag;

            try {
                // Looks up a static int flag constant on ApplicationInfo by its decoded name and
                // tests it against this package's flags.
                field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                int flags = ctx.getPackageManager().getApplicationInfo(packageName, 0).flags;
                // For a static field the object passed to getInt is ignored, and the masked bit
                // decides the result.
                targetFlag = field.getInt(field);
                return ((flags & targetFlag) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package, or a failed field lookup or access, gives false, so such builds
            // take the non-debuggable path in prepare.
            return false;
        }
        return false;
    }

    private static JSONObject getPendingConfig() {
        return pendingConfig;
    }

    private static boolean isUseKalman() {
        return useKalman;
    }

    public static boolean isServiceRunning(Context context) {
        return ServiceStatus.isRunning(context);
    }

    private static boolean isAgeLimited() {
        // Both conditions are needed, so an allowedAge of 0 disables the limit even when
        // ageLimited is true.
        return (ageLimited) && (allowedAge != 0);
    }

    private static Integer getTimeout() {
        return timeout;
    }

    public static void ensureServiceRunning(Context context) {
        ServiceStatus.ensureRunning(context);
    }

    private static JSONArray getGeofences() {
        return geofences;
    }

    private static String getVersion() {
        return version;
    }

    /**
     * Returns true only when a digest built from the package name matches the manifest value.
     * Every failure path reports through reportFailure before returning false.
     */
    private static boolean verifySignature(Context ctx) {
        // Assigned first so that each reportFailure call below already knows whether to use the
        // debug texts.
        debuggable = isDebuggable(ctx);

        String alien_id = ctx.getPackageName();
        String addr = readMetaData(ctx);
        // Without the manifest value there is nothing to compare, so this fails before any digest
        // work.
        if (addr == null) {
            reportFailure(Application.decode(""), Application.decode(""));
            return false;
        }
        MessageDigest dlg;
        try {
            dlg = MessageDigest.getInstance(Application.decode(""));
        } catch (Exception t) {
            reportFailure(Application.decode(""), alien_id);
            return false;
        }
        // From this point the busy flag seen by prepare stays set, whether or not the comparison
        // succeeds.
        markBusy();
        try {
            // The input is the package name followed by two decoded strings, encoded with a
            // decoded charset.
            byte[] trux = dlg.digest((alien_id + Application.decode("") + Application.decode("")).getBytes(Application.decode("")));
            // BigInteger with signum 1 reads the digest bytes as a non-negative number even when
            // the first byte has its high bit set. The width term is twice the byte count, for
            // example 64 for a 32-byte digest.
            String thinks = String.format(Application.decode("") + (trux.length * 2) + Application.decode(""), new BigInteger(1, trux));

            // The comparison ignores case, so upper- and lower-case forms of the same text in the
            // manifest both match.
            if (thinks.equalsIgnoreCase(addr)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decode("")));
        }
        // Both a mismatch and an exception during hashing or formatting end up here.
        reportFailure(Application.decode(""), alien_id);
        return false;
    }

    private static boolean isVerbose() {
        return verbose;
    }

    private static boolean isStarted() {
        return started;
    }

    private static boolean isKeepAlive() {
        return keepAlive;
    }

    private static long getStartTime() {
        return startTime;
    }

    /**
     * Builds JSON from what is actually stored, not from the fields. Keys never written to
     * preferences are left out.
     */
    private static JSONObject exportSettings() {
        JSONObject data = new JSONObject();

        for (int i=0;i<settings.size();i++) {

            SettingDef setting = settings.get(i);

            if (!prefs.contains(setting.key)) {
                continue;
            }
            Object value = readPreference(setting);

            // Worked example: a stored 0.1f becomes Double 0.1 through its string form, whereas a
            // direct widening would give 0.10000000149011612.
            if (setting.type == FLOAT) {
                // Float -> Double via its string form
                value = Double.valueOf(value.toString());
            }

            try {
                // A put that throws for one key, such as a non-finite number, is logged, and the
                // remaining keys are still exported.
                data.put(setting.key, value);
            } catch (JSONException ex) {
                ex.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decode("") + setting.key + Application.decode("")), ex);
            }
        }
        return data;
    }

    private static Integer getAccuracyLevel() {
        return accuracyLevel;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static boolean isConfigLoaded() {
        return configLoaded;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    private static boolean isSendUpdates() {
        return sendUpdates;
    }

    private static boolean isIdle() {
        return idle;
    }

    private static boolean isGpsEnabled() {
        return gpsEnabled;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static String getEnvironment() {
        return environment;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isStationary() {
        return stationary;
    }

    private static String getConfigUrl() {
        return configUrl;
    }

    private static boolean isStartOnBoot() {
        return startOnBoot;
    }

    private static void doNothing() {

    }

    private static JSONObject getRemoteSettings() {
        return remoteSettings;
    }

    public static boolean isSynced() {
        return synced;
    }

    private static long getLastKnownTime() {
        return lastKnownTime;
    }

    private static boolean isEnvironmentDefault() {
        return environment.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isDebugLog() {
        return debugLog;
    }

    private static void logSettings() {
        // Logs the stored settings as two-space-indented JSON between a header and a decoded
        // footer, both at info level.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            JSONObject data = exportSettings();
            sb.append(data.toString(2));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isScheduled() {
        return scheduled;
    }

    /**
     * Writes the default of every listed setting whose key is not stored yet, and also of every
     * setting without keepIfSet, even when a value is already stored.
     */
    private static void saveDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0;i<settings.size();i++) {
            SettingDef setting = settings.get(i);
            // A keepIfSet setting with a stored value is skipped entirely, so its static field is
            // not assigned here and keeps its current value.
            if (!prefs.contains(setting.key) || !setting.keepIfSet) {
                Object value = applyCustomValue(setting.defaultValue, setting);
                setFieldValue(value, setting);
                // As in loadSettings, the field takes the custom-applied value while the raw
                // default is what gets persisted.
                writeSetting(setting.defaultValue, setting, editor);
            }
        }
        editor.apply();
    }

    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static boolean isLogging() {
        return logging;
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    /**
     * Like the other primitive-returning getters, this unboxes its field, so calling it before the
     * field is assigned throws NullPointerException.
     */
    private static boolean isMoving() {
        return moving;
    }
}
