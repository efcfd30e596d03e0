/*
 * Checks LicensingService as another app would call it. The test binds the service through onBind
 * and Stub.asInterface, then calls checkLicense with a listener that stores the code, the signed
 * data and the signature. check waits for that result on a queue. The expected codes are 1 with
 * signed data when the Store API server answers, 0x101 when no server listens, and 0x102 or 0x103
 * for a package or caller that is refused before any server is contacted.
 */
package com.android.vending.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;
import android.os.RemoteException;

import com.android.vending.TestHosts;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** Another app binds the licence service and asks about its own package. */
@RunWith(RobolectricTestRunner.class)
public class LicensingServiceTest {
    private final TestHosts mHosts = new TestHosts();
    /**
     * Holds one result array per listener call; each check waits for exactly one, well under the
     * capacity of four.
     */
    private final BlockingQueue<Object[]> mResults = new ArrayBlockingQueue<Object[]>(4);
    private ILicensingService mService;

    @Before
    public void setUp() {
        // Goes through onBind and asInterface, as a bound client does, instead of calling the
        // service object directly.
        mService = ILicensingService.Stub.asInterface(
                Robolectric.buildService(LicensingService.class).create().get()
                        .onBind(new Intent(ILicensingService.class.getName())));
    }

    @After
    public void tearDown() {
        mHosts.stop();
    }

    private Object[] check(String packageName) throws Exception {
        mService.checkLicense(42L, packageName, new ILicenseResultListener.Stub() {
            public void verifyLicense(int code, String signedData, String signature) {
                mResults.add(new Object[] {code, signedData, signature});
            }
        });
        // poll returns null if the listener has not been called within 20 seconds.
        return mResults.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void storeAnswersNotLicensed() throws Exception {
        mHosts.startStoreApi();
        Object[] result = check("com.android.vending");
        // Code 1, with signed data starting with that code, the nonce 42 and the package name,
        // separated by '|'.
        assertEquals(1, result[0]);
        assertTrue(((String) result[1]).startsWith("1|42|com.android.vending|"));
    }

    @Test
    public void noServerReportsErrorContactingServer() throws Exception {
        // Started and stopped at once, so nothing answers at its address; the service must report
        // 0x101 with no signed data.
        mHosts.startStoreApi().stop();
        Object[] result = check("com.android.vending");
        assertEquals(0x101, result[0]);
        assertNull(result[1]);
    }

    @Test
    public void unknownPackageOrOtherCallerIsRefusedWithoutServer() throws Exception {
        // No server is started: a package the device does not have gives 0x102, and a calling uid
        // other than this app's own gives 0x103.
        assertEquals(0x102, check("com.example.missing")[0]);
        ShadowBinder.setCallingUid(Process.myUid() + 1);
        assertEquals(0x103, check("com.android.vending")[0]);
    }
}
