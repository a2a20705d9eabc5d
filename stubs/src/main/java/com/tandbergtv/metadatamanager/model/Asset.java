/*
 * Stand-in for the host library's asset model: an asset of a metadata document, its fields keyed
 * by xpath and the assets nested in it.
 */
package com.tandbergtv.metadatamanager.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Asset {

    private final long id;
    private final Asset root;
    private final List<Asset> children = new ArrayList<Asset>();
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Asset(long id, Asset root) {
        this.id = id;
        this.root = root;
    }

    public long getId() {
        return id;
    }

    /** The top-level asset this one is nested in; null for a top-level asset. */
    public Asset getRoot() {
        return root;
    }

    public List<Asset> getChildren() {
        return children;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
