/*
 * Stand-in for the host library's asset key manager: the identifying xpaths of all specifications.
 */
package com.tandbergtv.metadatamanager.assetkey;

import com.tandbergtv.metadatamanager.spec.ISpecHandler;
import com.tandbergtv.metadatamanager.specimpl.ValidatorHelper;

import java.util.Set;
import java.util.TreeSet;

public class AssetKeyManager {

    private static final AssetKeyManager instance = new AssetKeyManager();

    public static AssetKeyManager getInstance() {
        return instance;
    }

    public Set<String> getAllSpecIdXpaths() {
        Set<String> xpaths = new TreeSet<String>();
        for (ISpecHandler handler : ValidatorHelper.getInstance().getSpecificationHandlersForValidation()) {
            xpaths.addAll(handler.getIdentifier().getTTVPaths().values());
        }
        return xpaths;
    }
}
