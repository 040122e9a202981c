/*
 * Supplies device and network facts through overridable methods that each return a neutral
 * default: zero, false or an empty string. Subclasses override only what they can report, and
 * DEFAULT is an anonymous subclass that overrides nothing. Callers reach the active instance
 * through getCurrent, and setCurrent swaps it, falling back to DEFAULT when given null.
 */
package app.crypto;

import app.dispatch.HostTable;
import app.sdk.SdkService;
import app.settings.RetryPolicy;
import auth.AuthTask;
import auth.JsonStore;
import auth.RequestType;

public abstract class Environment2 {
    /**
     * Builds the request task as a RetryPolicy, passing this environment along with the payload,
     * SDK service and store.
     */
    public AuthTask createRequest(RequestType.Payload payload, SdkService sdk, JsonStore store) {
        return new RetryPolicy(payload, sdk, this, store);
    }
    public int getNetworkType() {
        return 0;
    }

    public boolean isWifi() {
        return false;
    }

    public int getSignalLevel() {
        return 0;
    }

    public String getOperatorName() {
        return "";
    }

    /**
     * This default ignores the HostTable argument.
     */
    public String getDeviceProperty(HostTable property) {
        return "";
    }

    public int getBatteryLevel() {
        return 0;
    }

    public boolean isCharging() {
        return false;
    }

    public boolean isBluetoothOn() {
        return false;
    }

    public boolean isGpsEnabled() {
        return false;
    }

    public boolean isRooted() {
        return false;
    }

    public boolean isEmulator() {
        return false;
    }

    public boolean isDebuggable() {
        return false;
    }
    public String getLanguage() {
        return "";
    }

    public String getCountryCode() {
        return "";
    }

    public String getBrand() {
        return "";
    }

    public String getManufacturer() {
        return "";
    }

    public String getModel() {
        return "";
    }

    public String getOsVersion() {
        return "";
    }

    public int getScreenWidth() {
        return 0;
    }

    public int getScreenHeight() {
        return 0;
    }

    public int getDpi() {
        return 0;
    }

    public int getOrientation() {
        return 0;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isDarkMode() {
        return false;
    }

    public int getStorageLevel() {
        return 0;
    }

    public boolean isTablet() {
        return false;
    }

    public boolean isAirplaneMode() {
        return false;
    }

    public boolean isMobileData() {
        return false;
    }

    public boolean isNfcEnabled() {
        return false;
    }

    public static final Environment2 DEFAULT = new Environment2() {
    };

    /**
     * The field is public and mutable. setCurrent turns a null argument into DEFAULT, but a direct
     * write to this field gets no such replacement.
     */
    public static Environment2 current = DEFAULT;

    public static void setCurrent(Environment2 environment) {
        current = environment == null ? DEFAULT : environment;
    }

    public static Environment2 getCurrent() {
        return current;
    }
}
