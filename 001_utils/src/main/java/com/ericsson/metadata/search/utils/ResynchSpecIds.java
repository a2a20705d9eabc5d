/*
 * Command-line job that rebuilds the asset key table when its unique indexes no longer match the
 * identifier paths of the loaded metadata specifications, or always when -force is given. setUp
 * reads properties, builds a Spring context, starts the plugin framework and registers
 * specification handlers. resync then compares the indexes, empties the table, loads rows in
 * parallel batches and creates one unique index per specification. A single thread reads document
 * and title ids and hands fixed-size batches to a thread pool of IdSyncTask callables, whose
 * futures are summed afterwards. Settings live in static fields, so parseCmdLineOptions must run
 * before the constructor.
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
	private static final Logger logger = Logger
			.getLogger(ResynchSpecIds.class);
	private static String jdbcDriver;
	private static String url = null;
	private static String user;
	private static String pwd;
	/**
	 * Set to true by -force, which makes resync rebuild even when the indexes already match.
	 */
	private static boolean forceOption = false;
	/**
	 * Defaults used unless the properties file gives syncspecids_batchSize or
	 * syncspecids_numThreads.
	 */
	private static int batchSize = 10;
	private static int numThreads = 2;
	
	private ExecutorService executor;
	private int batchNum = 0;
	private Collection<ISpecHandler> uniqueSpecHandlers;
	/**
	 * Futures are kept in submission order, and batchNum counts how many were submitted.
	 */
	private List<Future<Integer>> resultList = new ArrayList<Future<Integer>>();
	private IdDAO idDAO;
	private ApplicationContext context;
    
	public ResynchSpecIds() throws Exception{
		setUp();
	}
	
	 /**
	  * Auto-commit is off, so closeConnection's commit ends each unit of work.
	  */
	 private  Connection getNonPooledConnection(){
			try {
				Connection conn = DriverManager.getConnection(url, user, pwd);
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
					conn.commit();
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} 

		}
		
	/**
	 * The order matters. The driver class name comes from the properties, and the Spring context
	 * must exist before IdDAO is looked up and before SlimSpecBuilder merges handlers into the
	 * factory. The pool is created last, so it uses numThreads as read from the properties.
	 */
	private void setUp() throws Exception{
		
        // Configure log4j
        PropertyConfigurator.configure("conf/log4j.properties");
        readProperties("conf/specids.properties");
        Class.forName(jdbcDriver);
        
		// Configure Spring
		context = new ClassPathXmlApplicationContext(
				new String[] { "com/ericsson/metadata/search/utils/sync_context.xml" });
		idDAO = context.getBean(IdDAO.class);
        // Get JPF Activator
        Properties properties = new Properties();
         String installFolder = "/opt/tandbergtv/cms/plugins";
        properties.put(JPF_PLUGIN_REPOSITORY_PROPERTY, installFolder);
        JPFActivator activator = new JPFActivator();
        activator.start(properties);
        
        // Create New SlimSpecBuilder
        SlimSpecBuilder builder = new SlimSpecBuilder(activator.getPluginManager(),context);
        builder.buildSpecifications();
        
        // Get the spec handler list
        Map<String, ISpecHandler> specHandlerMap = SpecHandlerFactory.getHandlers();
        
        logger.info("Found the following Metadata Specifications:");
        
        for (ISpecHandler handler: specHandlerMap.values()){
        	logger.info("---- " +handler.getSpecName());
        }
        
        // Only this handler collection drives index checking and index creation. The factory map
        // above is just logged.
        uniqueSpecHandlers = ValidatorHelper.getInstance().getSpecificationHandlersForValidation();
         
		logger.info("Metadata Specification keys:");
        
        for (ISpecHandler handler : uniqueSpecHandlers) {
        	logger.info("---- " +handler.getSpecName());
        }
        
        // Create Task Executor 
        executor = Executors.newFixedThreadPool(numThreads);
        logger.info("Batch Size="+batchSize+ " # of Threads="+numThreads);
        
	}


/**
 * Task the work to Executors in batches
 */
private void batchAndAssignTask()  {
	// Selects titles that have a metadata row, leaving out rows whose titlestatusid is 5 and
	// titles with an originaltitle_id. Ordering by document id fills the batches with ascending
	// ids.
	String sql = "select t.mdmdocid,t.id_ from pmm_title t, mdm_metadata m where m.document_id=t.mdmdocid and t.titlestatusid<>5 and t.originaltitle_id is null order by mdmdocid asc";
	
	Connection conn = getConnection();
	
	try {
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		
		ResultSet rset = stmt.executeQuery();
		
		List<Long> docIds = new ArrayList<Long>();
		List<Long> titleIds = new ArrayList<Long>();
		int count = 0;

		while (rset.next()) {
			
			Long docId = rset.getLong(1);
			Long titleId = rset.getLong(2);
			if (docId != null) {
				docIds.add(docId);
				titleIds.add(titleId);
				count++;
			}
	
			// For example, with batchSize 10 and 25 qualifying rows, batches of 10 and 10 are sent
			// here and the last 5 are sent below.
			if (count >= batchSize) {
				submit(docIds, titleIds);
				count = 0;
				// New lists are needed because the submitted task keeps the old ones, and clearing
				// them would change data under a running task.
				docIds = new ArrayList<Long>();
				titleIds = new ArrayList<Long>();
			}
		}
		
		if (docIds.size()>0) {
			submit(docIds, titleIds);
		}
		
		stmt.close();
	} catch(Exception e) {
		logger.error(e);
		throw new RuntimeException(e);
	} finally {
	
		// Runs on success and on failure, committing and closing the read connection.
		closeConnection(conn);
	}
	
}

/**
 * Submit the task to the executor
 * 
 */
private void submit(List<Long> docIds, List<Long> titleIds) {
	// Only the reading thread increments this, so batches are numbered 1, 2, 3 in submission
	// order.
	batchNum++;
	// Passes this loader along with the batch number and the two parallel id lists, whose
	// positions line up as document id and title id.
	Callable<Integer> hardWorker = new IdSyncTask(this, batchNum, docIds, titleIds);
	resultList.add(executor.submit(hardWorker));
	
 	
}

/**
 * Wait for the results of all submitted tasks and shut down the executor
 */
private void retrieveResults() {
	// Blocks on each future in submission order; a failed or interrupted batch is logged, adds
	// nothing to the total and fails the load once the executor is shut down. Shutdown comes after
	// all results, so no later submit is possible.
	int total =0;
	Exception failure = null;
	for (Future<Integer> future : resultList) {
		try {
			total += future.get();
		} catch (InterruptedException e) {
			logger.error(e);
			failure = e;
		} catch (ExecutionException e) {
			logger.error(e);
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


/**
 * load the asset keys based on titles in batch
 */
private void loadByBatches()  {
	// Resetting the count makes the logged batch total reflect this run only.
	batchNum = 0;
	long start = System.currentTimeMillis();
	try {
		batchAndAssignTask();
	} finally {
		// Waits for the batches already submitted and shuts the executor down, also on failure.
		retrieveResults();
	}
	logger.info("Time taken to load asset identifiers from titles = "
			+ (System.currentTimeMillis() - start) / 1000 + " seconds");
}

/**
 * Check if the indexes are same as plugins or not 
 * @return same as plugins?
 */
private boolean checkForMatch() {
	// check the index
	boolean isMatch = true;
	// The full xpath set is logged only; the comparison below uses each unique handler's TTV
	// paths.
	Set<String> xpaths = AssetKeyManager.getInstance().getAllSpecIdXpaths();
	logger.info("All Spec ID xpaths=" + xpaths.toString());
	
	Connection conn = getConnection();
	Collection<List<String>> curIndexedXpaths = null;
	try {
		PgIndexInfo indexInfo = new PgIndexInfo(conn);
		curIndexedXpaths = indexInfo.getIndexedFields();
	} finally {
		closeConnection(conn);	
	}
	
	// No unique index at all always means a rebuild.
	if(curIndexedXpaths == null || curIndexedXpaths.isEmpty()){
		logger.info("There is NO unique index at all. Start working...");
		isMatch = false;
	}else{
		// The first handler without an exactly matching index is enough to trigger a rebuild.
		for (ISpecHandler spec : uniqueSpecHandlers) {
			Collection<String> ttvPaths = spec.getIdentifier().getTTVPaths().values();
			if(!isUniqueIndexSyncWithPlugins(ttvPaths, curIndexedXpaths)){
				logger.info(String.format("Metadata Specification : %s don't have matched unique index. The ttvpaths are : %s", spec.getSpecDisplayName(), ttvPaths.toString()));
				logger.info("Start working...");
				isMatch = false;
				break;
			}		
		
		}
	}	
	
	return isMatch;
	
}

private boolean isUniqueIndexSyncWithPlugins(Collection<String> ttvPath, Collection<List<String>> uniqueIndexs){
	boolean result = false;
	for(List<String> indexes : uniqueIndexs){
		// Both containsAll checks make this a set comparison that ignores order and duplicates.
		// For example, [a,b] matches [b,a] but not [a,b,c].
		if(indexes.containsAll(ttvPath) && ttvPath.containsAll(indexes)){
			result = true;
			break;
		}
	}
	return result;
}

public void resync() {
	logger.info("forceOption="+forceOption);
	long start = System.currentTimeMillis();
	boolean matched = checkForMatch();
	// When indexes match and -force was not given, nothing is changed.
	if (matched && !forceOption) {
		return;
	} 
	//Force Load option
	Connection conn = null;
	try {
		conn = getConnection();
		PgIndexInfo indexInfo = new PgIndexInfo(conn);
		// closeConnection commits the truncate and the index drops before loading starts, so the
		// batch tasks write into an empty table.
		indexInfo.prepareAssetKeyTable();
		closeConnection(conn);
		
		// If any batch failed, this throws, and no unique indexes are created.
		loadByBatches();

		conn = getConnection();
		Transaction tx = getSessionFactory().getCurrentSession().beginTransaction();
		
		logger.info("Creating indexes....");
		for (ISpecHandler specHandler : uniqueSpecHandlers) {
			Collection<String> ttvPaths = specHandler.getIdentifier().getTTVPaths().values();
			// Creates one unique index per specification name over that specification's TTV paths,
			// all inside the Hibernate transaction begun above.
			idDAO.createUniqueIndex(specHandler.getSpecName(), ttvPaths);
		}

		tx.commit();
		logger.info("Spec ID sync operation completed.");
		logger.info("Total time taken = " + (System.currentTimeMillis()-start)/1000 + " seconds");
	} finally {
		closeConnection(conn);
	}
	
}	

	private SessionFactory getSessionFactory() {
		return (SessionFactory) context.getBean("sessionFactory");
	}
	  
	/**
	 * If the path does not exist, the file is tried again with "conf/" in front. A URL already set
	 * from the command line is kept. Batch size and thread count keep their defaults when absent.
	 * Any read or number-format error becomes a RuntimeException.
	 */
	private static void readProperties(String propertyFile) {
		Properties prop = new Properties();
		try {
			// fall back to the conf folder if the file is not found
			File f = new File(propertyFile);
			if(!f.exists()){
				  propertyFile = "conf/" + propertyFile;
			  }
			try (FileInputStream fis = new FileInputStream(propertyFile)) {
				prop.load(fis);
			}
			jdbcDriver = prop.getProperty("jdbc.driverClassName");
			if (url == null) {
				url = prop.getProperty("jdbc.connectionUrl");
			}
			user = prop.getProperty("jdbc.username");
			pwd = prop.getProperty("jdbc.password");
			String batchSizeProperty = prop.getProperty("syncspecids_batchSize");
			if (batchSizeProperty != null) {
				batchSize = Integer.parseInt(batchSizeProperty);
			}
			
			String numThreadsProperty = prop.getProperty("syncspecids_numThreads");
			if (numThreadsProperty != null) {
				numThreads = Integer.parseInt(numThreadsProperty);
			}

			logger.info("jdbcDriver="+jdbcDriver);
			logger.info("url=" +url);
			logger.info("user=" +user);
			logger.info("batchSize=" +batchSize);
			logger.info("numThreads=" +numThreads);
			
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException("Error reading property file");
		} 

		
	}
	
	/**
	 * The match ignores case, and once set the flag stays true. The return value is the current
	 * flag, not whether this argument matched.
	 */
	private static boolean checkForForceOption(String arg) {
		if (arg.equalsIgnoreCase("-force")) {
			forceOption = true;
		}
		return forceOption;
	}
	
	/**
	 * Only the host comes from the argument; the port and database name are fixed.
	 */
	private static void setUrl(String dbServer) {
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:postgresql://");
		sb.append(dbServer);
		sb.append(":5432/ttv");
		url = sb.toString();

	}
	
	/**
	 * With two arguments, the first is the database host and the second may be -force, and any
	 * further arguments are ignored. With one argument, it is treated as -force if it matches,
	 * otherwise as the host. For example, "dbhost -force" sets the URL for dbhost and forces a
	 * rebuild.
	 */
	private static void parseCmdLineOptions(String[] args) {
		if (args.length > 1) {
			logger.info("options="+args[0]+" "+args[1]);
			setUrl(args[0]);
			checkForForceOption(args[1]);
		} else if (args.length == 1) {
			logger.info("options="+args[0]);
			if (!checkForForceOption(args[0])) {
				setUrl(args[0]);
			}
		}
	}
	
	/**
	 * Options are parsed before the constructor, so setUp's readProperties sees any URL given on
	 * the command line. System.exit ends the JVM even if other threads are still running.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println("Job started ....");
		if (args != null) {
			parseCmdLineOptions(args);
		}
		ResynchSpecIds loader =  new ResynchSpecIds();
		loader.resync();
		System.out.println("Job completed.");
		System.exit(0);
	}
	
}
