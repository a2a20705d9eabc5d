/*
 * Finds metadata specification handlers through the plugin framework's "specification" extension
 * point and registers them in the shared SpecHandlerFactory. For each extension, it loads the
 * plugin's own Spring XML in a child of the given application context, using the plugin's class
 * loader. It then takes the handler bean named by the alias and attaches the optional mapping
 * resource and TTV xpath stream. Handlers are gathered in a local map and merged into the factory
 * only after the loop ends, so an exception part way leaves the factory's map untouched.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.conf.SpecificationBuilder;
import com.tandbergtv.metadatamanager.factoryImpl.SpecHandlerFactory;
import com.tandbergtv.metadatamanager.spec.ISpecHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class SlimSpecBuilder {

    /**
     * Logger
     */
    private static final Logger logger = Logger
	        .getLogger(SpecificationBuilder.class);
    /**
     * Plugin id for the extension parameters
     */
    private static final String PLUGIN_ID = "com.tandbergtv.metadata";
    /**
     * Extension id for the extension parameters
     */
    private static final String EXTENSION_POINT_ID = "specification";
    /**
     * PluginManager instance that will be used to find specification definitions
     */
    private PluginManager pluginManager = null;

    /**
     * Holds the handler being built in the current loop pass and is overwritten by each extension.
     */
    protected ISpecHandler specHandler;
    /**
     * Resource map, specHandlerMap:[String spec alias, ISpecHandler spec handler]
     */
    protected Map<String, ISpecHandler> specHandlerMap;

    //mappingResource url per spec alias
    protected Map<String, URL> identifierMappingResourceMap;
    
    private ApplicationContext context;

    /**
     * Constructor requires a PluginManager implementation.
     * 
     * @param pluginManager
     *            the PluginManager instance that will be used to find
     *            specification definitions
     */

    public SlimSpecBuilder(PluginManager pluginManager,ApplicationContext context) {
        this.pluginManager = pluginManager;
        this.context = context;
        this.specHandlerMap = new HashMap<String, ISpecHandler>();
        this.identifierMappingResourceMap = new HashMap<String, URL>();
    }

    /**
     * Loads all specification definitions from the registry extension point of
     * the declaring plugin.
     */

    @SuppressWarnings("unchecked")
    public void buildSpecifications() {
	logger.info("Building Specifications");

	PluginRegistry pluginRegistry = pluginManager.getRegistry();

	ExtensionPoint point = pluginRegistry.getExtensionPoint(PLUGIN_ID,
	        EXTENSION_POINT_ID);

	Collection<Extension> extensions = point.getAvailableExtensions();

	for (Extension extension : extensions) {

	    PluginDescriptor descriptor = extension.getDeclaringPluginDescriptor();

	    PluginClassLoader classLoader = pluginManager
		    .getPluginClassLoader(descriptor);

	    // A missing or empty alias throws at the else branch and aborts the whole build, not just
	    // this extension.
	    String alias = extension.getParameter("alias").valueAsString();
	    if (alias != null && !alias.equals("")) {

		String contextFile = extension.getParameter("spechandler")
			.valueAsString();

		URL contextUrl = classLoader.getResource(contextFile);
		// The resource's URL path is given a "file:" prefix for the file-system context, which
		// relies on the XML being a file on disk.
		String path = contextUrl.getPath();
		path = "file:" + path;
		// Using the main context as parent lets plugin beans refer to beans defined there.
		FileSystemXmlApplicationContext jpfContext = new  FileSystemXmlApplicationContext(context);
	
		jpfContext.setConfigLocation(path);
		// The plugin class loader is set before refresh so the bean classes named in the plugin's
		// XML resolve from that plugin.
		jpfContext.setClassLoader(classLoader);
		jpfContext.refresh();
		specHandler = (ISpecHandler)jpfContext.getBean(alias);
		specHandler.setAlias(alias);
		
		Extension.Parameter param = extension.getParameter("mappingResource");
		if (param!=null){
			String mappingResource = param.valueAsString();
			if (mappingResource != null && !mappingResource.equals("")){
				URL url = classLoader.getResource(mappingResource);
				specHandler.setMappingResourceUrl(url);
				identifierMappingResourceMap.put(alias, url);
			}
		}
		
		param = extension.getParameter("specSpecificTTVXpathsFileName");
		if (param!=null){
			String specSpecificTTVXpathsFileName = param.valueAsString();
			if (specSpecificTTVXpathsFileName != null && !specSpecificTTVXpathsFileName.equals("")){
				// getResourceAsStream returns null when the resource is absent, and that null is
				// handed to the handler as is. The opened stream is not closed here.
				InputStream specSpecificTTVXpathsFileNameStream = classLoader.getResourceAsStream(specSpecificTTVXpathsFileName);									
				specHandler.setSpecSpecificTTVXpathsStream(specSpecificTTVXpathsFileNameStream);
			}
		}
			
		// A repeated alias replaces the earlier handler in the map, and later in the factory.
		specHandlerMap.put(alias, specHandler);
	    } else {
				throw new RuntimeException("Alias Not Specified!");
			}
	}

	// Make sure the factory bean exists, then put the spec handlers into it
	context.getBean("specHandlerFactory");
	// getHandlers is the same map that ResynchSpecIds.setUp reads after this call, so the merge is
	// what makes these handlers visible there.
	SpecHandlerFactory.getHandlers().putAll(specHandlerMap);
	
	logger.info("Finished building Specifications");
    }
}
