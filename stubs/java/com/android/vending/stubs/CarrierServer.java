/*
 * Stand-in for the carrier billing servers: the provisioning and credentials URLs that the billing
 * parameters name, which RadioHttpClient posts JSON to over the radio network. It serves
 * 127.0.0.1 only and answers every post with one provisioned subscriber, whose credentials are
 * valid for an hour unless a test sets otherwise, and keeps the path of each post it received.
 */
package com.android.vending.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CarrierServer extends LocalServer {
    private volatile long mCredentialLifetime = 3600000L;
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        mReceived.add(exchange.getRequestURI().getPath());
        byte[] body = ("{\"isProvisioned\":true,\"provisioningId\":\"prov-1\","
                + "\"tosUrl\":\"" + getBaseUrl() + "tos\",\"tosVersion\":\"1\","
                + "\"subscriberCurrency\":\"USD\","
                + "\"transactionLimit\":\"50000000\",\"subscriberName\":\"Sam Subscriber\","
                + "\"subscriberIdentifier\":\"5551234567\",\"accountType\":\"postpaid\","
                + "\"subscriberAddress\":{\"address1\":\"1 Main St\","
                + "\"city\":\"Springfield\",\"state\":\"IL\",\"postalCode\":\"62701\","
                + "\"country\":\"US\"},\"credential\":\"cred-1\","
                + "\"credentialExpirationTime\":\""
                + (System.currentTimeMillis() + mCredentialLifetime) + "\"}")
                .getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Lifetime of the credentials handed out from now on; 0 or less hands out expired ones. */
    public void setCredentialLifetime(long millis) {
        mCredentialLifetime = millis;
    }

    public List<String> getReceived() {
        return mReceived;
    }
}
