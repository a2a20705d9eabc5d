/*
 * Stand-in for the host library's PostgreSQL query builder: the json path of an xpath in the keys
 * column.
 */
package com.tandbergtv.metadatamanager.assetkey;

public class PgQueryBuilder {

    public static String getJsonPath(String xpath) {
        return IdDAO.keysJsonColumn + "->>'" + xpath + "'";
    }
}
