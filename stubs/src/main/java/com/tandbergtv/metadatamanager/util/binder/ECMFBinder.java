/*
 * Stand-in for the host library's document binder. Each <Asset id="..."> under the document
 * element is a root asset; <Asset> elements nested in it are its descendants; an asset's fields are
 * the leaf elements under its own <Fields>, keyed by xpath such as /Fields/Title/Id.
 */
package com.tandbergtv.metadatamanager.util.binder;

import com.tandbergtv.metadatamanager.model.Asset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ECMFBinder {

    private static final String ASSET = "Asset";
    private static final String FIELDS = "Fields";

    public List<Asset> bind(Document document) {
        List<Asset> rootAssets = new ArrayList<Asset>();
        for (Element element : childElements(document.getDocumentElement())) {
            if (ASSET.equals(element.getTagName())) {
                rootAssets.add(bindAsset(element, null));
            }
        }
        return rootAssets;
    }

    private Asset bindAsset(Element element, Asset root) {
        Asset asset = new Asset(Long.parseLong(element.getAttribute("id").trim()), root);
        for (Element child : childElements(element)) {
            if (FIELDS.equals(child.getTagName())) {
                bindFields(child, "/" + FIELDS, asset.getFields());
            } else if (ASSET.equals(child.getTagName())) {
                asset.getChildren().add(bindAsset(child, root == null ? asset : root));
            }
        }
        return asset;
    }

    private void bindFields(Element parent, String xpath, Map<String, String> fields) {
        for (Element child : childElements(parent)) {
            String childXpath = xpath + "/" + child.getTagName();
            if (childElements(child).isEmpty()) {
                fields.put(childXpath, child.getTextContent().trim());
            } else {
                bindFields(child, childXpath, fields);
            }
        }
    }

    private static List<Element> childElements(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
