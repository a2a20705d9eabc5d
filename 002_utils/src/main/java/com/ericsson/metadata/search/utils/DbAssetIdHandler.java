/*
 * Writes and removes rows in the asset key table over a connection supplied by the caller, sending
 * each method's statements to the database as one JDBC batch. executeBatchInsert stores one row
 * per asset: the id of its root asset as the document id, the asset's own id, and its key string
 * as JSON. executeBatchDelete removes every row for each given document id. Neither method commits
 * or closes the connection, so the caller keeps ownership of both.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.assetkey.IdDAO;
import com.tandbergtv.metadatamanager.model.Asset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.postgresql.util.PGobject;

public class DbAssetIdHandler {
    
    Connection con;
    
    private static final Logger logger = Logger.getLogger(DbAssetIdHandler.class);
    
    public DbAssetIdHandler(Connection con){
        this.con = con;
    }
    
    /**
     * Every map's entries become rows of one batch, so a list holding maps of three assets and one
     * asset yields four inserts in a single executeBatch call; an empty list still executes an
     * empty batch.
     */
    public void executeBatchInsert(List<Map<Asset,String>>batchAssetKeys) throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ");
        sb.append(IdDAO.assetKeyTable);
        sb.append("(");
        sb.append(IdDAO.documentIdColumn);
        sb.append(",");
        sb.append(IdDAO.assetIdColumn);
        sb.append(",");
        sb.append(IdDAO.keysJsonColumn);
        sb.append(")");
        sb.append(" values (?,?,?)");
        
        PreparedStatement ps = con.prepareStatement(sb.toString());
        try{
            for(Map<Asset,String> assetKeys: batchAssetKeys){
                Set<Asset> assets = assetKeys.keySet();
                for(Asset asset: assets){
                    // Typing the PGobject as json lets PostgreSQL accept the string for a json
                    // column; the string is not checked here, so malformed JSON only fails at
                    // executeBatch.
                    PGobject dataObject = new PGobject();
                    dataObject.setType("json");
                    dataObject.setValue(assetKeys.get(asset));
                    // An asset with no root is treated as its own root, so its own id is also
                    // written as the document id.
                    Asset root = (asset.getRoot()!=null)? asset.getRoot(): asset;
                    ps.setLong(1, root.getId());
                    ps.setLong(2, asset.getId());
                    ps.setObject(3, dataObject);
                    ps.addBatch();
                }
            }
            
            ps.executeBatch();
            
        }finally{
            if(ps!=null) ps.close();
        }
    }
    
    /**
     * Binds one delete per id, each removing all rows with that document id; a repeated id just
     * deletes nothing the second time.
     */
    public void executeBatchDelete(List<Long>docIds) throws SQLException{
        
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        sb.append(IdDAO.assetKeyTable);
        sb.append(" where ");
        sb.append(IdDAO.documentIdColumn);
        sb.append("=?");
        
        PreparedStatement ps = con.prepareStatement(sb.toString());
        try{
            for(Long docId: docIds){
                ps.setLong(1,docId);
                ps.addBatch();
            }
            ps.executeBatch();
            
        }finally{
            if(ps!=null) ps.close();
        }
    }
}
