/*
 * Discovers every extension of the plugins' specification extension point and builds a metadata
 * specification handler from each one. For each extension, the plugin's Spring context file is
 * loaded through that plugin's class loader, with the application context as parent, and the
 * handler bean is taken by the extension's alias. Optional parameters attach a mapping-resource
 * URL and a stream of specification-specific identifier paths to the handler. The handlers are
 * collected by alias and finally merged into the global handler map of SpecHandlerFactory.
 */
package com.ericsson.metadata.search.utils;

import com.tandbergtv.metadatamanager.conf.SpecificationBuilder;
import com.tandbergtv.metadatamanager.factoryImpl.SpecHandlerFactory;
import com.tandbergtv.metadatamanager.spec.ISpecHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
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

    private static final Logger logger = Logger.getLogger(SpecificationBuilder.class);
    private static final String PLUGIN_ID = "com.tandbergtv.metadata";
    private static final String EXTENSION_POINT_ID = "specification";
    private PluginManager pluginManager = null;
    protected ISpecHandler specHandler;
    /**
     * Keyed by alias; an extension whose alias repeats an earlier one replaces that earlier
     * handler.
     */
    protected Map<String, ISpecHandler> specHandlerMap;
    protected Map<String, URL> identifierMappingResourceMap;
    private ApplicationContext context;

    public SlimSpecBuilder(PluginManager pluginManager, ApplicationContext context){
        this.pluginManager = pluginManager;
        this.context = context;
        specHandlerMap = new HashMap<String,ISpecHandler>();
        identifierMappingResourceMap = new HashMap<String,URL>();
    }

    public void buildSpecifications(){
        logger.info("Building Specifications");
        PluginRegistry pluginRegistry = pluginManager.getRegistry();
        ExtensionPoint point = pluginRegistry.getExtensionPoint(PLUGIN_ID, EXTENSION_POINT_ID);
        Collection<Extension> extensions = point.getAvailableExtensions();
        Iterator<Extension> ite = extensions.iterator();
        Extension extension = null;
        PluginClassLoader classLoader = null;
        while(ite.hasNext()){
            extension = ite.next();
            PluginDescriptor descriptor = extension.getDeclaringPluginDescriptor();
            classLoader = pluginManager.getPluginClassLoader(descriptor);
            String alias = extension.getParameter("alias").valueAsString();
            // An extension with a missing or empty alias stops the whole build, and no handler
            // from this call reaches the global map.
            if(StringUtils.isEmpty(alias)){
                throw new RuntimeException("Alias Not Specified!");
            }
            String contextFile = extension.getParameter("spechandler").valueAsString();

            String path = null;
            URL contextUrl = classLoader.getResource(contextFile);
            // We use context path as the path of JPF context file.
            path = contextUrl.getPath();
            // The class-loader resource path becomes a file location for the file-system context;
            // for example, "/p/plugin/ctx.xml" becomes "file:/p/plugin/ctx.xml".
            path = "file:" + path;
            // The application context is the parent, so plugin beans can refer to the main
            // application's beans.
            FileSystemXmlApplicationContext jpfContext = new FileSystemXmlApplicationContext(context);
            try {
                jpfContext.setConfigLocation(path);
                // The class loader is set before refresh, so that the plugin's own classes resolve
                // while its beans are created.
                jpfContext.setClassLoader(classLoader);
                jpfContext.refresh();
                specHandler = (ISpecHandler) jpfContext.getBean(alias);
                specHandler.setAlias(alias);
            } catch (RuntimeException e) {
                // The plugin context is closed only when loading fails; otherwise it stays open,
                // since the handler and its beans are used afterwards.
                jpfContext.close();
                throw e;
            }
            
            URL url = null;
            //For XML mapping file
            Extension.Parameter param = extension.getParameter("mappingResource");
            if (param != null)
            {
            	String mappingResource =  param.valueAsString();
                // The URL is recorded only when the parameter is present and non-empty.
                if(StringUtils.isNotEmpty(mappingResource)){
                    url = classLoader.getResource(mappingResource);
                    specHandler.setMappingResourceUrl(url);     
                    identifierMappingResourceMap.put(alias, url);
                }
            }
            
            //Specification handler can have whatever SPEC specific ID Xpath
            InputStream specSpecificTTVXpathsFileNameStream = null;
            param = extension.getParameter("specSpecificTTVXpathsFileName");
            if (param != null)
            {
                String specSpecificTTVXpathsFileName =  param.valueAsString();
                if(StringUtils.isNotEmpty(specSpecificTTVXpathsFileName)){
                    // The stream is handed to the handler open; this method does not close it.
                    specSpecificTTVXpathsFileNameStream = classLoader.getResourceAsStream(specSpecificTTVXpathsFileName);
                    specHandler.setSpecSpecificTTVXpathsStream(specSpecificTTVXpathsFileNameStream);     
                    
                }
            }
            
            // Holds the handlers until every extension has loaded, so a failure part-way leaves
            // the global map unchanged.
            specHandlerMap.put(alias, specHandler);
        }
        //Add loaded spec handler plugins to the global map.
        context.getBean("specHandlerFactory");
    	// Fetching the factory bean, whose result is unused, makes Spring create it if needed
    	// before its static map is extended.
    	SpecHandlerFactory.getHandlers().putAll(specHandlerMap);
        logger.info("Finished building Specifications");
    }
}
