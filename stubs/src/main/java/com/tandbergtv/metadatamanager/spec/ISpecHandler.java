/*
 * Stand-in for the host library's specification handler type: the members that the sync tools
 * call.
 */
package com.tandbergtv.metadatamanager.spec;

import java.io.InputStream;
import java.net.URL;

public interface ISpecHandler {

    String getSpecName();

    String getSpecDisplayName();

    SpecIdentifier getIdentifier();

    void setAlias(String alias);

    void setMappingResourceUrl(URL url);

    void setSpecSpecificTTVXpathsStream(InputStream stream);
}
