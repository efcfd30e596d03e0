/*
 * Exposes only getters, so implementations decide where each identifying value and the user locale
 * come from.
 */
package com.android.vending.api;

import java.util.Locale;

/**
 * User and device values that scope cache entries.
 */
public interface UserCacheContext {
    public abstract String getAid();

    public abstract String getClientId();

    public abstract String getSimOperatorNumericName();

    public abstract Locale getUserLocale();
}
