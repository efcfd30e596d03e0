/*
 * Checks that the application Robolectric creates from the manifest is a VendingApplication.
 * Starting it must register the application itself and a cache manager, asset downloader, activity
 * collaborator factory and local asset database with ServiceLocator. tearDown resets
 * ServiceLocator so this wiring does not carry into other tests.
 */
package com.android.vending;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VendingApplicationTest {
    @After
    public void tearDown() {
        ServiceLocator.reset();
    }

    @Test
    public void applicationStartsAndWiresServiceLocator() {
        VendingApplication app = (VendingApplication) RuntimeEnvironment.getApplication();
        // assertSame requires the registered application to be this very instance, not merely an
        // equal one.
        assertSame(app, ServiceLocator.getVendingApplication());
        assertNotNull(ServiceLocator.getCacheManager());
        assertNotNull(ServiceLocator.getAssetDownloader());
        assertNotNull(ServiceLocator.getActivityCollaboratorFactory());
        assertNotNull(ServiceLocator.getLocalAssetDatabase());
    }
}
