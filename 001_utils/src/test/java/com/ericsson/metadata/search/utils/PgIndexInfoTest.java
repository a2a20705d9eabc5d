/*
 * Checks PgIndexInfo on the database that AssetKeyTables connects to. prepareAssetKeyTable must
 * empty the asset key table, drop its unique json-path index while keeping the others, and fail
 * when the table is missing. createIndexes must add a document_id index and one index per xpath.
 * PostgreSQL runs DDL inside transactions, so the rollback also undoes the reset, the created
 * indexes and the table rename.
 */
package com.ericsson.metadata.search.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each test runs in a transaction that is rolled back. */
public class PgIndexInfoTest {

    private static final String INDEXES = "select indexname from pg_indexes where tablename = 'mdm_asset_identifier' order by 1";

    private Connection con;

    @Before
    public void begin() throws Exception {
        con = AssetKeyTables.connect();
        // Auto-commit goes off before reset so that the truncate and index drops join the
        // transaction too; with it on, each statement would commit and outlive the test.
        con.setAutoCommit(false);
        AssetKeyTables.reset(con);
    }

    @After
    public void rollBack() throws SQLException {
        // The rollback also restores the table name changed by the missing-table test, which later
        // tests need.
        con.rollback();
        con.close();
    }

    @Test
    public void prepareAssetKeyTableEmptiesTheTableAndDropsUniqueJsonPathIndexes() throws Exception {
        AssetKeyTables.addAssetKey(con, 1, 1, "{\"/Fields/Title/Id\":\"T1\"}");
        try (Statement st = con.createStatement()) {
            // A unique json-path index, which must be dropped, next to a plain document_id index,
            // which must stay.
            st.execute("create unique index title_uidx on mdm_asset_identifier ((keys_json->>'/Fields/Title/Id'))");
            st.execute("create index document_idx on mdm_asset_identifier (document_id)");
        }

        new PgIndexInfo(con).prepareAssetKeyTable();

        assertEquals(Arrays.asList("0"), AssetKeyTables.strings(con, "select count(*) from mdm_asset_identifier"));
        assertEquals(Arrays.asList("document_idx", "mdm_asset_identifier_pkey"), AssetKeyTables.strings(con, INDEXES));
    }

    @Test
    public void prepareAssetKeyTableWithoutTheTableIsAnError() throws Exception {
        try (Statement st = con.createStatement()) {
            st.execute("alter table mdm_asset_identifier rename to mdm_asset_identifier_gone");
        }
        try {
            new PgIndexInfo(con).prepareAssetKeyTable();
            fail("no error for a missing table");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
    }

    @Test
    public void createIndexesMakesTheDocumentIdIndexAndOnePerXpath() throws Exception {
        new PgIndexInfo(con).createIndexes(Arrays.asList("/Fields/Title/Id", "/Fields/Asset/Id"));

        List<String> definitions = AssetKeyTables.strings(con, "select indexname || ' ' || indexdef from pg_indexes"
                + " where tablename = 'mdm_asset_identifier' and indexname <> 'mdm_asset_identifier_pkey' order by 1");
        assertEquals(3, definitions.size());
        // The expected names come from the xpath, such as mdm_title_id_idx for /Fields/Title/Id,
        // and pg_indexes shows each path after ->> with a space.
        assertTrue(definitions.get(0), definitions.get(0).startsWith("mdm_asset_id_idx ") && definitions.get(0).contains("->> '/Fields/Asset/Id'"));
        assertTrue(definitions.get(1), definitions.get(1).startsWith("mdm_assetidf_documentid_idx ") && definitions.get(1).contains("(document_id)"));
        assertTrue(definitions.get(2), definitions.get(2).startsWith("mdm_title_id_idx ") && definitions.get(2).contains("->> '/Fields/Title/Id'"));
    }
}
