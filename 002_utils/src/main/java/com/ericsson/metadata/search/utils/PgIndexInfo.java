/*
 * Inspects and resets the asset key table through JDBC metadata. getIndexedFields returns the
 * field lists of the unique indexes reported by PgFieldAllIndexInfo. prepareAssetKeyTable first
 * confirms the table exists. It then sends one statement batch that truncates the table in the wfs
 * schema and drops each unique index whose column is not the asset id column. SQL failures surface
 * as RuntimeException wrapping the SQLException.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.assetkey.IdDAO;
import com.tandbergtv.metadatamanager.assetkey.PgFieldAllIndexInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PgIndexInfo {

    public static final String TABLE_NAME = "TABLE_NAME";
    Connection con;
    
    private static final Logger logger = Logger.getLogger(PgIndexInfo.class);
    
    
    public PgIndexInfo(Connection con){
        this.con = con;
        
    }
    
    
    /**
     * Returns an empty list when no unique indexes are reported; otherwise it returns the map's
     * values view, with one field list per unique index.
     */
    public Collection<List<String>> getIndexedFields() {
        Collection<List<String>> indexedXpaths = new ArrayList<List<String>>();
        try{
            
            Map<String, List<String>> allUniqueIndexs = PgFieldAllIndexInfo.getAllIndexes(con).get(PgFieldAllIndexInfo.UNIQUE_INDEX);
            if (allUniqueIndexs != null && !allUniqueIndexs.isEmpty()){
             indexedXpaths = allUniqueIndexs.values();
            }
            
            return indexedXpaths;
        }catch(SQLException e){
            throw new RuntimeException(e);
        } 
    }
    
    
    /*
     *check if the table exists 
     * 
     * return true if exists, otherwise false
     */
    private boolean checkTable(String tableName){
        try {
            DatabaseMetaData dbmd = con.getMetaData();
            String[] tableTypes = {"TABLE"};
            // Lists tables of every catalog and schema and compares names case-insensitively, so a
            // table with the same name in any schema counts as existing.
            ResultSet tableList = dbmd.getTables(null, null, null, tableTypes);
            while (tableList.next()) {
                if (tableName.equalsIgnoreCase(tableList.getString(TABLE_NAME))){
                    tableList.close();
                    return true;
                }
            }
            tableList.close();
            return false;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * All statements go into one batch in list order, so in prepareAssetKeyTable the truncate is
     * sent before the index drops.
     */
    private void execute(List<String> ddls) throws SQLException{
        
        Statement st=null;
        
        try{
            st = con.createStatement();
            for(String ddl: ddls){
                st.addBatch(ddl);
                logger.info("Executing "+ddl);
            }
            st.executeBatch();
        }finally{
            if(st!=null) st.close();
        }
    }
     /*
      * truncate the asset key table and drop its unique indexes,
      * except the one on the asset id column
      */
    
    public void prepareAssetKeyTable(){
         List<String> ddlList = new ArrayList<String>();
         
         boolean exist = checkTable(IdDAO.assetKeyTable);
         Long start=System.currentTimeMillis();

         try {
        	 if(exist){
                 ddlList.add(this.getTruncateTableSql());
                 ddlList.addAll(this.getDropIndexSql());
                 execute(ddlList);
        		 
        	 }else{
        		 // Without the table there is nothing to truncate or index, so the run stops here
        		 // with an exception rather than continuing.
        		 String errorMessage = "Table MDM_ASSET_IDENTIFIER does not exist. This is a CRITICAL database issue, please contact Support to recover the table.";
        		 logger.error( errorMessage );
        		 throw new RuntimeException(errorMessage);	 
        	 }
         
        	Long end = System.currentTimeMillis();
        	logger.info("take "+(end-start)+" milliseconds to prepare asset key table");
         } catch (SQLException e) {
             throw new RuntimeException(e);
         }
    }



	private String getTruncateTableSql() {
		StringBuilder sb = new StringBuilder();
		// The schema is fixed to wfs here, while checkTable searches all schemas.
		sb.append("truncate table wfs.");
		sb.append(IdDAO.assetKeyTable);
		
		return sb.toString();
	}


	private Set<String> getDropIndexSql() throws SQLException{
        Set<String> dropIndexSqlSet = new HashSet<String>();
        DatabaseMetaData dbmd = this.con.getMetaData();
        // Passing unique=false asks for all indexes, unique or not, and the loop below filters
        // them; approximate=false asks for exact statistics.
        ResultSet rs = dbmd.getIndexInfo(null, "wfs",  IdDAO.assetKeyTable, false, false);
        // The metadata returns one row per indexed column, so an index over several columns yields
        // the same drop statement more than once; the Set keeps a single copy.
        while (rs.next()) {	
        	//unique indexes only, keeping the one on the asset id column
        	if( (rs.getBoolean("NON_UNIQUE") == false) ){
        		if( !IdDAO.assetIdColumn.equalsIgnoreCase(rs.getString("COLUMN_NAME")) ){
        			dropIndexSqlSet.add( "drop index wfs."+rs.getString("INDEX_NAME"));
        		}
        	}
        }
        rs.close();
        return dropIndexSqlSet;
    }
    
}
