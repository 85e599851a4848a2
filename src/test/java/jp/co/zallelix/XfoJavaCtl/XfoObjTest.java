/*
 * Checks XfoObj's own bookkeeping without formatting anything. It covers the version and the
 * failures after release, every one-argument setter read back through its getter, the short alias
 * methods, the option-file list, and Clear restoring defaults. Each test gets a new object in
 * create() and releases it in release().
 */
package jp.co.zallelix.XfoJavaCtl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The engine object, its settings and their reset. */
class XfoObjTest {
    private XfoObj xfo;

    @BeforeEach
    void create() throws XfoException {
        xfo = new XfoObj();
    }

    @AfterEach
    void release() {
        xfo.releaseObject();
    }

    @Test
    void answersVersionAndFailsAfterRelease() throws XfoException {
        assertFalse(xfo.getVersion().isEmpty());
        // release() calls releaseObject again after this test, and the test expects that second
        // call not to throw. A second releaseObjectEx, by contrast, must throw.
        xfo.releaseObject();
        assertThrows(XfoException.class, xfo::getVersion);
        assertThrows(XfoException.class, () -> xfo.setDocumentURI("a.fo"));

        XfoObj other = new XfoObj();
        other.releaseObjectEx();
        assertThrows(XfoException.class, other::releaseObjectEx);
    }

    @Test
    void everySettingIsReadBack() throws Exception {
        int pairs = 0;
        for (Method set : XfoObj.class.getMethods()) {
            // Setters with two arguments, such as setXSLTParam, are skipped, as are methods
            // without the set prefix, such as addOptionFileURI.
            if (!set.getName().startsWith("set") || set.getParameterCount() != 1) {
                continue;
            }
            Method get;
            try {
                // Only getters that take no argument match. A setter without one is skipped.
                get = XfoObj.class.getMethod("get" + set.getName().substring(3));
            } catch (NoSuchMethodException ex) {
                continue;
            }
            Class<?> type = set.getParameterTypes()[0];
            // Each string setting gets its own distinct value, ints get 7, and every other
            // parameter type is given true, so the pairs counted must take String, int or boolean.
            Object value = type == String.class ? "v-" + set.getName() : type == int.class ? (Object) 7 : (Object) true;
            set.invoke(xfo, value);
            assertEquals(value, get.invoke(xfo), set.getName());
            pairs++;
        }
        // The number of setter and getter pairs found. Adding or removing such a pair in XfoObj
        // changes it.
        assertEquals(84, pairs);

        xfo.setPdfNoAddingOrChangingComments(false);
        // setPdfNoAddingOrChangingCommnets writes the same setting that
        // getPdfNoAddingOrChangingComments reads, so the getter returns true.
        xfo.setPdfNoAddingOrChangingCommnets(true);
        assertTrue(xfo.getPdfNoAddingOrChangingComments());
    }

    @Test
    void aliasesReadTheSameSettings() throws XfoException {
        xfo.Source("doc.fo");
        xfo.Stylesheet("style.xsl");
        xfo.Option("opt.xml");
        xfo.PrinterName("Office");
        xfo.OutputFile("out.pdf");
        xfo.Copies(3);
        xfo.Collate(true);
        xfo.ExternalXSLT("xsltproc");
        xfo.StartPage(2);
        xfo.EndPage(5);
        xfo.ExtLevel(4);
        assertEquals("doc.fo", xfo.getDocumentURI());
        assertEquals("style.xsl", xfo.getStylesheetURI());
        // Option sets the first entry of the option-file list, which is read back at index 0.
        assertEquals("opt.xml", xfo.getOptionFileURI(0));
        assertEquals("Office", xfo.getPrinterName());
        assertEquals("out.pdf", xfo.getOutputFilePath());
        assertEquals(3, xfo.getPrnCopies());
        assertTrue(xfo.getPrnCollate());
        assertEquals("xsltproc", xfo.getExternalXSLT());
        assertEquals(2, xfo.getStartPage());
        assertEquals(5, xfo.getEndPage());
        assertEquals(4, xfo.getExitLevel());
        assertEquals("doc.fo", xfo.Source());
        assertEquals(3, xfo.Copies());
        assertEquals(4, xfo.ExtLevel());
    }

    @Test
    void optionFilesFormOneList() throws XfoException {
        xfo.setOptionFileURI("a.xml");
        xfo.addOptionFileURI("b.xml");
        assertEquals(2, xfo.getOptionFileCount());
        assertEquals("a.xml", xfo.getOptionFileURI());
        assertEquals("b.xml", xfo.getOptionFileURI(1));
        // An index past the end gives an empty string rather than an exception.
        assertEquals("", xfo.getOptionFileURI(2));
        // setOptionFileURI replaces the whole list with one entry, while addOptionFileURI appends.
        xfo.setOptionFileURI("c.xml");
        assertEquals(1, xfo.getOptionFileCount());
        assertEquals("c.xml", xfo.Option());
    }

    @Test
    void clearPutsDefaultsBack() throws XfoException {
        xfo.setDocumentURI("doc.fo");
        xfo.setPrinterName("@SVG");
        xfo.setExitLevel(1);
        xfo.setPdfNoPrinting(true);
        xfo.addOptionFileURI("a.xml");
        // Clear restores the defaults: an empty document, @PDF as the printer, exit level 3, no
        // option files, and error level 0.
        xfo.Clear();
        assertEquals("", xfo.getDocumentURI());
        assertEquals("@PDF", xfo.getPrinterName());
        assertEquals(3, xfo.getExitLevel());
        assertFalse(xfo.getPdfNoPrinting());
        assertEquals(0, xfo.getOptionFileCount());
        assertEquals(0, xfo.getErrorLevel());
    }
}
