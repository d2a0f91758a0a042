/*
 * Loads and saves ProgrammerProfile and ProgrammerSettings objects as JAXB XML files. Reads go
 * through a StAX reader with DTDs and external entities turned off. Writes marshal to memory
 * before writing the file, and the XML is also logged at debug level. Profiles use a path given by
 * the caller, while settings live in ProgrammerSettings.xml under the working directory. Failures
 * surface as a SerializationException carrying only a message, and the underlying cause is logged
 * here.
 */
package com.cybenex.gpcp.util;

import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.ProgrammerSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SerializationUtil.class);

    /**
     * Creates an XML reader with DTDs and external entities disabled.
     */
    private static XMLStreamReader newSafeReader(InputStream in) throws XMLStreamException {
        XMLInputFactory xif = XMLInputFactory.newInstance();
        // The properties are set on the factory before the reader is built, so the reader created
        // next applies them.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return xif.createXMLStreamReader(in);
    }

    public static ProgrammerProfile loadProfile(String filename) throws SerializationException {
        File file = new File(filename);
        // Checking for the file first gives a File not found message instead of the generic load
        // error.
        if (!file.exists()) {
            throw new SerializationException("File not found:" + filename);
        }
        try (InputStream in = new FileInputStream(file)) {
            // A new JAXBContext is built on each call; no context is kept between loads.
            JAXBContext jaxbContext = JAXBContext.newInstance(ProgrammerProfile.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // Unmarshalling from the restricted reader rather than the raw stream keeps the DTD
            // and entity settings in force. The cast expects the root element to map to
            // ProgrammerProfile, and a mismatch is caught below.
            return (ProgrammerProfile) jaxbUnmarshaller.unmarshal(newSafeReader(in));
        } catch (Exception ex) {
            LOGGER.error("Error loading profile from " + filename, ex);
            // The cause is logged above but not attached, so callers see only the file name in the
            // message.
            throw new SerializationException("Error loading " + filename);
        }
    }

    public static void saveProfile(String filename, ProgrammerProfile programmerProfile) throws SerializationException {
        File file = new File(filename);
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(ProgrammerProfile.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            // Marshalled in memory first, so a failure leaves the previous file as it was.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            jaxbMarshaller.marshal(programmerProfile, out);
            // Files.write with no options creates the file, or truncates an existing one, before
            // writing the bytes.
            Files.write(file.toPath(), out.toByteArray());

            //Debug
            if (LOGGER.isDebugEnabled()) {
                StringWriter sw = new StringWriter();
                jaxbMarshaller.marshal(programmerProfile, sw);
                LOGGER.debug(sw.toString());
            }
        } catch (Exception ex) {
            LOGGER.error("Error saving profile to " + filename, ex);
            throw new SerializationException("Error saving " + filename);
        }

    }

    public static boolean settingsExist() {
        // The settings path is rebuilt from user.dir in each of the three settings methods, which
        // must keep the same file name to agree.
        String filename = System.getProperty("user.dir") + "/ProgrammerSettings.xml";
        File file = new File(filename);
        // Returns false rather than throwing when the file is absent, so callers can check before
        // loadSettings, which throws in that case.
        return file.exists();
    }

    public static ProgrammerSettings loadSettings() throws SerializationException {
        String filename = System.getProperty("user.dir") + "/ProgrammerSettings.xml";
        File file = new File(filename);
        if (!file.exists()) {
            throw new SerializationException("File not found:" + filename);
        }
        try (InputStream in = new FileInputStream(file)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(ProgrammerSettings.class);

            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            return (ProgrammerSettings) jaxbUnmarshaller.unmarshal(newSafeReader(in));
        } catch (Exception ex) {
            LOGGER.error("Error loading settings from " + filename, ex);
            throw new SerializationException("Error loading " + filename);
        }
    }

    public static void saveSettings(ProgrammerSettings settings) throws SerializationException {
        String filename = System.getProperty("user.dir") + "/ProgrammerSettings.xml";
        File file = new File(filename);
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(ProgrammerSettings.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            jaxbMarshaller.marshal(settings, out);
            // As in saveProfile, marshalling to memory first means a marshalling failure leaves
            // the earlier settings file as it was.
            Files.write(file.toPath(), out.toByteArray());

            //Debug
            if (LOGGER.isDebugEnabled()) {
                StringWriter sw = new StringWriter();
                jaxbMarshaller.marshal(settings, sw);
                LOGGER.debug(sw.toString());
            }
        } catch (Exception ex) {
            LOGGER.error("Error saving settings to " + filename, ex);
            throw new SerializationException("Error saving " + filename);
        }
    }
}
