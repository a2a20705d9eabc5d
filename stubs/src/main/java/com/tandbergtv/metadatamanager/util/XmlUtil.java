/*
 * Stand-in for the host library's XML helper: a new document builder per call, since sync tasks
 * run on several threads, so a returned builder is simply dropped.
 */
package com.tandbergtv.metadatamanager.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class XmlUtil {

    public static DocumentBuilder borrowDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    public static void returnDocumentBuilder(DocumentBuilder builder) {
    }
}
