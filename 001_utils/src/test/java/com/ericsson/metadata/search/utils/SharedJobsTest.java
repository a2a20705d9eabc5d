/*
 * Runs the shared SharedJobsCase tests against the ResynchSpecIds and DbAssetIdHandler of this
 * source tree.
 */
package com.ericsson.metadata.search.utils;

import java.sql.SQLException;
import java.util.List;

public class SharedJobsTest extends SharedJobsCase {

    @Override
    protected void resync() throws Exception {
        new ResynchSpecIds().resync();
    }

    @Override
    protected void delete(List<Long> docIds) throws SQLException {
        new DbAssetIdHandler(con).executeBatchDelete(docIds);
    }
}
