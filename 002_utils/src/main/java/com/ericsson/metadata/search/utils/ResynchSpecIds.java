/*
 * Rebuilds the table of asset identifiers and its unique indexes whenever the indexes in the
 * PostgreSQL database no longer match the identifier paths that the installed metadata
 * specifications declare. The command line may set the database host and a force flag, and this
 * runs before the properties file is read. Construction starts logging, the Spring context and the
 * plugin framework, loads the specification handlers and creates a fixed thread pool. resync then
 * compares the indexes with the specifications and, on a mismatch or when forced, prepares the
 * table. It loads title identifiers in batches on the pool and creates one unique index per
 * specification.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.JPFActivator;
import com.tandbergtv.metadatamanager.assetkey.AssetKeyManager;
import com.tandbergtv.metadatamanager.assetkey.IdDAO;
import com.tandbergtv.metadatamanager.factoryImpl.SpecHandlerFactory;
import com.tandbergtv.metadatamanager.spec.ISpecHandler;
import com.tandbergtv.metadatamanager.specimpl.ValidatorHelper;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ResynchSpecIds {

	private static final String JPF_PLUGIN_REPOSITORY_PROPERTY = "org.java.plugin.boot.pluginsRepositories";
    private static final Logger logger = Logger.getLogger(ResynchSpecIds.class);

    private static String jdbcDriver;
    private static String url=null;
    private static String user;
    private static String pwd;
    /**
     * Set only by the "-force" command-line argument; it makes resync rebuild even when the
     * indexes already match.
     */
    private static boolean forceOption = false;
    /**
     * Defaults that readProperties replaces when the matching properties are present.
     */
    private static int batchSize=10;
    private static int numThreads=2;
    private ExecutorService executor;
    private int batchNum=0;

    private Collection<ISpecHandler> uniqueSpecHandlers;
    /**
     * Holds one future per submitted batch; retrieveResults waits on them in the order they were
     * submitted.
     */
    private List<Future<Integer>> resultList = new ArrayList<Future<Integer>>();

    private IdDAO idDAO;
    private ApplicationContext context;

    public ResynchSpecIds() throws Exception{
        setUp();
    }

    private Connection getNonPooledConnection() {
        try {
            Connection conn = DriverManager.getConnection(url, user, pwd);
            // Auto-commit is off, so a connection's work persists only when closeConnection
            // commits it.
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException e) {
            logger.error(e);
            throw new RuntimeException("Error connecting to database");
        }
    }

    public Connection getConnection() {
        return getNonPooledConnection();
    }

    public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                // Commits before closing, so closing the connection is also how its work is saved;
                // an SQL error here is only logged and the caller carries on.
                conn.commit();
                conn.close();
            }
        } catch (SQLException e) {
            logger.error("cannot close connection",e);
        }
    }

    private void setUp() throws Exception{

        PropertyConfigurator.configure("conf/log4j.properties");
        // Properties must be read before the driver is loaded and before the pool is sized from
        // numThreads below.
        readProperties("conf/specids.properties");
        Class.forName(jdbcDriver);

        context = new ClassPathXmlApplicationContext( new String[] {"com/ericsson/metadata/search/utils/sync_context.xml"});
        idDAO = context.getBean(IdDAO.class);

        Properties properties = new Properties();
        String installFolder = "/opt/tandbergtv/cms/plugins";
        properties.put(JPF_PLUGIN_REPOSITORY_PROPERTY, installFolder);

        JPFActivator activator = new JPFActivator();
        activator.start(properties);
        SlimSpecBuilder builder = new SlimSpecBuilder(activator.getPluginManager(), context);
        // Fills the handler map of SpecHandlerFactory from the plugins, so it must run before the
        // handlers are listed and looked up below.
        builder.buildSpecifications();

        Map<String,ISpecHandler> specHandlerMap = SpecHandlerFactory.getHandlers();

        logger.info("Found the following Metadata Specifications:");
        for(ISpecHandler handler : specHandlerMap.values()){
            logger.info("---- " + handler.getSpecName());
        }

        // Only these handlers, not the whole map, are checked against indexes and get an index
        // created.
        uniqueSpecHandlers=ValidatorHelper.getInstance().getSpecificationHandlersForValidation();

        logger.info("Metadata Specification keys:");
        for(ISpecHandler handler : uniqueSpecHandlers){
            logger.info("---- " + handler.getSpecName());
        }

        executor = Executors.newFixedThreadPool(numThreads);

        logger.info("Batch Size=" + batchSize + " # of Threads=" + numThreads);
    }

    private void batchAndAssignTask() {
        String sql = "select t.mdmdocid,t.id_ from pmm_title t, mdm_metadata m where m.document_id=t.mdmdocid and t.titlestatusid<>5 and t.originaltitle_id is null order by mdmdocid asc";
        Connection conn = getConnection();

        // Titles are read in ascending document-id order, skipping status 5 and any title that has
        // an original title.
        try (PreparedStatement stmt = conn.prepareStatement(sql) ) {
        	try (ResultSet rset = stmt.executeQuery()) {
	            List<Long> docIds = new ArrayList<Long>();
	            List<Long> titleIds = new ArrayList<Long>();
	            Long docId;
	            int count=0;
	            while (rset.next()) {
	            	docId = rset.getLong(1);
	                Long titleId = rset.getLong(2);
	                if (docId != null) {
	                    docIds.add(docId);
	                    titleIds.add(titleId);
	                    count++;
	                }
	                // Each full batch is submitted and fresh lists are started, because the
	                // submitted task keeps the old lists. For example, with batchSize 10 and 25
	                // rows, batches of 10, 10 and 5 are submitted and batchNum ends at 3.
	                if (count >= batchSize) {
	                    submit(docIds, titleIds);
	                    count=0;
	                    docIds = new ArrayList<Long>();
	                    titleIds = new ArrayList<Long>();
	                }
	
	            }
	            // Submits the remaining rows as a last, smaller batch; when there are no rows, no
	            // task is submitted.
	            if (!docIds.isEmpty()) {
	                submit(docIds, titleIds);
	            }
        	}
        } catch(Exception e){
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            closeConnection(conn);
        }
    }

    private void submit(List<Long> docIds, List<Long> titleIds) {
        // Incremented before the task is built, so batches are numbered from 1.
        batchNum++;
        Callable<Integer> hardWorker = new IdSyncTask(this, batchNum, docIds, titleIds);
        resultList.add(executor.submit(hardWorker));
    }

    /**
     * Blocks until every task finishes; a failed batch is logged and counts zero toward the total
     * rather than stopping the rest, and fails the load once the executor is shut down.
     */
    private void retrieveResults() {
        int total=0;
        Exception failure = null;
        for (Future<Integer> future : resultList) {
            try {
                total += future.get();
            } catch (InterruptedException e) {
                logger.error("Cannot get result from future " + future.toString(), e);
                failure = e;
            } catch (ExecutionException e) {
                logger.error(e.getMessage(), e);
                failure = e;
            }
        }

        logger.info("# Batches processed = " + batchNum);
        logger.info("Total # titles processed = " + total);
        executor.shutdown();
        if (failure != null) {
            throw new RuntimeException("Loading asset keys failed", failure);
        }
    }


    private void loadByBatches() {
    	// Resets the counter so that the logged batch count covers only this load.
    	batchNum=0;
    	long start = System.currentTimeMillis();
        try {
            batchAndAssignTask();
        } finally {
            // Waits for the batches already submitted and shuts the executor down, also on failure.
            retrieveResults();
        }
        // Integer division gives whole seconds; for example, 61500 ms is logged as 61.
        logger.info("Time taken to load asset identifiers from titles = " + (System.currentTimeMillis() - start) / 1000 + " seconds");

    }

    /**
     * Check if Specs and index are a match
     * @return true if every spec has a matching unique index
     */
    private boolean checkForMatch() {
    	boolean isMatch=true;
    	
    	// log all spec ID xpaths
		Set<String> xpaths = AssetKeyManager.getInstance().getAllSpecIdXpaths();
		logger.info("All Spec ID xpaths=" + xpaths.toString());

		Connection conn = getConnection();
    	
		Collection<List<String>> curIndexedXpaths;
		try {
			PgIndexInfo indexInfo = new PgIndexInfo(conn);

			curIndexedXpaths = indexInfo.getIndexedFields();
		} finally {
            closeConnection(conn);
        }

		// With no unique index in the database, every specification counts as unmatched. Otherwise
		// the loop stops at the first specification that has no index with exactly its paths.
		if (curIndexedXpaths==null || curIndexedXpaths.isEmpty()) {
			logger.info("There is NO unique index at all. Start working...");
			isMatch = false;
		} else {
        for (ISpecHandler spec : uniqueSpecHandlers) {
            Collection<String> ttvPaths = spec.getIdentifier().getTTVPaths().values();
            if (!isUniqueIndexSyncWithPlugins(ttvPaths, curIndexedXpaths)) {
                logger.info(String.format("Metadata Specification : %s don't have matched unique index. The ttvpaths are : %s",
						spec.getSpecDisplayName(), ttvPaths.toString()));
				logger.info("Start working...");
				isMatch = false;
                break;
            }
        }
		}
    	return isMatch;    	
    }
    
    /**
     * Check if a ttvpath collection matches one of curIndexedXpaths.
     * @param ttvPath
     * @param curIndexedXpaths
     * @return true if some index has exactly the given paths
     */
    private boolean isUniqueIndexSyncWithPlugins(Collection<String> ttvPath, Collection<List<String>> curIndexedXpaths) {
    	boolean result = false;
        for (List<String> indexes : curIndexedXpaths) {
            // Containment both ways compares the paths as sets, ignoring order and duplicates: an
            // index on [a, b] matches paths {b, a}, but an index on [a, b, c] does not match {a,
            // b}.
            if(indexes.containsAll(ttvPath) && ttvPath.containsAll(indexes)) {
               result = true;
               break;
            }
        }
    	return result;
    }

    public void resync() {

        logger.info("forceOption=" + forceOption);

        long start = System.currentTimeMillis();
        boolean matched = checkForMatch();
        if (!matched || forceOption) {
     	   
	        Connection conn = null;
	        try {
	        	conn = getConnection();

		    	//
		    	// load asset Keys by batches
		    	//
		    	PgIndexInfo indexInfo = new PgIndexInfo(conn);
		    	// The table is prepared on its own connection, which is committed and closed
		    	// before the batch load starts.
		    	indexInfo.prepareAssetKeyTable();
	        	
		    	closeConnection(conn);
		    	
		    	loadByBatches();

		    	//
		    	// create unique indexes
		    	//
		    	conn = getConnection();
		    	// Index creation runs inside a Hibernate transaction on the current session and is
		    	// committed only after every unique handler has its index.
		    	Transaction tx = getSessionFactory().getCurrentSession().beginTransaction();
		    	logger.info("Creating indexes....");
		        for(ISpecHandler specHandler : uniqueSpecHandlers){
		            Collection<String> ttvPaths = specHandler.getIdentifier().getTTVPaths().values();
		            idDAO.createUniqueIndex(specHandler.getSpecName(), ttvPaths);
		        }
		        tx.commit();
		        logger.info("Spec ID sync operation completed.");
		        logger.info("Total time taken = " + (System.currentTimeMillis() - start)/1000 + " seconds");

	        } finally {
	            closeConnection(conn);
	        }	        
        }

    }

    private SessionFactory getSessionFactory(){
        return (SessionFactory) context.getBean("sessionFactory");
    }

    private static void readProperties(String propertyFile){

        Properties prop = new Properties();
        try {
        	File f = new File(propertyFile);
        	// When the given path does not exist, the same path prefixed with "conf/" is tried
        	// instead.
        	if (!f.exists()) {
        		propertyFile = "conf/" + propertyFile;
        	}
            try (FileInputStream fis = new FileInputStream(propertyFile)) {
                prop.load(fis);
            }
            jdbcDriver = prop.getProperty("jdbc.driverClassName");
            // A URL already built from the command-line host takes precedence over the one in the
            // file.
            if (url==null) {
            	url = prop.getProperty("jdbc.connectionUrl");
            }
            user = prop.getProperty("jdbc.username");
            pwd = prop.getProperty("jdbc.password");

            String batchSizeProperty = prop.getProperty("syncspecids_batchSize");
            if (batchSizeProperty!=null) {
            	batchSize = Integer.parseInt(batchSizeProperty);
            }

            String numThreadsProperty = prop.getProperty("syncspecids_numThreads");
            if (numThreadsProperty!=null) {
            	numThreads = Integer.parseInt(numThreadsProperty);
            }

            logger.info("jdbcDriver=" + jdbcDriver);
            logger.info("url=" + url);
            logger.info("user=" + user);
            logger.info("batchSize=" + batchSize);
            logger.info("numThreads=" + numThreads);

        }catch (Exception e) {
            logger.error(e);
            throw new RuntimeException("Error reading property file");
        }
    }

    private static boolean checkForForceOption(String arg) {
    	if ("-force".equalsIgnoreCase(arg)) {
    		forceOption=true;
    	}
      return forceOption;
  }

    private static void setUrl(String dbServer) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("jdbc:postgresql://");
    	sb.append(dbServer);
    	sb.append(":5432/ttv");
    	
        url = sb.toString();
  }

    private static void parseCmdLineOptions(String[] args){

        // With two arguments, the first is always the database host and the second may be
        // "-force". With one argument, it is the force flag if it equals "-force" (case ignored);
        // otherwise it is the host.
        if (args.length>1) {
        	logger.info("options=" + args[0] + " " + args[1]);
        	setUrl(args[0]);
        	checkForForceOption(args[1]);
        }
        else if (args.length==1) {
        	logger.info("options=" + Arrays.toString(args));
        	if (!checkForForceOption(args[0])) {
        		setUrl(args[0]);
        	}
        }
    }


    public static void main(String[] args) throws Exception{

        System.out.println("Job started ....");
        
        if(args!=null)
        {
                parseCmdLineOptions(args);
        }

        ResynchSpecIds loader = new ResynchSpecIds();
        loader.resync();
        System.out.println("Job completed.");
        // Exits explicitly once the job completes; an exception thrown earlier leaves main without
        // reaching this line.
        System.exit(0);
    }

}
