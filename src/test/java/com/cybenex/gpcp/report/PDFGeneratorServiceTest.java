/*
 * Renders the schedule report and the memory dump through PDFGeneratorService, then checks the
 * text that PDFBox extracts from the saved PDF. previewText runs a report and takes the newest PDF
 * in the folder whose name starts with the prefix. It returns that file's text and deletes every
 * matching file, so a later run sees only its own. The report test fills Friday with two custom
 * events and sets a November to March override. The dump test passes 255 bytes, each holding its
 * own index.
 */
package com.cybenex.gpcp.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.MonthType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleDayType;
import com.cybenex.gpcp.model.ScheduleType;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * The printed report and the memory dump, as PDFGeneratorService renders them. Here no PDF
 * viewer can be opened, so the PDF saved just before that is read back.
 */
class PDFGeneratorServiceTest {

    /**
     * Lets a lambda that throws checked exceptions be passed as the report to make.
     */
    interface Report {
        void make() throws Exception;
    }

    /**
     * Makes a preview and returns the text of the PDF file it saved in the given folder.
     */
    static String previewText(String folder, String prefix, Report report) throws Exception {
        report.make();
        // Folder and prefix are where the service saves its previews, relative to the working
        // folder. The newest file is picked by modification time, and orElseThrow fails the test
        // when none matches.
        File[] files = new File(folder).listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".pdf"));
        File newest = Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        try (PDDocument document = PDDocument.load(newest)) {
            return new PDFTextStripper().getText(document);
        } finally {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Test
    void theReportHoldsEveryDayTheEventsAndTheSeason() throws Exception {
        ProgrammerProfile profile = new ProgrammerProfile();
        Schedule friday = profile.getSchedules()[ScheduleDayType.FRIDAY.ordinal()];
        friday.setScheduleType(ScheduleType.CUSTOM);
        friday.setLightOnAtDusk(true);
        friday.getCustomEvents()[0].setHour(HourType.HR10PM);
        friday.getCustomEvents()[0].setMin(30);
        friday.getCustomEvents()[0].setMode(DimType.DIM_3);
        friday.getCustomEvents()[1].setHour(HourType.HR1AM);
        friday.getCustomEvents()[1].setMode(DimType.DIM_OFF);
        profile.getSystemOverride().setStartMonth(MonthType.NOVEMBER);
        profile.getSystemOverride().setStartDay(15);
        profile.getSystemOverride().setEndMonth(MonthType.MARCH);
        profile.getSystemOverride().setEndDay(1);

        String text = previewText("pdfTemp", "PDFPreview", () -> PDFGeneratorService.getInstance().printPDF(profile, true));
        for (ScheduleDayType day : ScheduleDayType.values()) {
            assertTrue(text.contains(day.toString()), day.toString());
        }
        // DIM_3 prints as 3.0v. The 1 AM event's minute was never set and prints as :00.
        assertTrue(text.contains("Will dim to 3.0v at 10:30 PM"));
        assertTrue(text.contains("Will turn off at 1:00 AM"));
        assertTrue(text.contains("From November 15 to March 1"));
        // A new profile's time zone prints as EST (GMT-5).
        assertTrue(text.contains("EST (GMT-5)"));

        // Disabling just the end month is enough for the report to call the season disabled.
        profile.getSystemOverride().setEndMonth(MonthType.DISABLED);
        text = previewText("pdfTemp", "PDFPreview", () -> PDFGeneratorService.getInstance().printPDF(profile, true));
        assertTrue(text.contains("The override season is disabled."));
        assertFalse(text.contains("From November"));
    }

    @Test
    void theMemoryDumpHoldsTheBytesAndFFPastThem() throws Exception {
        // Values 0x00 to 0xFE; the 256th cell lies past the data.
        byte[] data = new byte[255];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        String text = previewText("pdfEETemp", "PDFEEPreview", () -> PDFGeneratorService.getInstance().printEE(data));
        // Whitespace is collapsed so every heading, address and byte becomes one cell.
        String[] cells = text.replaceAll("\\s+", " ").trim().split(" ");
        // After the column headings, each row is its address ("00" to "F0") and 16 bytes.
        int start = Arrays.asList(cells).indexOf("00");
        // Each row takes 17 cells, one address and 16 bytes, so row 10 starts 170 cells on, with
        // address A0.
        assertEquals("A0", cells[start + 10 * 17]);
        // Row 0's byte at index 0x0A, one cell past its address, prints as 0A.
        assertEquals("0A", cells[start + 1 + 0x0A]);
        // The last row's byte 14 is data[254], FE.
        assertEquals("FE", cells[start + 15 * 17 + 1 + 14]);
        // Byte 15 of the last row is past the data, and the dump fills it with FF.
        assertEquals("FF", cells[start + 15 * 17 + 1 + 15]);
    }
}
