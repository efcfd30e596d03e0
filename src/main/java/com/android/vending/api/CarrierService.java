/*
 * Fetches provisioning data and credentials from a carrier's servers as JSON through
 * RadioHttpClient and maps them into model objects. Each public call builds a small JSON request
 * body, sends it to a URL taken from the BillingParameter, and lowercases every key of the reply,
 * recursively. Fields are then read by lowercase name, with defaults when a field is absent.
 * JSONException is rethrown as IOException, so callers handle one checked exception type.
 */
package com.android.vending.api;

import com.android.vending.model.Address;
import com.android.vending.model.BillingParameter;
import com.android.vending.model.CarrierCredentialsResponse;
import com.android.vending.model.CarrierProvisioningResponse;
import com.android.vending.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client code to retrieve JSON provisioning data from the carrier servers.
 */
public class CarrierService {
    private RadioHttpClient mRadioHttpClient;
    private BillingParameter mBillingParameter;

    /**
     * Sent in each request body as "format" and "version".
     */
    private static final String PROTOCOL_SERVER_FORMAT = "json";
    private static final int PROTOCOL_CLIENT_VERSION = 1;

    public CarrierService(RadioHttpClient radioHttpClient, BillingParameter billingParameter) {
        mRadioHttpClient = radioHttpClient;
        mBillingParameter = billingParameter;
    }

    public CarrierProvisioningResponse getProvisioning() throws IOException {
        try {
            // The provisioning request carries no provisioning id.
            JSONObject extraParameters = getParametersAsJsonObject(null);
            JSONObject result = performRequest(mBillingParameter.getProvisioningUrl(),
                    extraParameters);
            // Keys are lowercased first, so a reply key such as "IsProvisioned" matches the
            // lowercase names read by the builders.
            return buildProvisioningResponse(toLowerCase(result));
        } catch (JSONException e) {
            throw new IOException("JSON exception while provisioning - " + e.getMessage());
        }
    }

    public CarrierCredentialsResponse getCredentials(CarrierProvisioningResponse provisioningData)
            throws IOException {
        // The credentials request carries the provisioning id from an earlier provisioning
        // response; building the body is outside the try, because it throws only RuntimeException.
        JSONObject extraParameters = getParametersAsJsonObject(
                provisioningData.getProvisioningId());
        try {
            JSONObject result =
                    performRequest(mBillingParameter.getCredentialsUrl(), extraParameters);
            return buildCredentialsResponse(toLowerCase(result));
        } catch (JSONException e) {
            throw new IOException("JSON exception while retrieving credentials - "
                    + e.getMessage());
        }
    }

    private JSONObject performRequest(String url, JSONObject extraParameters) throws JSONException,
            IOException {
        try {
            // The request body is the JSON text of extraParameters; a reply that is not a JSON
            // object raises JSONException, which the public methods turn into IOException.
            String content = mRadioHttpClient.execute(url, extraParameters.toString());
            Log.i("Received content from carrier server.");
            return new JSONObject(content);
        } catch (IOException e) {
            Log.w("IOException while performing request.", e);
            // The IOException is logged and rethrown unchanged.
            throw e;
        }
    }

    private CarrierProvisioningResponse buildProvisioningResponse(JSONObject jsonObject)
            throws JSONException {
        CarrierProvisioningResponse response = new CarrierProvisioningResponse();
        // Absent fields fall back to false for booleans, null for strings and 0 for longs.
        response.setProvisioned(getBoolean(jsonObject, "isprovisioned"));
        response.setProvisioningId(getString(jsonObject, "provisioningid"));
        response.setTosUrl(getString(jsonObject, "tosurl"));
        response.setTosVersion(getString(jsonObject, "tosversion"));
        response.setSubscriberCurrency(getString(jsonObject, "subscribercurrency"));
        response.setTransactionLimit(getLong(jsonObject, "transactionlimit"));
        response.setSubscriberName(getString(jsonObject, "subscribername"));
        response.setSubscriberIdentifier(getString(jsonObject, "subscriberidentifier"));
        response.setAccountType(getString(jsonObject, "accounttype"));

        JSONObject addressObject = getObject(jsonObject, "subscriberaddress");
        response.setSubscriberAddress(
                buildAddress(addressObject == null ? new JSONObject() : addressObject));

        // Credential fields are read from the same top-level reply, so a provisioning response
        // also carries its credentials.
        response.setCredentialsResponse(buildCredentialsResponse(jsonObject));

        return response;
    }

    private CarrierCredentialsResponse buildCredentialsResponse(JSONObject jsonObject)
            throws JSONException {
        CarrierCredentialsResponse credentialsResponse = new CarrierCredentialsResponse();
        credentialsResponse.setCredentials(getString(jsonObject, "credential"));
        credentialsResponse.setExpirationTime(getLong(jsonObject, "credentialexpirationtime"));
        credentialsResponse.setIsProvisioned(getBoolean(jsonObject, "isprovisioned"));
        return credentialsResponse;
    }

    private Address buildAddress(JSONObject jsonObject) throws JSONException {
        String address1 = getString(jsonObject, "address1");
        String address2 = getString(jsonObject, "address2");
        String city = getString(jsonObject, "city");
        String state = getString(jsonObject, "state");
        String postalCode = getString(jsonObject, "postalcode");
        String country = getString(jsonObject, "country");
        return new Address(address1, address2, city, state, postalCode, country);
    }

    /**
     * Returns null for an absent key; a present value that is not an object throws JSONException.
     */
    private JSONObject getObject(JSONObject obj, String name) throws JSONException {
        if (obj.has(name)) {
            return obj.getJSONObject(name);
        }
        return null;
    }

    private long getLong(JSONObject obj, String name) throws JSONException {
        if (obj.has(name)) {
            // The value is read as a string and then parsed, so 1500 and "1500" both give 1500;
            // text that is not a whole number throws NumberFormatException.
            return Long.parseLong(obj.getString(name));
        } else {
            return 0;
        }
    }

    private String getString(JSONObject obj, String name) throws JSONException {
        if (obj.has(name)) {
            return obj.getString(name);
        } else {
            return null;
        }
    }

    private boolean getBoolean(JSONObject obj, String name) throws JSONException {
        if (obj.has(name)) {
            return obj.getBoolean(name);
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked") 
    private JSONObject toLowerCase(JSONObject obj) throws JSONException {
        // Nested objects are lowercased recursively, but arrays are copied as they are, so objects
        // inside arrays keep their original keys.
        Iterator<String> itKeys = obj.keys();
        JSONObject resultObj = new JSONObject();

        while (itKeys.hasNext()) {
            String key = itKeys.next();
            Object jsonVal = obj.get(key);
            if (jsonVal instanceof JSONObject) {
                jsonVal = toLowerCase((JSONObject)jsonVal);
            }

            // Locale.US keeps lowercasing independent of the device locale; two keys that differ
            // only in case collide, and the one iterated last wins.
            resultObj.put(key.toLowerCase(Locale.US), jsonVal);
        }
        
        return resultObj;
    }

    /** 
     * Builds and returns a JSONObject using the parameters.
     *
     * The object contains the format (JSON), a version code (1) and,
     * if given, the provisioning id.
     */
    private JSONObject getParametersAsJsonObject(String provisioningId) {
        // Only the response side is lowercased; the request key "provisioningId" is sent in mixed
        // case.
        try {
            JSONObject json = new JSONObject();
            json.put("format", PROTOCOL_SERVER_FORMAT);
            json.put("version", PROTOCOL_CLIENT_VERSION);
            if (provisioningId != null) {
                json.put("provisioningId", provisioningId);
            }

            return json;
        } catch(JSONException jsonException) {
            // The checked JSONException is wrapped in a RuntimeException, so callers need not
            // declare it.
            throw new RuntimeException("Unexpected error building JSON object", jsonException);
        }
    }
}
