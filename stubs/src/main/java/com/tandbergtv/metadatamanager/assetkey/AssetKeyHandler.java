/*
 * Stand-in for the host library's asset key handler: the keys JSON of each asset of a tree.
 */
package com.tandbergtv.metadatamanager.assetkey;

import com.google.gson.Gson;
import com.tandbergtv.metadatamanager.model.Asset;

import java.util.LinkedHashMap;
import java.util.Map;

public class AssetKeyHandler {

    /** For the root and each asset below it that has fields: its fields as JSON, keyed by xpath. */
    public static Map<Asset, String> getDataForUpdate(Asset root) {
        Map<Asset, String> data = new LinkedHashMap<Asset, String>();
        addData(root, data);
        return data;
    }

    private static void addData(Asset asset, Map<Asset, String> data) {
        if (!asset.getFields().isEmpty()) {
            data.put(asset, new Gson().toJson(asset.getFields()));
        }
        for (Asset child : asset.getChildren()) {
            addData(child, data);
        }
    }
}
