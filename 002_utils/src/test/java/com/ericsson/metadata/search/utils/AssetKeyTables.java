/*
 * Database helpers for the tests. connect opens a JDBC connection from conf/specids.properties,
 * reset clears the three tables and the extra indexes, addTitle and addAssetKey insert rows, and
 * strings reads a query's first column. None of them commits or changes auto-commit, so the
 * caller's connection mode decides whether writes persist.
 */
package com.ericsson.metadata.search.utils;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test data in the database that conf/specids.properties names (the stand-in, stubs/setup.sh).
 */
public class AssetKeyTables {

    public static Connection connect() throws Exception {
        Properties prop = new Properties();
        // The path is relative to the working directory, so tests must run from the folder that
        // holds conf.
        try (FileInputStream in = new FileInputStream("conf/specids.properties")) {
            prop.load(in);
        }
        return DriverManager.getConnection(prop.getProperty("jdbc.connectionUrl"),
                prop.getProperty("jdbc.username"), prop.getProperty("jdbc.password"));
    }

    /** Empties the three tables and drops every index of the asset key table but its primary key. */
    public static void reset(Connection con) throws SQLException {
        // Names are read before any drop. The primary key index is left out because PostgreSQL
        // refuses to drop an index that a constraint owns.
        List<String> indexes = strings(con, "select indexname from pg_indexes where tablename = 'mdm_asset_identifier'"
                + " and indexname <> 'mdm_asset_identifier_pkey'");
        try (Statement st = con.createStatement()) {
            st.execute("truncate pmm_title, mdm_metadata, mdm_asset_identifier");
            for (String index : indexes) {
                st.execute("drop index " + index);
            }
        }
    }

    /**
     * A title and its document: root asset docId with provider and title ids, child docId+1 with
     * an asset id, and child docId+2 with no fields.
     */
    public static void addTitle(Connection con, long titleId, long docId, int status, Long originalTitleId)
            throws SQLException {
        // For docId 621 this gives root asset 621 with provider provider.example and title T621,
        // child 622 with asset id A621, and empty child 623.
        String document = "<Metadata><Asset id=\"" + docId + "\"><Fields>"
                + "<Provider><Id>provider.example</Id></Provider><Title><Id>T" + docId + "</Id></Title></Fields>"
                + "<Asset id=\"" + (docId + 1) + "\"><Fields><Asset><Id>A" + docId + "</Id></Asset></Fields></Asset>"
                + "<Asset id=\"" + (docId + 2) + "\"/></Asset></Metadata>";
        update(con, "insert into mdm_metadata values (?, ?::xml)", docId, document);
        // Values go in by column position, so the table's columns must come in the order title id,
        // document id, status, original title id.
        update(con, "insert into pmm_title values (?, ?, ?, ?)", titleId, docId, status, originalTitleId);
    }

    public static void addAssetKey(Connection con, long docId, long assetId, String json) throws SQLException {
        // The json cast makes PostgreSQL reject text that is not valid JSON.
        update(con, "insert into mdm_asset_identifier values (?, ?, ?::json)", docId, assetId, json);
    }

    public static List<String> strings(Connection con, String sql) throws SQLException {
        List<String> values = new ArrayList<String>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                // A SQL NULL in the first column becomes a null entry, since JDBC getString
                // returns null for it.
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    private static void update(Connection con, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
