import jp.co.zallelix.XfoJavaCtl.XfoObj;

/** Formats the FO file named first on the command line into the PDF named second, and prints its page count. */
public class FormatFo {
    public static void main(String[] args) throws Exception {
        XfoObj xfo = new XfoObj();
        try {
            xfo.setDocumentURI(args[0]);
            xfo.setOutputFilePath(args[1]);
            xfo.setPrinterName("@PDF");
            xfo.execute();
            System.out.println(args[1] + ": " + xfo.getFormattedPages() + " pages");
        } finally {
            xfo.releaseObject();
        }
    }
}
