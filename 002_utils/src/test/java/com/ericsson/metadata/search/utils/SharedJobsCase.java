/*
 * Abstract tests that each source tree's SharedJobsTest runs by binding resync and delete to its
 * own classes. Each test connects and resets the tables. The connection stays in auto-commit, so
 * every resync or delete commits, and the next test's reset clears it. The cases cover reload on
 * index mismatch, failure without indexes, and whole-document delete.
 */
package com.ericsson.metadata.search.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the classes that stand in both parts; each part runs them on its own classes.
 */
public abstract class SharedJobsCase {

    protected Connection con;

    /** new ResynchSpecIds().resync() of the part. */
    protected abstract void resync() throws Exception;

    /** new DbAssetIdHandler(con).executeBatchDelete(docIds) of the part. */
    protected abstract void delete(List<Long> docIds) throws SQLException;

    @Before
    public void resetTables() throws Exception {
        con = AssetKeyTables.connect();
        AssetKeyTables.reset(con);
    }

    @After
    public void close() throws SQLException {
        con.close();
    }

    @Test
    public void resyncReloadsOnMismatchThenLeavesMatchingIndexesAlone() throws Exception {
        // Only document 100 is expected to load: the status 5 title and the title with an original
        // title id are left out, and its empty child 102 gets no row.
        AssetKeyTables.addTitle(con, 1, 100, 1, null);
        AssetKeyTables.addTitle(con, 2, 200, 5, null);
        AssetKeyTables.addTitle(con, 3, 300, 1, 1L);
        // A stale key row and a stale unique index; after resync neither is left, since the rows
        // and the two unique indexes are all new.
        AssetKeyTables.addAssetKey(con, 900, 900, "{\"/Fields/Title/Id\":\"stale\"}");
        try (java.sql.Statement st = con.createStatement()) {
            st.execute("create unique index stale_uidx on mdm_asset_identifier ((keys_json->>'/Fields/Title/Id'))");
        }

        resync();

        assertEquals(Arrays.asList("100 100", "100 101"),
                AssetKeyTables.strings(con, "select document_id || ' ' || asset_id from mdm_asset_identifier order by asset_id"));
        assertEquals("{\"/Fields/Provider/Id\":\"provider.example\",\"/Fields/Title/Id\":\"T100\"}",
                AssetKeyTables.strings(con, "select keys_json from mdm_asset_identifier where asset_id = 100").get(0));
        String uniqueIndexes = "select indexdef from pg_indexes where tablename = 'mdm_asset_identifier'"
                + " and indexdef like 'CREATE UNIQUE%' and indexname <> 'mdm_asset_identifier_pkey' order by 1";
        List<String> created = AssetKeyTables.strings(con, uniqueIndexes);
        assertEquals(2, created.size());
        assertTrue(created.get(0), created.get(0).contains("'/Fields/Asset/Id'"));
        assertTrue(created.get(1), created.get(1).contains("'/Fields/Provider/Id'") && created.get(1).contains("'/Fields/Title/Id'"));

        // Document 400 would qualify, yet the second resync adds no rows because the unique
        // indexes already match, so nothing is reloaded.
        AssetKeyTables.addTitle(con, 4, 400, 1, null);
        resync();

        assertEquals(Arrays.asList("100", "101"), AssetKeyTables.strings(con, "select asset_id from mdm_asset_identifier order by 1"));
        assertEquals(created, AssetKeyTables.strings(con, uniqueIndexes));
    }

    /** A document with no asset fails its batch; resync fails and creates no unique index. */
    @Test
    public void resyncFailsWithoutIndexesWhenABatchFails() throws Exception {
        AssetKeyTables.addTitle(con, 1, 100, 1, null);
        try (java.sql.Statement st = con.createStatement()) {
            // Title 2 qualifies, but its document has no Asset element, so its batch fails.
            st.execute("insert into mdm_metadata values (200, '<Metadata/>')");
            st.execute("insert into pmm_title values (2, 200, 1, null)");
        }
        try {
            resync();
            fail("resync completed");
        } catch (RuntimeException expected) {
        }
        // Only the primary key is left: the failed resync created no index after reset dropped the
        // rest.
        assertEquals(Arrays.asList("mdm_asset_identifier_pkey"),
                AssetKeyTables.strings(con, "select indexname from pg_indexes where tablename = 'mdm_asset_identifier'"));
    }

    @Test
    public void executeBatchDeleteRemovesOnlyTheGivenDocumentsRows() throws Exception {
        AssetKeyTables.addAssetKey(con, 1, 1, "{}");
        AssetKeyTables.addAssetKey(con, 1, 2, "{}");
        AssetKeyTables.addAssetKey(con, 2, 3, "{}");
        AssetKeyTables.addAssetKey(con, 3, 4, "{}");

        // Document 1 has two rows and both go, so delete removes every row of a given document,
        // while document 3 stays.
        delete(Arrays.asList(1L, 2L));

        assertEquals(Arrays.asList("3 4"), AssetKeyTables.strings(con, "select document_id || ' ' || asset_id from mdm_asset_identifier"));
    }
}
