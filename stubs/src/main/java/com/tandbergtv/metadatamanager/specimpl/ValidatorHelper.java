/*
 * Stand-in for the host library's validator helper: picks the handlers that identify assets.
 */
package com.tandbergtv.metadatamanager.specimpl;

import com.tandbergtv.metadatamanager.factoryImpl.SpecHandlerFactory;
import com.tandbergtv.metadatamanager.spec.ISpecHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValidatorHelper {

    private static final ValidatorHelper instance = new ValidatorHelper();

    public static ValidatorHelper getInstance() {
        return instance;
    }

    /** The factory's handlers whose identifier has TTV paths. */
    public Collection<ISpecHandler> getSpecificationHandlersForValidation() {
        List<ISpecHandler> handlers = new ArrayList<ISpecHandler>();
        for (ISpecHandler handler : SpecHandlerFactory.getHandlers().values()) {
            if (handler.getIdentifier() != null && !handler.getIdentifier().getTTVPaths().isEmpty()) {
                handlers.add(handler);
            }
        }
        return handlers;
    }
}
