/*
 * Stand-in for the host library's specification handlers: the plain handler that the plugins'
 * Spring files configure.
 */
package com.tandbergtv.metadatamanager.specimpl;

import com.tandbergtv.metadatamanager.spec.ISpecHandler;
import com.tandbergtv.metadatamanager.spec.SpecIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Properties;

public class SpecHandler implements ISpecHandler {

    private final String specName;
    private final String specDisplayName;
    private final SpecIdentifier identifier;
    private String alias;
    private URL mappingResourceUrl;
    private final Properties specSpecificTTVXpaths = new Properties();

    public SpecHandler(String specName, String specDisplayName, SpecIdentifier identifier) {
        this.specName = specName;
        this.specDisplayName = specDisplayName;
        this.identifier = identifier;
    }

    public String getSpecName() {
        return specName;
    }

    public String getSpecDisplayName() {
        return specDisplayName;
    }

    public SpecIdentifier getIdentifier() {
        return identifier;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setMappingResourceUrl(URL url) {
        this.mappingResourceUrl = url;
    }

    /** Reads the spec-specific xpaths (name=xpath) and closes the stream. */
    public void setSpecSpecificTTVXpathsStream(InputStream stream) {
        try (InputStream in = stream) {
            specSpecificTTVXpaths.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
