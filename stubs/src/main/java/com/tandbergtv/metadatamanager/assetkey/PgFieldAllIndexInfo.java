/*
 * Stand-in for the host library's index reader: the asset key table's unique json-path indexes,
 * read back from PostgreSQL's own index definitions.
 */
package com.tandbergtv.metadatamanager.assetkey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PgFieldAllIndexInfo {

    public static final String UNIQUE_INDEX = "UNIQUE_INDEX";

    /** A definition shows a path as (keys_json ->> '/Fields/Title/Id'::text). */
    private static final Pattern JSON_PATH = Pattern.compile("->>\\s*'([^']*)'");

    private static final String UNIQUE_INDEXES_SQL = "select indexname, indexdef from pg_indexes"
            + " where schemaname = current_schema() and tablename = ? and indexdef like 'CREATE UNIQUE INDEX %'";

    /** Under UNIQUE_INDEX: index name to the xpaths it covers. */
    public static Map<String, Map<String, List<String>>> getAllIndexes(Connection con) throws SQLException {
        Map<String, List<String>> uniqueIndexes = new TreeMap<String, List<String>>();
        try (PreparedStatement ps = con.prepareStatement(UNIQUE_INDEXES_SQL)) {
            ps.setString(1, IdDAO.assetKeyTable);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<String> xpaths = new ArrayList<String>();
                    Matcher matcher = JSON_PATH.matcher(rs.getString(2));
                    while (matcher.find()) {
                        xpaths.add(matcher.group(1));
                    }
                    if (!xpaths.isEmpty()) {
                        uniqueIndexes.put(rs.getString(1), xpaths);
                    }
                }
            }
        }
        Map<String, Map<String, List<String>>> allIndexes = new HashMap<String, Map<String, List<String>>>();
        allIndexes.put(UNIQUE_INDEX, uniqueIndexes);
        return allIndexes;
    }
}
