/*
 * Stores a downloaded billing parameter set in shared preferences as base64-encoded protobuf
 * bytes, and picks the parameter matching the current SIM operator. The chosen parameter is cached
 * in static fields shared by all instances and guarded by the class lock. saveBillingParameters
 * writes the preferences and then refreshes the cache; getBillingParameter returns the cached
 * value or reads the preferences back once. A null result is cached too, so later calls return
 * null without rereading until the next save. Null comes from a missing or mismatched version,
 * failed decoding, an absent SIM operator or no matching parameter.
 */
package com.android.vending.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.BillingParameter;
import com.android.vending.model.BillingParameter.BillingParameterSet;
import com.android.vending.util.Base64;
import com.android.vending.util.Base64DecoderException;
import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * In-memory cache of the appropriate billing parameters for the current sim.
 */
public class BillingParametersService {
    /**
     * Static, so the cache is shared across instances and lasts as long as the class stays loaded.
     */
    private static boolean sBillingParameterIsCached;
    private static BillingParameter sBillingParameter;

    private static final String BILLING_PARAMS_VERSION_KEY = "params_version";
    private static final String BILLING_PARAMS_KEY = "params";
    /**
     * Stored next to the parameters; readBillingParameters treats any other stored value,
     * including none, as no saved parameters.
     */
    private static final int BILLING_PARAMS_VERSION_VALUE = 1;
    private static final String BILLING_PREFS = "billing_prefs";

    public void saveBillingParameters(Context context,
                                      BillingParameterSet billingParameters) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            billingParameters.getProto().outputTo(baos);
        } catch (IOException e) {
            Log.e("Error saving billing parameters.", e);
        }
        // The serialized bytes are kept as base64 text because shared preferences stores strings
        // here.
        String base64EncodedParams = Base64.encode(baos.toByteArray());

        SharedPreferences sharedPreferences =
            context.getSharedPreferences(BILLING_PREFS, context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

        prefsEditor.putString(BILLING_PARAMS_KEY, base64EncodedParams);
        prefsEditor.putInt(BILLING_PARAMS_VERSION_KEY, BILLING_PARAMS_VERSION_VALUE);
        // commit writes synchronously, so the preferences are saved before the cache is refreshed.
        prefsEditor.commit();

        // Refreshes the cache from the set in memory rather than rereading the preferences.
        getAndCacheBillingParameter(context, billingParameters);
    }

    public BillingParameter getBillingParameter(Context context) {
        synchronized (BillingParametersService.class) {
            if (sBillingParameterIsCached) {
                return sBillingParameter;
            } else {
                // A null set, from readBillingParameters failing, is passed on and yields a cached
                // null.
                BillingParameterSet billingParameters = readBillingParameters(context);
                return getAndCacheBillingParameter(context, billingParameters);
            }
        }
    }

    private BillingParameter getAndCacheBillingParameter(Context context,
                                                         BillingParameterSet billingParameters) {
        synchronized (BillingParametersService.class) {
            sBillingParameter = getParameterForCurrentSim(context, billingParameters);
            sBillingParameterIsCached = true;
            return sBillingParameter;
        }
    }

    private BillingParameterSet readBillingParameters(Context context) {
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(BILLING_PREFS, context.MODE_PRIVATE);

        // The default of -1 covers preferences that were never saved.
        if (sharedPreferences.getInt(BILLING_PARAMS_VERSION_KEY, -1)
                != BILLING_PARAMS_VERSION_VALUE) {
            return null;
        }

        String base64EncodedParams = sharedPreferences.getString(BILLING_PARAMS_KEY, null);

        try {
            byte[] proto = Base64.decode(base64EncodedParams);

            // Parsed as the market metadata response message type; BillingParameterSet is then
            // built from the parsed message.
            ProtoBuf protoBuf = new ProtoBuf(ApiDefsMessageTypes.GET_MARKET_METADATA_RESPONSE_PROTO);
            try {
                protoBuf.parse(proto);
                return new BillingParameterSet(protoBuf);
            } catch (IOException e) {
                Log.e("Error parsing billing params data.", e);
            }
        } catch (Base64DecoderException e) {
            Log.e("Error decoding billing params data.", e);
        }
        return null;
    }

    private BillingParameter getParameterForCurrentSim(Context context,
                                                       BillingParameterSet billingParameters) {
        if (billingParameters == null) {
            return null;
        }

        TelephonyManager telephonManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the operator's MCC and MNC digits; a null or empty value means no
        // operator is known, and null is returned.
        String mncMcc = telephonManager.getSimOperator();
        if (mncMcc == null || mncMcc.length() == 0) {
            return null;
        }

        // Checks parameters in the set's order and returns the first whose MNC/MCC value contains
        // the operator code.
        for (BillingParameter billingParameter : billingParameters.getParameters()) {
            if (billingParameter.getMncMcc().contains(mncMcc)) {
                return billingParameter;
            }
        }
        return null;
    }
}
