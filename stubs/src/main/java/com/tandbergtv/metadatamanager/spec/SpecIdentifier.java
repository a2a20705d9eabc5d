/*
 * Stand-in for the host library's specification identifier: the TTV paths that identify an asset
 * of one specification, by name.
 */
package com.tandbergtv.metadatamanager.spec;

import java.util.Map;

public class SpecIdentifier {

    private final Map<String, String> ttvPaths;

    public SpecIdentifier(Map<String, String> ttvPaths) {
        this.ttvPaths = ttvPaths;
    }

    /** Name to xpath, such as Title to /Fields/Title/Id. */
    public Map<String, String> getTTVPaths() {
        return ttvPaths;
    }
}
