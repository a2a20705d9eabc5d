/*
 * Rebuilds the asset key rows for one batch of documents as a Callable. It takes a connection from
 * the ResynchSpecIds master and loads the documents through DbDocHandler. It then binds each
 * document to assets, derives per-asset key JSON with AssetKeyHandler, and writes everything
 * through one DbAssetIdHandler batch insert. The connection is handed back to the master in
 * finally, even when a step throws. titleIds appear only in log messages; docIds drive the query.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.assetkey.AssetKeyHandler;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.metadatamanager.util.binder.ECMFBinder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class IdSyncTask implements Callable<Integer>{
    int batchNum;
    List<Long> docIds;
    List<Long> titleIds;
    ResynchSpecIds master;
    
    private static final Logger logger = Logger.getLogger(IdSyncTask.class);
    
    public IdSyncTask(ResynchSpecIds master, int batchNum,List<Long>docIds, List<Long> titleIds){
        this.master = master;
        this.batchNum = batchNum;
        this.docIds = docIds;
        this.titleIds = titleIds;
    }
    /**
     * Returns the number of documents that were loaded and bound, including those that yielded no
     * keys, or 0 when no documents could be loaded.
     */
    @Override
    public Integer call() throws Exception {
        
        logger.info("Processing batch #"+batchNum+" for Title IDS = "+titleIds.toString());
        int count = 0;
        long t0 = System.currentTimeMillis();
        Connection con = master.getConnection();
        try{
            DbDocHandler src = new DbDocHandler(con);
            DbAssetIdHandler sink = new DbAssetIdHandler(con);
            long t1 = System.currentTimeMillis();
            List<Document> docs= src.queryDoc(docIds);
            
            // queryDoc returns an empty list both when no rows match and when any row fails to
            // load or parse, so this branch covers both cases.
            if(docs.isEmpty()){
                logger.info("Failed to get metadata for the following title IDs:"+titleIds.toString());
                return count;
            }else{
                List<Map<Asset,String>> batchAssetKeys = new ArrayList<Map<Asset,String>>();
                for(Document doc:docs){
                    List<Asset> rootAssets = new ECMFBinder().bind(doc);
                    // Only the first root asset bound from each document is used.
                    Asset rootAsset = rootAssets.get(0);
                    Map<Asset,String> updData = AssetKeyHandler.getDataForUpdate(rootAsset);
                    // The count is incremented before the empty check, so documents that produce
                    // no keys are still counted.
                    count++;
                    if(!updData.isEmpty()){
                        batchAssetKeys.add(updData);
                        if(logger.isDebugEnabled()){
                            Set<Asset> assets = updData.keySet();
                            for(Asset a:assets){
                                logger.debug("Asset ID="+a.getId()+" json="+updData.get(a));
                            }
                        }
                    }
                }
                
                long t2 = System.currentTimeMillis();
                if(!batchAssetKeys.isEmpty()){
                    sink.executeBatchInsert(batchAssetKeys);
                }else{
                    logger.info("No asset keys for the following Title IDs:"+titleIds.toString());
                }
                long t3 = System.currentTimeMillis();
                // t1-t0 is the time to get a connection, t2-t1 covers querying and binding, and
                // t3-t2 is the batch insert.
                logger.info("Completed batch #"+batchNum+" size="+ docIds.size()+" connection="+(t1-t0)+"  get/convert="
                        +(t2-t1)+" ms  update="+(t3-t2)+" ms");
                return count;
            }
        }finally{
            master.closeConnection(con);
        }
    }
}
