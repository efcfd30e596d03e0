/*
 * Checks how LegacyCatalogSource reads an apps.txt catalog served by a local CatalogServer over a
 * temporary folder. The catalog URL system property is pointed at the started server before any
 * query, and the same parsed entries then answer a featured query, a game-type query and the
 * top-level category list. Download target resolution is checked last on an https URL.
 */
package com.android.vending.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.TestHosts;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.stubs.CatalogServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** The apps.txt rules the home and category lists rest on, read from an inline catalog. */
@RunWith(RobolectricTestRunner.class)
public class LegacyCatalogSourceTest {
    /**
     * Holds the apps.txt file the catalog server serves for this test.
     */
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();
    private CatalogServer mCatalog;

    @After
    public void tearDown() {
        // Stops the test's server and also any hosts a shared TestHosts left running.
        mCatalog.stop();
        new TestHosts().stop();
    }

    private static List<String> titles(List<Asset> assets) {
        List<String> titles = new ArrayList<String>();
        for (Asset asset : assets) {
            titles.add(asset.getTitle());
        }
        return titles;
    }

    @Test
    public void rowAndKeyValueBlocksGiveFeaturedOrderAndCategories() throws Exception {
        // Blocks are split by blank lines: a comma row with seven fields, or key-value lines using
        // ':' or '='. The "Broken, row" and "developer=Nobody" blocks appear in no result below,
        // so incomplete blocks are dropped.
        Files.write(new File(mFolder.getRoot(), "apps.txt").toPath(), (
                "Clock, Tick Team, 3.5, icons/clock.png, com.example.clock, normal, Wakes you up.\n\n"
                + "name: Chess\ndev: Board Minds\ncategory: Juegos\nmin android: 1.5\n\n"
                + "Broken, row\n\n"
                + "developer=Nobody\n\n"
                + "name=Sudoku\ncategory=game\n\n"
                + "name=Weather\ncategory=apps\n\n"
                + "name=Notes\ntype=Recommended\n").getBytes("UTF-8"));
        mCatalog = new CatalogServer(mFolder.getRoot());
        // start(0) returns the served URL, which must be set before the first query reads the
        // catalog.
        ShadowSystemProperties.override("vending.catalog_url", mCatalog.start(0));

        AssetRequest featured = new AssetRequest();
        featured.setSortOrder(AssetRequest.SortOrderType.FEATURED);
        List<Asset> assets = LegacyCatalogSource.queryAssets(featured).getAssets();
        // Recommended Notes is featured, padded to four with the first others; Weather is not.
        assertEquals(Arrays.asList("Clock", "Chess", "Sudoku", "Notes", "Weather"), titles(assets));
        assertEquals("Tick Team", assets.get(0).getOwnerName());
        assertEquals("Wakes you up.", assets.get(0).getDescription());
        assertEquals("Board Minds", assets.get(1).getOwnerName());
        // Key-value blocks fill the same fields a row does, here owner and minimum version.
        assertEquals("1.5", assets.get(1).getMinimumAndroidVersion());

        AssetRequest games = new AssetRequest();
        games.setAssetType(Asset.AssetType.GAME);
        // Chess, filed under "Juegos", is returned alongside Sudoku's "game", so both count as
        // games in this order.
        assertEquals(Arrays.asList("Chess", "Sudoku"),
                titles(LegacyCatalogSource.queryAssets(games).getAssets()));

        List<LegacyCatalogSource.CatalogCategory> categories =
                LegacyCatalogSource.getTopLevelCategories();
        assertEquals(2, categories.size());
        // Games sits second, after the apps group that holds Weather.
        assertEquals("games", categories.get(1).getCategoryId());
        // Three promoted ids: the first of the group, padded with its last.
        assertEquals(Arrays.asList(assets.get(1).getId(), assets.get(2).getId(),
                assets.get(2).getId()), categories.get(1).getPromotedHome());

        // An https file is fetched over https alone: mirrors and proxy, but no plain http.
        for (LegacyCatalogSource.ResolvedDownloadTarget target : LegacyCatalogSource
                .resolveDownloadTargets("https://github.com/owner/repo/blob/main/app.apk")) {
            assertTrue(target.getUrl(), target.getUrl().startsWith("https://"));
        }
    }
}
