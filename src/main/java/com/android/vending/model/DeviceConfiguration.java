/*
 * Describes the device to the server as a DEVICE_CONFIGURATION_PROTO. Nested enums turn android
 * Configuration values into proto enum values, and anything unmatched falls back to UNDEFINED. The
 * setters write those values, plus plain ints, booleans and repeated library and feature strings,
 * into one shared ProtoBuf. hashCode walks the same proto so a saved hash can tell whether the
 * configuration changed since it was last sent.
 */
package com.android.vending.model;

import android.content.res.Configuration;

import com.google.common.io.protocol.ProtoBuf;

/**
 * The device's hardware and software configuration, backed by a DEVICE_CONFIGURATION_PROTO.
 */
public class DeviceConfiguration {

    /** Touch screen kinds, from Configuration.touchscreen values. */
    public enum TouchScreen {
        UNDEFINED(Configuration.TOUCHSCREEN_UNDEFINED,
                DeviceConfigurationProto.TOUCH_SCREEN_UNDEFINED_TOUCH_SCREEN),
        NOTOUCH(Configuration.TOUCHSCREEN_NOTOUCH, DeviceConfigurationProto.TOUCH_SCREEN_NOTOUCH),
        STYLUS(Configuration.TOUCHSCREEN_STYLUS, DeviceConfigurationProto.TOUCH_SCREEN_STYLUS),
        FINGER(Configuration.TOUCHSCREEN_FINGER, DeviceConfigurationProto.TOUCH_SCREEN_FINGER);

        /**
         * Each constant pairs the Configuration value it matches with the proto value written by
         * setTouchScreen. The two sets of numbers are independent of each other.
         */
        private final int mConfigurationValue;
        private final int mProtoValue;

        private TouchScreen(int configurationValue, int protoValue) {
            mConfigurationValue = configurationValue;
            mProtoValue = protoValue;
        }

        /** Unknown values give UNDEFINED. */
        public static TouchScreen fromConfigurationValue(int value) {
            // A linear scan in which the first constant whose Configuration value equals the
            // argument wins, so these values must stay unique.
            for (TouchScreen touchScreen : values()) {
                if (touchScreen.mConfigurationValue == value) {
                    return touchScreen;
                }
            }
            return UNDEFINED;
        }
    }

    /** Keyboard kinds, from Configuration.keyboard values. */
    public enum Keyboard {
        UNDEFINED(Configuration.KEYBOARD_UNDEFINED,
                DeviceConfigurationProto.KEYBOARD_UNDEFINED_KEYBOARD),
        NOKEYS(Configuration.KEYBOARD_NOKEYS, DeviceConfigurationProto.KEYBOARD_NOKEYS),
        QWERTY(Configuration.KEYBOARD_QWERTY, DeviceConfigurationProto.KEYBOARD_QWERTY),
        TWELVE_KEY(Configuration.KEYBOARD_12KEY, DeviceConfigurationProto.KEYBOARD_TWELVE_KEY);

        private final int mConfigurationValue;
        private final int mProtoValue;

        private Keyboard(int configurationValue, int protoValue) {
            mConfigurationValue = configurationValue;
            mProtoValue = protoValue;
        }

        /**
         * Any value not listed returns UNDEFINED rather than null, so callers never need a null
         * check.
         */
        public static Keyboard fromConfigurationValue(int value) {
            for (Keyboard keyboard : values()) {
                if (keyboard.mConfigurationValue == value) {
                    return keyboard;
                }
            }
            return UNDEFINED;
        }
    }

    /** Navigation kinds, from Configuration.navigation values. */
    public enum Navigation {
        UNDEFINED(Configuration.NAVIGATION_UNDEFINED,
                DeviceConfigurationProto.NAVIGATION_UNDEFINED_NAVIGATION),
        NONAV(Configuration.NAVIGATION_NONAV, DeviceConfigurationProto.NAVIGATION_NONAV),
        DPAD(Configuration.NAVIGATION_DPAD, DeviceConfigurationProto.NAVIGATION_DPAD),
        TRACKBALL(Configuration.NAVIGATION_TRACKBALL, DeviceConfigurationProto.NAVIGATION_TRACKBALL),
        WHEEL(Configuration.NAVIGATION_WHEEL, DeviceConfigurationProto.NAVIGATION_WHEEL);

        /**
         * mProtoValue is what setNavigation writes, and mConfigurationValue is used only for the
         * lookup below.
         */
        private final int mConfigurationValue;
        private final int mProtoValue;

        private Navigation(int configurationValue, int protoValue) {
            mConfigurationValue = configurationValue;
            mProtoValue = protoValue;
        }

        public static Navigation fromConfigurationValue(int value) {
            for (Navigation navigation : values()) {
                if (navigation.mConfigurationValue == value) {
                    return navigation;
                }
            }
            return UNDEFINED;
        }
    }

    /** Screen sizes, from the size bits of Configuration.screenLayout. */
    public enum ScreenLayoutSize {
        UNDEFINED(Configuration.SCREENLAYOUT_SIZE_UNDEFINED,
                DeviceConfigurationProto.SCREEN_LAYOUT_UNDEFINED_SCREEN_LAYOUT),
        SMALL(Configuration.SCREENLAYOUT_SIZE_SMALL, DeviceConfigurationProto.SCREEN_LAYOUT_SMALL),
        NORMAL(Configuration.SCREENLAYOUT_SIZE_NORMAL,
                DeviceConfigurationProto.SCREEN_LAYOUT_NORMAL),
        LARGE(Configuration.SCREENLAYOUT_SIZE_LARGE, DeviceConfigurationProto.SCREEN_LAYOUT_LARGE);

        private final int mConfigurationValue;
        private final int mProtoValue;

        private ScreenLayoutSize(int configurationValue, int protoValue) {
            mConfigurationValue = configurationValue;
            mProtoValue = protoValue;
        }

        /**
         * Takes the whole screenLayout bit field. Sizes the proto has no value for, such as
         * xlarge, give UNDEFINED.
         */
        public static ScreenLayoutSize fromConfigurationValue(int screenLayout) {
            // The mask strips the other screenLayout bits so only the size is compared.
            // SCREENLAYOUT_SIZE_LARGE combined with SCREENLAYOUT_LONG_YES still matches LARGE.
            int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            for (ScreenLayoutSize layoutSize : values()) {
                if (layoutSize.mConfigurationValue == size) {
                    return layoutSize;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * The single proto that all setters write to and hashCode reads. When the caller supplies it,
     * writes also show up in the caller's object.
     */
    private final ProtoBuf mProtoBuf;

    public DeviceConfiguration() {
        this(new ProtoBuf(ApiDefsMessageTypes.DEVICE_CONFIGURATION_PROTO));
    }

    /**
     * Wraps the given proto as it is, keeping its current fields, and later setters overwrite
     * them.
     */
    public DeviceConfiguration(ProtoBuf protoBuf) {
        mProtoBuf = protoBuf;
    }

    public ProtoBuf getProtoBuf() {
        return mProtoBuf;
    }

    /**
     * Returns this so calls can chain. The screen layout, boolean and add setters below return
     * void and end a chain.
     */
    public DeviceConfiguration setTouchScreen(TouchScreen touchScreen) {
        mProtoBuf.setInt(DeviceConfigurationProto.TOUCH_SCREEN, touchScreen.mProtoValue);
        return this;
    }

    public DeviceConfiguration setKeyboard(Keyboard keyboard) {
        mProtoBuf.setInt(DeviceConfigurationProto.KEYBOARD, keyboard.mProtoValue);
        return this;
    }

    public DeviceConfiguration setNavigation(Navigation navigation) {
        mProtoBuf.setInt(DeviceConfigurationProto.NAVIGATION, navigation.mProtoValue);
        return this;
    }

    public DeviceConfiguration setGlEsVersion(int glEsVersion) {
        mProtoBuf.setInt(DeviceConfigurationProto.GL_ES_VERSION, glEsVersion);
        return this;
    }

    public DeviceConfiguration setScreenDensity(int screenDensity) {
        mProtoBuf.setInt(DeviceConfigurationProto.SCREEN_DENSITY, screenDensity);
        return this;
    }

    /**
     * Takes the enum, not the raw screenLayout, so convert with
     * ScreenLayoutSize.fromConfigurationValue first.
     */
    public void setScreenLayoutSize(ScreenLayoutSize screenLayoutSize) {
        mProtoBuf.setInt(DeviceConfigurationProto.SCREEN_LAYOUT, screenLayoutSize.mProtoValue);
    }

    public void setHasHardKeyboard(boolean hasHardKeyboard) {
        mProtoBuf.setBool(DeviceConfigurationProto.HAS_HARD_KEYBOARD, hasHardKeyboard);
    }

    public void setHasFiveWayNavigation(boolean hasFiveWayNavigation) {
        mProtoBuf.setBool(DeviceConfigurationProto.HAS_FIVE_WAY_NAVIGATION, hasFiveWayNavigation);
    }

    /**
     * A repeated field where each call appends, so adding the same library twice stores it twice
     * and changes hashCode.
     */
    public void addSystemSharedLibrary(String library) {
        mProtoBuf.addString(DeviceConfigurationProto.SYSTEM_SHARED_LIBRARY, library);
    }

    public void addSystemAvailableFeature(String feature) {
        mProtoBuf.addString(DeviceConfigurationProto.SYSTEM_AVAILABLE_FEATURE, feature);
    }

    /**
     * Built from the field values only (String.hashCode of each), so it is the same on every
     * launch for the same configuration; the saved hash decides whether to send it again.
     */
    @Override
    public int hashCode() {
        // The usual 17 and 31 accumulation, where int overflow simply wraps.
        int hash = 17;
        // Relies on the field numbers from TOUCH_SCREEN to SYSTEM_AVAILABLE_FEATURE forming one
        // unbroken range. A field numbered outside it is left out of the hash.
        for (int field = DeviceConfigurationProto.TOUCH_SCREEN;
                field <= DeviceConfigurationProto.SYSTEM_AVAILABLE_FEATURE; field++) {
            int count = mProtoBuf.getCount(field);
            // The count goes in before the values, so moving a string from one repeated field to
            // the next changes the hash. With every field empty, each step is just hash = 31 *
            // hash, starting from 17.
            hash = 31 * hash + count;
            for (int i = 0; i < count; i++) {
                hash = 31 * hash + mProtoBuf.getString(field, i).hashCode();
            }
        }
        return hash;
    }
}
