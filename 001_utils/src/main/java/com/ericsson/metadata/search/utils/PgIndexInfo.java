/*
 * Inspects and reshapes the indexes of the asset key table through a connection given to the
 * constructor. prepareAssetKeyTable checks that the table exists, then truncates it and drops its
 * unique indexes in one statement batch. createIndexes adds a plain index on the document id plus
 * one expression index per xpath. getIndexedFields reports the unique indexes now present as field
 * lists. The static connection helpers open a non-pooled connection from static fields, which main
 * sets before getNonPooledConnection is called.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.assetkey.IdDAO;
import com.tandbergtv.metadatamanager.assetkey.PgFieldAllIndexInfo;
import com.tandbergtv.metadatamanager.assetkey.PgQueryBuilder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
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
	public static String TABLE_NAME = "TABLE_NAME";
	
	private static String jdbcDriver;
	private static String url;
	private static String user;
	private static String pwd;

	Connection con;
	
	private static final Logger logger = Logger.getLogger(PgIndexInfo.class);
	
	 /**
	  * Auto-commit is off, so DDL batched on this connection only takes effect once
	  * closeConnection commits it.
	  */
	 static Connection getNonPooledConnection(){
		try {
			Connection conn = DriverManager.getConnection(url, user, pwd);
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException e) {
			throw new RuntimeException("Error connecting to database");
		}
	}

	
	/**
	 * Commits before closing, so work done on the connection is kept. A SQLException from either
	 * step is printed and not rethrown.
	 */
	public static void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.commit();
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 

	}
	
	
	public PgIndexInfo(Connection con) {
		this.con = con;
	}
	/**
	 * Get existing unique indexes 
	 * @return the existing unique indexes
	 */
	public Collection<List<String>> getIndexedFields() {
		Collection<List<String>> indexedXpaths = new ArrayList<List<String>>();
		try {
			Map<String,List<String>> allUniqueIndexs = PgFieldAllIndexInfo.getAllIndexes(con)
					.get(PgFieldAllIndexInfo.UNIQUE_INDEX);
			// When there is no unique index entry, or it is empty, the empty list is returned, so
			// callers treat absent and empty alike.
			if(allUniqueIndexs != null && !allUniqueIndexs.isEmpty()){
				indexedXpaths = allUniqueIndexs.values();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		return indexedXpaths;
	}
	
	/**
	 * Create an index on the document id and one index per given xpath.
	 */
	public void createIndexes(List<String> xpaths) {
		List<String> ddls = new ArrayList<String>();		
		// The document id index comes first in the batch, followed by one statement per xpath in
		// list order.
		ddls.add(getCreateIndexOnDocId());
		for (String xpath: xpaths) {
			ddls.add(getCreateIndexDDL(xpath));
		}
		try {
			execute(ddls);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	

	
	private static String getCreateIndexOnDocId() {
		StringBuilder sb = new StringBuilder();
		sb.append("create index mdm_assetidf_documentid_idx on ");
		sb.append(IdDAO.assetKeyTable);		
		sb.append(" (");
		sb.append(IdDAO.documentIdColumn);
		sb.append(")");
		
		return sb.toString();
	}
	
	
	
	
	private static String getIndexAliasFromXpath(String xpath) {
		// Derives the index name by turning the first "/Fields" into "mdm" and every remaining
		// slash into an underscore. For example, "/Fields/Title/Name" becomes "mdm/Title/Name",
		// then "mdm_Title_Name_idx".
		return xpath.replaceFirst("/Fields", "mdm").replaceAll("/", "_") +"_idx";
	}
	
	private static String getCreateIndexDDL(String xpath) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("create index ");
		sb.append(getIndexAliasFromXpath(xpath));
		sb.append(" on ");
		sb.append(IdDAO.assetKeyTable);		
		// PostgreSQL needs an expression index wrapped in its own parentheses, so the JSON path
		// expression from PgQueryBuilder sits inside a second pair.
		sb.append(" ((");
		sb.append(PgQueryBuilder.getJsonPath(xpath));
		sb.append("))");
		return sb.toString();		
	}

	
	
	/**
	 * Looks at tables of every schema and compares names case-insensitively, so a table of the
	 * same name in any schema counts as found.
	 */
	private boolean checkTable(String tableName) {
		try {
			DatabaseMetaData dbmd = con.getMetaData();
			String[] tableTypes = { "TABLE" };
			ResultSet	tableList = dbmd.getTables(null, null, null, tableTypes);
			
			while (tableList.next()) {
				if (tableName.equalsIgnoreCase(tableList.getString(TABLE_NAME))) {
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
	 * All statements run as one batch, and each is logged as it is added, before anything
	 * executes.
	 */
	private void execute(List<String> ddls) throws SQLException {
		Statement st = null;
		try {
			st = con.createStatement();
			for (String ddl: ddls) {
				st.addBatch(ddl);
				logger.info("Executing " + ddl);
			}
			st.executeBatch();
		} finally {
			if (st != null)
				st.close();
		}
		
	}
	
	public void prepareAssetKeyTable() {
		List<String> ddlList = new ArrayList<String>();
		boolean exist = checkTable(IdDAO.assetKeyTable);
		Long start = System.currentTimeMillis();
		try {
			// Without the table there is nothing to prepare, so the job stops here before any DDL
			// is batched.
			if (!exist) {
	    		String errorMessage = 
	    			"Table MDM_ASSET_IDENTIFIER does not exist. This is a CRITICAL database issue, please contact Support to recover the table.";
	    		logger.error(errorMessage);
	    		throw new RuntimeException(errorMessage);
	    	} 
			// The truncate is batched before the index drops, and both run together in execute.
			ddlList.add(getTruncateTableSql());
			ddlList.addAll(getDropIndexSql());
			execute(ddlList);
			logger.info("take " + (System.currentTimeMillis()-start) + " milliseconds to prepare asset key table");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}	
	
		
	private String getTruncateTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("truncate table wfs.");
		sb.append(IdDAO.assetKeyTable);
		return sb.toString();		
	}
	
	/**
	 * A set is used because metadata reports a multi-column index once per column, and it should
	 * yield a single drop. Rows for the asset id column are skipped, so a unique index on that
	 * column alone is kept.
	 */
	private Set<String> getDropIndexSql() throws SQLException{
		Set<String> dropIndexSqlSet = new HashSet<String>();
		DatabaseMetaData dbmd = con.getMetaData();
		// Passing false for the unique flag returns all indexes, so the NON_UNIQUE check below
		// does the filtering. Passing false for approximate asks for exact statistics.
		ResultSet rs = dbmd.getIndexInfo(null, "wfs", IdDAO.assetKeyTable , false, false);
		while(rs.next()){
			if(!rs.getBoolean("NON_UNIQUE") && !IdDAO.assetIdColumn.equalsIgnoreCase(rs.getString("COLUMN_NAME"))){
				dropIndexSqlSet.add("drop index wfs." + rs.getString("INDEX_NAME"));
			}			
		}
		rs.close();
		return dropIndexSqlSet;
	}
	
	/**
	 * Standalone run: loads the PostgreSQL driver, sets the static connection fields, empties the
	 * table, drops its unique indexes, then commits through closeConnection.
	 */
	public static void main(String[] args) throws Exception{
		System.out.println("Start test..");		
		jdbcDriver = "org.postgresql.Driver";
		Class.forName(jdbcDriver);
		url = "jdbc:postgresql://db.example:5444/WPD12";
		user = "wfs";
		pwd = "<password>";
		
		Connection conn = PgIndexInfo.getNonPooledConnection();
		PgIndexInfo test = new PgIndexInfo(conn);
		test.prepareAssetKeyTable();
		PgIndexInfo.closeConnection(conn);		
		System.out.println("Test completed.");
		System.exit(0);
	}
	
	
}
