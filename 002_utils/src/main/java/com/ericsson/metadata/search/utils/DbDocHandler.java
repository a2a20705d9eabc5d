/*
 * Loads XML metadata documents for a list of document ids with a single query. XMLSERIALIZE turns
 * the stored XML into text in SQL, and each row is parsed into a DOM Document with a
 * DocumentBuilder borrowed from XmlUtil. The builder is borrowed once per call and handed back in
 * finally, so an error does not keep it out of the pool. Documents come back in the order the
 * database returns rows, not in the order of the ids. The main method is a manual driver that
 * fetches two documents and prints the asset key JSON derived from the first.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.assetkey.AssetKeyHandler;
import com.tandbergtv.metadatamanager.model.Asset;
import com.tandbergtv.metadatamanager.util.XmlUtil;
import com.tandbergtv.metadatamanager.util.binder.ECMFBinder;

import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DbDocHandler {

    Connection con;
    /**
     * Ends with "in " so that queryDoc can append a parenthesized id list.
     */
    static String GET_DOC_SQL= "SELECT XMLSERIALIZE(content x.document as text ) FROM mdm_metadata x WHERE x.document_id in ";

    private static final Logger logger = Logger.getLogger(DbDocHandler.class);


    public DbDocHandler(Connection con){
        this.con = con;

    }

    /**
     * Ids are appended into an IN list rather than bound, which is only possible because they are
     * Longs; an empty list yields "in ()", which PostgreSQL rejects. Any error is logged and an
     * empty list returned.
     */
    public List<Document> queryDoc(List<Long>documentIds) throws SQLException{

        StringBuilder sb = new StringBuilder();
        sb.append(GET_DOC_SQL);
        sb.append("(");
        boolean isFirst = true;
        for(Long id: documentIds){
            if(isFirst){
                isFirst=false;
            }else{
                sb.append(",");
            }
            // For ids [621, 616] the loop leaves the SQL ending in "in (621,616)".
            sb.append(id);
        }
        sb.append(")");
        Document doc = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        DocumentBuilder builder = null;

        List<Document> docs = new ArrayList<Document>();
        try{
            String sql = sb.toString();

            st = con.prepareStatement(sql);
            rs = st.executeQuery();

            builder = XmlUtil.borrowDocumentBuilder();
            ResultSetMetaData metadata = rs.getMetaData(); 
            // The column type is read once because every row has the same type: a CLOB is read
            // through its character stream, and anything else is read as a plain string.
            int columnType = metadata.getColumnType(1); 
            while(rs.next()) {        

                Reader r=null; 
                Clob c = null;
                if(columnType==Types.CLOB){
                    c = rs.getClob(1);
                    r = c.getCharacterStream();
                }else{
                    r = new StringReader(rs.getString(1));
                }
                doc = builder.parse(new InputSource(r));	

                docs.add(doc);

                // Each row's CLOB and reader are released before the next row is read, so only one
                // row's resources are held at a time.
                if(c!=null) c.free();
                if(r!=null) r.close();

            }

        }catch(Exception e){
            logger.error(e);
            // No partial batch: a document that fails to parse fails the whole batch.
            docs.clear();
        }finally{
            // Runs whether or not an exception occurred, so the builder always goes back to
            // XmlUtil; the result set is closed before its statement.
            if(builder!=null) XmlUtil.returnDocumentBuilder(builder);
            if(rs!=null) rs.close();
            if(st!=null) st.close();
        }
        return docs;

    }


    /**
     * Connects directly through DriverManager, queries two fixed document ids, binds the first
     * returned document, and prints each asset id with its key JSON.
     */
    public static void main(String args[])throws Exception{
        String url = "jdbc:postgresql://db.example:5444/WPD12";
        String user="wfs";
        String pwd = "<password>";
        Connection con = DriverManager.getConnection(url, user, pwd);
        DbDocHandler test = new DbDocHandler(con);
        Long docId = 621L;
        List<Long> docIds = new ArrayList<Long>();
        docIds.add(docId);
        docIds.add(616L);

        List<Document> docs = test.queryDoc(docIds);

        if(docs!=null){
            List<Asset> rootAssets = new ECMFBinder().bind(docs.get(0));
            Asset rootAsset = rootAssets.get(0);
            Map<Asset,String> updData = AssetKeyHandler.getDataForUpdate(rootAsset);
            Set<Asset> assets = updData.keySet();
            for(Asset a:assets){
                System.out.println("Asset ID="+a.getId()+" json="+updData.get(a));
            }
        }else{
            System.out.println("No document found for "+docId);
        }
    }
}
