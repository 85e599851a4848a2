/*
 * Tests that drive XfoObj through real formatting runs and inspect what comes out. Each test
 * writes its FO or XSLT text into a fresh temporary folder and formats it with execute, Execute or
 * one of the render overloads. PDFBox then reads the result to check page counts, text, images,
 * fonts and encryption, and raw bytes are checked for the SVG, gzip and PostScript outputs. Other
 * tests check error levels, codes and messages, where those messages are printed, the page and
 * message listeners, and the exit level. A new XfoObj is made before each test and released after
 * it, so no setting carries over between tests.
 */
package jp.co.zallelix.XfoJavaCtl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xfostub.XfoEngine;

/** Formatting through the engine stand-in: outputs, settings, errors and listeners. */
class XfoFormatTest {
    /**
     * The break-before="page" on the second block starts a new page, so this document always
     * formats to exactly two pages. Several tests assert that count.
     */
    private static final String TWO_PAGES =
        fo("<fo:block>First page</fo:block><fo:block break-before=\"page\">Second page</fo:block>");
    /**
     * The template matches the root of any input, so even "<doc/>" yields one block reading "Hello
     * " plus the who parameter. If no value is passed, who falls back to 'nobody'.
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
        + " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:param name=\"who\" select=\"'nobody'\"/>"
        + "<xsl:template match=\"/\">" + fo("<fo:block>Hello <xsl:value-of select=\"$who\"/></fo:block>")
        + "</xsl:template></xsl:stylesheet>";

    /**
     * JUnit gives each test its own empty folder and deletes it afterwards. Every file written by
     * write and every out.pdf lands here.
     */
    @TempDir
    Path dir;
    private XfoObj xfo;

    @BeforeEach
    void create() throws XfoException {
        xfo = new XfoObj();
    }

    @AfterEach
    void release() {
        xfo.releaseObject();
    }

    /**
     * Wraps the given blocks in one page sequence on a 100mm by 80mm page with 10mm margins. The
     * blocks may themselves contain XSLT elements, as in XSL.
     */
    private static String fo(String blocks) {
        return "<fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><fo:layout-master-set>"
            + "<fo:simple-page-master master-name=\"p\" page-width=\"100mm\" page-height=\"80mm\" margin=\"10mm\">"
            + "<fo:region-body/></fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference=\"p\">"
            + "<fo:flow flow-name=\"xsl-region-body\">" + blocks + "</fo:flow></fo:page-sequence></fo:root>";
    }

    /**
     * Returns the path of the written file as a string, ready for the URI and path setters.
     * Writing the same name again overwrites it.
     */
    private String write(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toString();
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Formats the FO text through execute() into out.pdf and returns that file's bytes. */
    private byte[] execute(String foText) throws Exception {
        // Each call reuses doc.fo and out.pdf, so it overwrites the previous call's output. Every
        // setting made earlier on xfo still applies. With @SVG as the printer, for example,
        // out.pdf holds SVG text.
        xfo.setDocumentURI(write("doc.fo", foText));
        xfo.setOutputFilePath(dir.resolve("out.pdf").toString());
        xfo.execute();
        return Files.readAllBytes(dir.resolve("out.pdf"));
    }

    /**
     * PDFBox can load the bytes without a password only if the PDF has no user password set.
     */
    private static String text(byte[] pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static int pages(byte[] pdf) throws Exception {
        try (PDDocument doc = PDDocument.load(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    /**
     * Execute, the capitalised form, reports the result as an int code (0 here) rather than by
     * throwing. Afterwards getFormattedPages holds the page count of that run.
     */
    @Test
    void executeFormatsFileToPdf() throws Exception {
        xfo.setDocumentURI(write("doc.fo", TWO_PAGES));
        xfo.setOutputFilePath(dir.resolve("out.pdf").toString());
        assertEquals(0, xfo.Execute());
        byte[] pdf = Files.readAllBytes(dir.resolve("out.pdf"));
        assertEquals(2, pages(pdf));
        assertTrue(text(pdf).contains("Second page"));
        assertEquals(2, xfo.getFormattedPages());
    }

    @Test
    void baseUriResolvesRelativeResources() throws Exception {
        // The 4x4 PNG sits in a subfolder, not beside doc.fo. The relative src "pic.png" can
        // therefore only be found through the base URI.
        Files.createDirectory(dir.resolve("img"));
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("img/pic.png").toFile());
        xfo.setBaseURI(dir.resolve("img").toString());
        byte[] pdf = execute(fo("<fo:block><fo:external-graphic src=\"pic.png\"/></fo:block>"));
        try (PDDocument doc = PDDocument.load(pdf)) {
            // An image placed on the page shows up as an XObject in the first page's resources, so
            // at least one name must be present.
            assertTrue(doc.getPage(0).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    void stylesheetTransformsWithParameters() throws Exception {
        // The input "<doc/>" goes through the stylesheet first. The FO that comes out is also
        // written to written.fo, where the parameter value must appear.
        xfo.setStylesheetURI(write("style.xsl", XSL));
        xfo.setOutputFOPath(dir.resolve("written.fo").toString());
        xfo.SetParam("who", "Alice");
        assertTrue(text(execute("<doc/>")).contains("Hello Alice"));
        assertTrue(Files.readString(dir.resolve("written.fo")).contains("Hello Alice"));
        // After ClearParam the same run falls back to the stylesheet's default value.
        xfo.ClearParam();
        assertTrue(text(execute("<doc/>")).contains("Hello nobody"));
    }

    @Test
    void renderStreamKeepsPrinterName() throws Exception {
        // Even with a printer name set, render writes a PDF to the stream, since PDFBox reads two
        // pages from it, and the name stays as set.
        xfo.setPrinterName("Office");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xfo.render(stream(TWO_PAGES), out);
        assertEquals(2, pages(out.toByteArray()));
        assertEquals("Office", xfo.getPrinterName());
    }

    @Test
    void renderReaderKeepsSettingsAndLeavesNoTemporaryFile() throws Exception {
        // Counts the temporary files whose names start with "xij" before and after. Equal counts
        // mean render removed its work files, including after the failing call.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter work = (folder, name) -> name.startsWith("xij");
        int before = tmp.list(work).length;
        xfo.setDocumentURI("keep.fo");
        xfo.setOutputFilePath("keep.pdf");
        xfo.setPrinterName("Office");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xfo.render(new StringReader(TWO_PAGES), out, "@PDF");
        assertEquals(2, pages(out.toByteArray()));
        // "<fo:root" is an unclosed element, so parsing fails and render throws. The reused out
        // already holds the first PDF, but only the exception is checked.
        assertThrows(XfoException.class, () -> xfo.render(new StringReader("<fo:root"), out, "@PDF"));
        // Neither render call may change the document, output or printer settings made beforehand.
        assertEquals("keep.fo", xfo.getDocumentURI());
        assertEquals("keep.pdf", xfo.getOutputFilePath());
        assertEquals("Office", xfo.getPrinterName());
        assertEquals(before, tmp.list(work).length);
    }

    @Test
    void renderXmlWithJavaXsltReadsParametersEachTime() throws Exception {
        xfo.setXSLTParam("who", "Bob");
        // Runs the transform twice, so the parameter must still be applied on the second render
        // and not used up by the first.
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            xfo.render(stream("<doc/>"), stream(XSL), out);
            assertTrue(text(out.toByteArray()).contains("Hello Bob"));
        }
        // "@NONE" as the output format makes this render fail; the check that follows then runs
        // after a failure.
        assertThrows(XfoException.class, () -> xfo.render(stream("<doc/>"), stream(XSL), new ByteArrayOutputStream(), "@NONE"));
        // Each entry under /proc/self/fd on Linux is a symbolic link to a file this process has
        // open. A target containing "xijd" would be a work file left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (Files.isSymbolicLink(fd.toPath())) {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("xijd"), "work file left open");
            }
        }
    }

    @Test
    void errorsCarryLevelCodeAndMessage() throws Exception {
        xfo.setDocumentURI(dir.resolve("missing.fo").toString());
        xfo.setOutputFilePath(dir.resolve("out.pdf").toString());
        // Level 4 is at or above the default exit level of 3, so execute throws.
        XfoException missing = assertThrows(XfoException.class, xfo::execute);
        assertEquals(4, missing.getErrorLevel());
        assertEquals(XfoEngine.ERR_NO_DOCUMENT, missing.getErrorCode());
        // The same code, level and message stay readable on the object after the exception.
        assertEquals(missing.getErrorCode(), xfo.ErrorCode());
        assertEquals(4, xfo.ErrorLevel());
        assertEquals(missing.getMessage(), xfo.Reason());
        // Execute returns the error code where execute throws.
        assertEquals(XfoEngine.ERR_NO_DOCUMENT, xfo.Execute());

        xfo.setDocumentURI(write("broken.fo", "<fo:root"));
        assertEquals(XfoEngine.ERR_FORMAT, xfo.Execute());
        xfo.setPrinterName("@XYZ");
        // The unknown output name "@XYZ" must appear in the message. The execute helper sets
        // doc.fo and out.pdf again, so only the printer name is at fault.
        assertTrue(assertThrows(XfoException.class, () -> execute(TWO_PAGES)).getMessage().contains("@XYZ"));
        // The cast picks the InputStream overload of render. The test expects a null stream to
        // give the code 0xa005.
        XfoException nullStream = assertThrows(XfoException.class, () -> xfo.render((InputStream) null, null));
        assertEquals(0xa005, nullStream.getErrorCode());
    }

    @Test
    void errorStreamTypeChoosesWhereMessagesGo() throws Exception {
        xfo.setDocumentURI(dir.resolve("missing.fo").toString());
        xfo.setOutputFilePath(dir.resolve("out.pdf").toString());
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            // Both standard streams are redirected to buffers so the test can see which one, if
            // either, gets the message. The finally block puts them back for later tests.
            System.setOut(new PrintStream(out, true));
            System.setErr(new PrintStream(err, true));
            xfo.Execute();
            // The error stream type starts at none, so the failed run prints nothing to either
            // stream.
            assertEquals(0, out.size() + err.size());
            xfo.setErrorStreamType(XfoObj.S_EST_STDOUT);
            xfo.Execute();
            assertTrue(out.toString().contains("missing.fo"));
            xfo.setErrorStreamType(XfoObj.S_EST_STDERR);
            xfo.Execute();
            assertTrue(err.toString().contains("missing.fo"));
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
    }

    @Test
    void listenersHearPagesAndMessages() throws Exception {
        List<Integer> pages = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        // pages::add boxes each page number heard into the list.
        xfo.setFormatPageListener(pages::add);
        xfo.setMessageListener((level, code, message) -> levels.add(level));
        execute(TWO_PAGES);
        assertEquals(List.of(1, 2), pages);
        // The unknown font family "NoSuchFont" draws a warning (level 2) but still formats one
        // page.
        execute(fo("<fo:block font-family=\"NoSuchFont\">text</fo:block>"));
        assertTrue(levels.contains(2));
        xfo.setFormatPageListener(null);
        xfo.setMessageListener(null);
        int heard = levels.size();
        execute(fo("<fo:block font-family=\"NoSuchFont\">text</fo:block>"));
        // The final 1 comes from the one-page run before the listeners were cleared. The run after
        // clearing adds nothing, so the list goes [1, 2] then [1, 2, 1].
        assertEquals(List.of(1, 2, 1), pages);
        assertEquals(heard, levels.size());
    }

    @Test
    void exitLevelDecidesWhetherWarningsStop() throws Exception {
        String warning = fo("<fo:block font-family=\"NoSuchFont\">text</fo:block>");
        // With the default exit level of 3, a warning (level 2) does not stop the run, but
        // getErrorLevel still reports it afterwards.
        execute(warning);
        assertEquals(2, xfo.getErrorLevel());
        xfo.setExitLevel(2);
        // Now the warning's level 2 equals the exit level, so the same document makes execute
        // throw with level 2.
        assertEquals(2, assertThrows(XfoException.class, () -> execute(warning)).getErrorLevel());
    }

    @Test
    void fontAliasEmbedsItsFont() throws Exception {
        Path font = dir.resolve("font.ttf");
        // PDFBox ships this TrueType font among its resources, so the test needs no font installed
        // on the machine.
        try (InputStream in = PDDocument.class.getResourceAsStream("/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            Files.copy(in, font);
        }
        String doc = fo("<fo:block font-family=\"Corporate\">aliased</fo:block>");
        xfo.setFontAlias("Corporate", font.toString());
        // fonts matches by substring, so any prefix or suffix the embedded font name carries is
        // allowed.
        assertTrue(fonts(execute(doc)).contains("LiberationSans"));
        xfo.eraseFontAlias("Corporate");
        // Once the alias is erased, "Corporate" no longer leads to the file.
        assertFalse(fonts(execute(doc)).contains("LiberationSans"));
        xfo.setFontAlias("Corporate", font.toString());
        // clearFontAlias drops every alias at once, with the same effect as erasing this one.
        xfo.clearFontAlias();
        assertFalse(fonts(execute(doc)).contains("LiberationSans"));
    }

    /**
     * Lists the names of the fonts in the first page's resources, separated by spaces.
     */
    private static String fonts(byte[] pdf) throws Exception {
        StringBuilder names = new StringBuilder();
        try (PDDocument doc = PDDocument.load(pdf)) {
            PDPage page = doc.getPage(0);
            for (var name : page.getResources().getFontNames()) {
                names.append(page.getResources().getFont(name).getName()).append(' ');
            }
        }
        return names.toString();
    }

    @Test
    void pdfSecurityEncryptsWithPermissions() throws Exception {
        xfo.setPdfUserPassword("user");
        xfo.setPdfOwnerPassword("owner");
        xfo.setPdfNoPrinting(true);
        xfo.setPdfEncryptLevel(XfoObj.S_PDF_ENCLEVEL_128);
        byte[] pdf = execute(TWO_PAGES);
        // With a user password set, opening without one fails.
        assertThrows(InvalidPasswordException.class, () -> PDDocument.load(pdf).close());
        try (PDDocument doc = PDDocument.load(pdf, "user")) {
            assertTrue(doc.isEncrypted());
            assertEquals(128, doc.getEncryption().getLength());
            // Only printing was denied. Content extraction was never restricted, so it stays
            // allowed.
            assertFalse(doc.getCurrentAccessPermission().canPrint());
            assertTrue(doc.getCurrentAccessPermission().canExtractContent());
        }
    }

    @Test
    void svgOutputShowsBothPages() throws Exception {
        xfo.setPrinterName("@SVG");
        // The output still goes to out.pdf, but with @SVG as the printer it holds SVG text.
        String svg = new String(execute(TWO_PAGES), StandardCharsets.UTF_8);
        assertTrue(svg.contains("<svg"));
        // Two 80mm pages stacked one below the other give 2 x 226.77 = 453.5 points, rounded up to
        // a height of 454.
        assertTrue(svg.contains("height=\"454\""));
        xfo.setSvgGzipCompression(true);
        byte[] gzip = execute(TWO_PAGES);
        // 0x1f 0x8b are the two magic bytes that start every gzip stream.
        assertArrayEquals(new byte[] {0x1f, (byte) 0x8b}, new byte[] {gzip[0], gzip[1]});
        // Decompressed, the output must match the uncompressed run byte for byte, so compression
        // changes nothing else.
        assertEquals(svg, new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void printerStandInReceivesPostScript() throws Exception {
        // No output path is set, so the print job goes to the folder named by this property as
        // "<printer name>.ps". The property is cleared in finally so later tests are unaffected.
        System.setProperty(XfoEngine.PRINTER_DIR_PROPERTY, dir.toString());
        try {
            xfo.setDocumentURI(write("doc.fo", TWO_PAGES));
            xfo.setPrinterName("Office Laser");
            xfo.setPrnCopies(2);
            xfo.execute();
            assertTrue(Files.readString(dir.resolve("Office Laser.ps")).startsWith("%!PS"));
        } finally {
            System.clearProperty(XfoEngine.PRINTER_DIR_PROPERTY);
        }
    }
}
