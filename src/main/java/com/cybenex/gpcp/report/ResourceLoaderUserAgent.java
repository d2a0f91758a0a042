/*
 * Serves stylesheets and images to Flying Saucer from the classpath rather than through URLs, and
 * scales PDF images to the renderer's output resolution. PDFGeneratorService installs it and calls
 * setSharedContext before layout, which image loading depends on.
 */
package com.cybenex.gpcp.report;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.swing.NaiveUserAgent;

public class ResourceLoaderUserAgent extends NaiveUserAgent {

    private final static Logger LOGGER = LoggerFactory.getLogger(ResourceLoaderUserAgent.class);
    private SharedContext _sharedContext;

    /**
     * Looks uri up as a classpath resource relative to this class. When it is missing, getResource
     * returns null and the getPath log call throws; that is caught and logged, and the parent
     * class then tries to open uri itself.
     */
    protected InputStream resolveAndOpenStream(String uri) {
        InputStream is = null;
        if (is == null) {
            try {
                LOGGER.debug("Looking up stream:{}", uri);
                is = ResourceLoaderUserAgent.class.getResourceAsStream(uri);
                LOGGER.debug("IS:{}", ResourceLoaderUserAgent.class.getResource(uri).getPath());
            } catch (Exception e) {
                LOGGER.error("Error loading resource", e);
            }
        }
        if (is == null) {
            LOGGER.warn("IS IS null. Loading from super: {}", uri);
            is = super.resolveAndOpenStream(uri);
        }


        return is;
    }

    /**
     * Returns uri unchanged, so template references reach the loaders exactly as written.
     */
    public String resolveURI(String uri) {
        LOGGER.debug("resolveURI: {}", uri);
        return uri;
    }

    /**
     * Both checked exceptions from loading the image are rethrown as RuntimeException.
     */
    public ImageResource getImageResource(String uri) {
        LOGGER.debug("Loading IMAGE url:{}", uri);
        ImageResource resource = null;
        try {
            Image image = Image.getInstance(ResourceLoaderUserAgent.class.getResource(uri));
            scaleToOutputResolution(image);
            resource = new ImageResource(new ITextFSImage(image));
        } catch (BadElementException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return resource;
    }

    public void setSharedContext(final SharedContext sh) {
        _sharedContext = sh;
    }

    private void scaleToOutputResolution(Image image) {
        // Scales by dots per pixel; with a factor of 20, a 100 by 50 pixel image is drawn at 2000
        // by 1000 output dots.
        float factor = _sharedContext.getDotsPerPixel();
        image.scaleAbsolute(image.plainWidth() * factor, image.plainHeight() * factor);
    }
}
