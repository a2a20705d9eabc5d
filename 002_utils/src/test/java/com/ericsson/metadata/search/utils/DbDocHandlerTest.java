/*
 * Tests DbDocHandler.queryDoc against the database, then binds a returned document and derives its
 * asset keys. Connections stay in auto-commit, so inserted rows remain until the next reset.
 */
package com.ericsson.metadata.search.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tandbergtv.metadatamanager.assetkey.AssetKeyHandler;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.metadatamanager.util.binder.ECMFBinder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

public class DbDocHandlerTest {

    /** As DbDocHandler's main: read the documents, bind the first, one keys entry per asset. */
    @Test
    public void queriedDocumentGivesOneKeysEntryPerAssetWithFields() throws Exception {
        try (Connection con = AssetKeyTables.connect()) {
            AssetKeyTables.reset(con);
            AssetKeyTables.addTitle(con, 1, 621, 1, null);
            AssetKeyTables.addTitle(con, 2, 616, 1, null);

            // Id 999 has no metadata row, so only two documents are expected.
            List<Document> docs = new DbDocHandler(con).queryDoc(Arrays.asList(621L, 616L, 999L));
            assertEquals(2, docs.size());

            Document first = docs.get(0);
            // The order of the returned documents is not assumed; the first one's root asset id is
            // read from its XML.
            long firstId = Long.parseLong(first.getElementsByTagName("Asset").item(0).getAttributes().getNamedItem("id").getNodeValue());
            Map<Asset, String> keys = AssetKeyHandler.getDataForUpdate(new ECMFBinder().bind(first).get(0));
            List<Long> ids = new ArrayList<Long>();
            for (Asset asset : keys.keySet()) {
                ids.add(asset.getId());
            }
            // The empty child asset firstId+2 has no fields, so only the root and its first child
            // get keys; for 621 that is 621 and 622.
            assertEquals(Arrays.asList(firstId, firstId + 1), ids);
            assertTrue(keys.values().toString(), keys.values().iterator().next().contains("\"/Fields/Title/Id\":\"T" + firstId + "\""));
        }
    }

    @Test
    public void documentThatFailsToParseGivesNoDocuments() throws Exception {
        try (Connection con = AssetKeyTables.connect()) {
            AssetKeyTables.reset(con);
            AssetKeyTables.addTitle(con, 1, 621, 1, null);
            try (java.sql.Statement st = con.createStatement()) {
                // One unparsable document makes queryDoc return nothing, even though document 621
                // is valid.
                st.execute("insert into mdm_metadata values (616, 'not a document')");
            }
            assertEquals(Collections.emptyList(), new DbDocHandler(con).queryDoc(Arrays.asList(621L, 616L)));
        }
    }

    @Test
    public void emptyIdListGivesNoDocuments() throws Exception {
        try (Connection con = AssetKeyTables.connect()) {
            // No reset is needed: an empty id list must give an empty result whatever the tables
            // hold.
            assertEquals(Collections.emptyList(), new DbDocHandler(con).queryDoc(Collections.<Long>emptyList()));
        }
    }
}
