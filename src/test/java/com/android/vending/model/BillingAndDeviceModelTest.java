/*
 * Checks model classes at the points where they feed requests or comparisons.
 * DeviceConfiguration's hashCode must follow its content, including after a proto round trip, and
 * the screen-layout lookup must keep only the size. Card classes must keep only digits and send
 * just the last four. A carrier instrument's server hash must match the local billing data until
 * its address differs from the provisioned one.
 */
package com.android.vending.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.google.common.io.protocol.ProtoBuf;

import org.junit.Test;

/**
 * Device configuration hashing, card numbers and the carrier instrument's server hash.
 */
public class BillingAndDeviceModelTest {

    @Test
    public void deviceConfigurationHashFollowsContent() throws Exception {
        DeviceConfiguration config = device("android.hardware.camera");
        ProtoBuf sent = new ProtoBuf(ApiDefsMessageTypes.DEVICE_CONFIGURATION_PROTO);
        // A copy rebuilt from the serialized proto must hash like the original, so the hash comes
        // from the content, not from object identity.
        sent.parse(config.getProtoBuf().toByteArray());

        assertEquals(device("android.hardware.camera").hashCode(), config.hashCode());
        assertEquals(config.hashCode(), new DeviceConfiguration(sent).hashCode());
        // The two configurations differ only in one feature string, so the features must feed the
        // hash.
        assertNotEquals(config.hashCode(), device("android.hardware.camera.autofocus").hashCode());
        // The long flag must not change the size: LARGE with LONG_YES still gives LARGE, while
        // XLARGE is expected to give UNDEFINED.
        assertSame(DeviceConfiguration.ScreenLayoutSize.LARGE,
                DeviceConfiguration.ScreenLayoutSize.fromConfigurationValue(
                        Configuration.SCREENLAYOUT_SIZE_LARGE | Configuration.SCREENLAYOUT_LONG_YES));
        assertSame(DeviceConfiguration.ScreenLayoutSize.UNDEFINED,
                DeviceConfiguration.ScreenLayoutSize.fromConfigurationValue(
                        Configuration.SCREENLAYOUT_SIZE_XLARGE));
    }

    @Test
    public void cardsKeepDigitsOnlyAndPostLastDigits() {
        Address address = new Address("Hauptstr. 1", null, "Berlin", null, "10115", "DE");
        CreditCard card = new CreditCard("4111-1111 1111 1111", 12, 2030, "123", "Jo", "030",
                address, true);
        // Dashes and spaces are dropped: "4111-1111 1111 1111" keeps its 16 digits, and the last
        // four are 1111.
        assertEquals("4111111111111111", card.getNumber());
        assertEquals("1111", card.getLastDigits());
        assertTrue(card.isValidCreditCard());

        DebitCard debit = new DebitCard("12 3456 789", "10020030", "Jo", "030", address, true);
        // "12 3456 789" keeps only its nine digits, 123456789.
        assertEquals("123456789", debit.getBankAccount());
        PurchasePostRequest post = new PurchasePostRequest("token", "a1", null, debit);
        // Field 6 of field 4 holds the debit card as posted: only the last four digits, 6789, in
        // field 2, and the country in field 6.
        ProtoBuf posted = post.getRequestProto().getProtoBuf(4).getProtoBuf(6);
        assertEquals("6789", posted.getString(2));
        assertEquals("DE", posted.getString(6));
        // An account of fewer than four digits is returned whole as its last digits.
        assertEquals("12", new DebitCard("12", "1", "Jo", "030", address, false).getLastDigits());
    }

    @Test
    public void carrierInstrumentHashMatchesProvisioningUntilAddressEdited() {
        // Provisioned data; both instruments below copy all of it except address1.
        CarrierProvisioningResponse provisioning = new CarrierProvisioningResponse();
        provisioning.setSubscriberName("Jo");
        provisioning.setSubscriberAddress(new Address("Main 1", null, "Town", "CA", "90001", "US"));
        provisioning.setSubscriberIdentifier("5551234");
        provisioning.setSubscriberCurrency("USD");
        provisioning.setTransactionLimit(5000L);

        CarrierBillingInstrument posted = instrument(provisioning, "Main 1");
        // Main 1 equals the provisioned address, so the posted hash matches and no refresh is
        // needed; Main 2 changes the hash, so a refresh is reported.
        assertFalse(billingData(provisioning, posted).serverNeedsRefresh());
        CarrierBillingInstrument edited = instrument(provisioning, "Main 2");
        assertTrue(billingData(provisioning, edited).serverNeedsRefresh());
    }

    private static DeviceConfiguration device(String feature) {
        DeviceConfiguration config = new DeviceConfiguration();
        // The setters chain by returning the configuration.
        config.setTouchScreen(DeviceConfiguration.TouchScreen.fromConfigurationValue(
                Configuration.TOUCHSCREEN_FINGER))
                .setKeyboard(DeviceConfiguration.Keyboard.fromConfigurationValue(
                        Configuration.KEYBOARD_NOKEYS))
                .setNavigation(DeviceConfiguration.Navigation.fromConfigurationValue(
                        Configuration.NAVIGATION_NONAV))
                .setGlEsVersion(0x20000)
                .setScreenDensity(240);
        config.setHasHardKeyboard(false);
        config.setHasFiveWayNavigation(false);
        config.setScreenLayoutSize(DeviceConfiguration.ScreenLayoutSize.fromConfigurationValue(
                Configuration.SCREENLAYOUT_SIZE_NORMAL));
        config.addSystemSharedLibrary("com.example.lib");
        config.addSystemAvailableFeature(feature);
        return config;
    }

    /** Filled as the carrier address screens do: address from the form, the rest provisioned. */
    private static CarrierBillingInstrument instrument(CarrierProvisioningResponse provisioning,
            String address1) {
        Address address = provisioning.getSubscriberAddress();
        CarrierBillingInstrument instrument = new CarrierBillingInstrument();
        instrument.setInstrumentKey("sim-1");
        instrument.setAddress1(address1);
        instrument.setAddress2(address.getAddress2());
        instrument.setCity(address.getCity());
        instrument.setState(address.getState());
        instrument.setPostalCode(address.getPostalCode());
        instrument.setCountry(address.getCountryCode());
        instrument.setSubscriberCurrency(provisioning.getSubscriberCurrency());
        instrument.setSubscriberIdentifier(provisioning.getSubscriberIdentifier());
        instrument.setSubscriberName(provisioning.getSubscriberName());
        instrument.setTransactionLimit(provisioning.getTransactionLimit());
        return instrument;
    }

    private static LocalBillingData billingData(CarrierProvisioningResponse provisioning,
            CarrierBillingInstrument posted) {
        // Key sim-1 matches the instrument's key, and the posted instrument's hash is the one
        // checked against the provisioning data; the other arguments are fixed.
        return new LocalBillingData("sim-1", provisioning, 0L, 0L, false, false, false, false,
                1L, posted.getServerHash(), null);
    }
}
