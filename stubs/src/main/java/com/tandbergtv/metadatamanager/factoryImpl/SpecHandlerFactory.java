/*
 * Stand-in for the host library's handler factory: a Spring bean whose static map, alias to
 * handler, is shared by all.
 */
package com.tandbergtv.metadatamanager.factoryImpl;

import com.tandbergtv.metadatamanager.spec.ISpecHandler;

import java.util.LinkedHashMap;
import java.util.Map;

public class SpecHandlerFactory {

    private static final Map<String, ISpecHandler> handlers = new LinkedHashMap<String, ISpecHandler>();

    public static Map<String, ISpecHandler> getHandlers() {
        return handlers;
    }
}
