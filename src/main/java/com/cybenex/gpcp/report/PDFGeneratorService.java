/*
 * Builds printable PDF reports from classpath Velocity templates. The templates are merged into
 * one HTML string, laid out with Flying Saucer's ITextRenderer, and the bytes are loaded into
 * PDFBox to print or to save as a preview. printPDF renders a programmer profile section by
 * section, and printEE renders a 256-entry hex dump. Both share the one VelocityEngine that the
 * private constructor builds and getInstance hands out. Previews are written into a
 * working-directory folder that is emptied first, then opened in the desktop's viewer on a
 * separate thread, while ResourceLoaderUserAgent supplies stylesheets and images during layout.
 */
package com.cybenex.gpcp.report;

import com.cybenex.gpcp.model.MonthType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleDayType;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.context.StyleReference;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PDFGeneratorService {

    static {
        // Desktop.getDesktop throws HeadlessException in a headless JVM, so headless mode is
        // switched off as soon as the class loads, before any preview is opened.
        System.setProperty("java.awt.headless", "false");
    }
    private final static Logger LOGGER = LoggerFactory.getLogger(PDFGeneratorService.class);
    /**
     * Stays null until the first getInstance call creates the service.
     */
    static PDFGeneratorService pdfGeneratorService = null;
    VelocityEngine velocityEngine;

    private PDFGeneratorService() {
        try {
            velocityEngine = new VelocityEngine();
            // Templates are found on the classpath, so paths like /templates/head.vm are resolved
            // among the application's resources rather than on the file system.
            velocityEngine.setProperty("resource.loader", "classpath");
            velocityEngine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
            velocityEngine.init();
        } catch (Exception ex) {
            // A failed init is only logged; the instance is still created and returned with this
            // engine.
            LOGGER.error("Error starting velocity engine", ex);
        }
    }

    /**
     * Creates the service on the first call and returns that same instance afterwards, so every
     * report shares one engine.
     */
    public static PDFGeneratorService getInstance() {
        if (pdfGeneratorService == null) {
            pdfGeneratorService = new PDFGeneratorService();
        }
        return pdfGeneratorService;
    }

    /**
     * Renders data as a hex dump through eedump.vm and opens it as a PDF preview; nothing is sent
     * to a printer.
     */
    public void printEE(byte[] data) throws Exception {
        LOGGER.debug("Printing EE");
        // The template always receives 256 entries: a 4-byte input fills slots 0 to 3 and leaves
        // the other 252 as "FF", while input longer than 256 bytes indexes past the array.
        String[] stringData = new String[256];
        for (int i = 0; i < 256; i++) {
            stringData[i] = "FF";
        }
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes two uppercase hex digits and a space; a byte of -1 prints as "FF "
            // because %X formats a negative Byte as its unsigned value.
            stringData[i] = String.format("%02X ", data[i]);
        }

        // The folder is emptied on each call, and the preview file below is written into it.
        File tempDir = new File("pdfEETemp");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        } else {
            File[] oldFiles = tempDir.listFiles();
            for (File f : oldFiles) {
                f.delete();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder reportString = new StringBuilder();
        Map<String, Object> profileModel = new HashMap<String, Object>();

        profileModel.put("strVal", stringData);
        reportString.append(mergeTemplateIntoString(velocityEngine, "/templates/eedump.vm", profileModel));
        ITextRenderer renderer = new ITextRenderer();

        // The callback needs the shared context to scale images, and it is installed as the
        // context's loader before the document is set, so stylesheets and images named in the HTML
        // are read through it.
        ResourceLoaderUserAgent callback = new ResourceLoaderUserAgent();
        callback.setSharedContext(renderer.getSharedContext());
        renderer.getSharedContext().setUserAgentCallback(callback);
        renderer.getSharedContext().setCss(new StyleReference(callback));
        renderer.setDocumentFromString(reportString.toString());
        renderer.layout();
        // createPDF needs layout to have run first, and passing true finishes the document.
        renderer.createPDF(out, true);
        byte[] retval = out.toByteArray();

        out.close();
        // The millisecond timestamp gives each preview a distinct file name.
        File tempPath = new File(tempDir, "PDFEEPreview" + new Date().getTime() + ".pdf");
        // PDFBox reloads the rendered bytes only to write them to the file.
        PDDocument pdDocument = PDDocument.load(new ByteArrayInputStream(retval));
        pdDocument.save(tempPath);
        pdDocument.close();
        openInViewer(tempPath);
    }

    /**
     * Builds the full profile report; with preview false the document goes to PDDocument.print,
     * otherwise it is saved and opened the same way printEE does it. preview is unboxed, so null
     * throws.
     */
    public void printPDF(ProgrammerProfile profile, Boolean preview) throws Exception {

        LOGGER.debug("Printing PDF");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder reportString = new StringBuilder();
        Map<String, Object> profileModel = new HashMap<String, Object>();

        profileModel.put("profile", profile);
        // Sections are appended in a fixed order (head, time, selftest, one block per schedule,
        // override, footer), and a section whose merge fails adds an empty string.
        reportString.append(mergeTemplateIntoString(velocityEngine, "/templates/head.vm", profileModel));
        reportString.append(mergeTemplateIntoString(velocityEngine, "/templates/time.vm", profileModel));
        reportString.append(mergeTemplateIntoString(velocityEngine, "/templates/selftest.vm", profileModel));

        int index = 0;
        for (Schedule schedule : profile.getSchedules()) {
            Map<String, Object> scheduleModel = new HashMap<String, Object>();

            LOGGER.debug("SCHEDULE: {}", schedule.getScheduleType());
            scheduleModel.put("schedule", schedule);
            // The schedule at position i is labelled with the i-th ScheduleDayType constant, so
            // schedules must be in the enum's order and no more numerous than its constants.
            scheduleModel.put("scheduleType", ScheduleDayType.values()[index].toString());
            reportString.append(mergeTemplateIntoString(velocityEngine, "/templates/schedule.vm", scheduleModel));
            index++;
        }
        boolean enabled = true;
        // The override counts as enabled only when neither its start nor its end month is
        // DISABLED; either one set to DISABLED turns it off.
        if (profile.getSystemOverride().getStartMonth().equals(MonthType.DISABLED)) {
            enabled = false;
        }
        if (profile.getSystemOverride().getEndMonth().equals(MonthType.DISABLED)) {
            enabled = false;
        }
        // Added after the head, time and selftest merges, so only override.vm and footer.vm see
        // this key.
        profileModel.put("overrideEnabled", enabled);
        reportString.append(mergeTemplateIntoString(velocityEngine, "/templates/override.vm", profileModel));
        reportString.append(mergeTemplateIntoString(velocityEngine, "/templates/footer.vm", profileModel));

        ITextRenderer renderer = new ITextRenderer();

        ResourceLoaderUserAgent callback = new ResourceLoaderUserAgent();
        callback.setSharedContext(renderer.getSharedContext());
        renderer.getSharedContext().setUserAgentCallback(callback);
        renderer.getSharedContext().setCss(new StyleReference(callback));
        renderer.setDocumentFromString(reportString.toString());
        renderer.layout();
        renderer.createPDF(out, true);
        byte[] retval = out.toByteArray();

        out.close();
        if (!preview) {
            LOGGER.debug("Printing PDF");
            PDDocument pdDocument = PDDocument.load(new ByteArrayInputStream(retval));
            // The document is closed even when printing throws, and the exception still
            // propagates.
            try {
                pdDocument.print();
            } finally {
                pdDocument.close();
            }
        } else {
            // Emptied the same way as printEE's folder but under a different name, so the two
            // kinds of preview do not delete each other's files.
            File tempDir = new File("pdfTemp");
            if (!tempDir.exists()) {
                tempDir.mkdir();
            } else {
                File[] oldFiles = tempDir.listFiles();
                for (File f : oldFiles) {
                    f.delete();
                }
            }
            File tempPath = new File(tempDir, "PDFPreview" + new Date().getTime() + ".pdf");
            PDDocument pdDocument = PDDocument.load(new ByteArrayInputStream(retval));
            pdDocument.save(tempPath);
            LOGGER.debug("PATH:{}", tempPath.getAbsolutePath());
            pdDocument.close();
            openInViewer(tempPath);
        }
    }

    /**
     * Opens the PDF in the desktop's viewer. On Linux, Desktop.open never returns when it is called
     * on the JavaFX Application Thread (both use GTK), so it runs on a thread of its own.
     */
    private void openInViewer(final File pdf) {
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(pdf);
            } catch (Exception ex) {
                LOGGER.error("Error opening " + pdf, ex);
            }
        }, "PDF viewer").start();
    }

    /**
     * Copies every model entry into a fresh VelocityContext, merges the template at path and
     * returns the text; any failure is logged and an empty string is returned, so callers never
     * get an exception from here.
     */
    private String mergeTemplateIntoString(VelocityEngine velocityEngine, String path, Map<String, Object> model) {
        try {
            Template template = velocityEngine.getTemplate(path);
            VelocityContext context = new VelocityContext();
            for (String key : model.keySet()) {
                context.put(key, model.get(key));
            }
            StringWriter writer = new StringWriter();
            template.merge(context, writer);
            return writer.toString();
        } catch (Exception ex) {
            LOGGER.error("Error merging document", ex);
        }
        return "";
    }
}
