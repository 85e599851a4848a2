/*
 * Stand-in for the native formatting engine behind jp.co.zallelix.XfoJavaCtl.XfoObj, which can't
 * be had here. stubs/XfoJavaCtl.c forwards every native method of XfoObj to call(...) below. This
 * class holds each object's settings and hands the formatting itself to Apache FOP: PDF, SVG
 * (FOP's Java2D pages painted into Batik's SVGGraphics2D) and, for a printer's name, a stand-in
 * printer that takes the job as PostScript into a file named after the printer.
 */
package xfostub;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.fop.Version;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.model.EventSeverity;
import org.apache.fop.pdf.PDFEncryptionParams;
import org.apache.fop.render.pdf.PDFEncryptionOption;
import org.apache.fop.render.print.PageableRenderer;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import jp.co.zallelix.XfoJavaCtl.XfoException;
import jp.co.zallelix.XfoJavaCtl.XfoObj;

public final class XfoEngine {
    /** The folder where the stand-in printer keeps its jobs; the temporary folder by default. */
    public static final String PRINTER_DIR_PROPERTY = "xfostub.printer.dir";

    public static final int ERR_RELEASED = 0x3001;
    public static final int ERR_NO_DOCUMENT = 0x3002;
    public static final int ERR_FORMAT = 0x3003;
    public static final int ERR_OUTPUT = 0x3004;
    public static final int MSG_FOP_EVENT = 0x3010;

    private static final List<EventSeverity> LEVELS =
        List.of(EventSeverity.INFO, EventSeverity.WARN, EventSeverity.ERROR, EventSeverity.FATAL);
    /** Defaults that are not plain: PDF output, and only errors and worse stop a formatting. */
    private static final Map<String, Object> DEFAULTS = Map.of("PrinterName", "@PDF", "ExitLevel", 3);

    private static final Map<Long, State> OBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();
    private static final Field POINTER;
    private static final Method LISTEN;

    static {
        System.setProperty("java.awt.headless", "true");
        try {
            POINTER = XfoObj.class.getDeclaredField("XfoObjPointer");
            POINTER.setAccessible(true);
            LISTEN = XfoObj.class.getDeclaredMethod("listen", int.class, int.class, String.class);
            LISTEN.setAccessible(true);
        } catch (ReflectiveOperationException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static final class State {
        final Map<String, Object> settings = new HashMap<>();
        final Map<String, Object> results = new HashMap<>();
        final List<String> optionFiles = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, String> fontAliases = new LinkedHashMap<>();
        int paramCursor;
        boolean messageProc;
        boolean pageProc;
    }

    private XfoEngine() {
    }

    /** Carries out the native method named method of the XfoObj self; a getter's default is a. */
    public static Object call(Object self, String method, Object a, Object b) throws Exception {
        if (method.equals("createObject")) {
            long id = NEXT.incrementAndGet();
            OBJECTS.put(id, new State());
            POINTER.setLong(self, id);
            return null;
        }
        long id = POINTER.getLong(self);
        State s = method.startsWith("releaseObject") ? OBJECTS.remove(id) : OBJECTS.get(id);
        if (s == null && !method.equals("releaseObject")) {
            throw new XfoException(4, ERR_RELEASED, "The object has been released");
        }
        switch (method) {
            case "releaseObject":
            case "releaseObjectEx":
                POINTER.setLong(self, 0);
                return null;
            case "getVersion":
                return "XfoEngine stand-in 1.0 (" + Version.getVersion() + ")";
            case "setOptionFileURI":
                s.optionFiles.clear();
                s.optionFiles.add((String) a);
                return null;
            case "addOptionFileURI":
                s.optionFiles.add((String) a);
                return null;
            case "getOptionFileCount":
                return s.optionFiles.size();
            case "getOptionFileURI":
                int idx = (Integer) a;
                return idx >= 0 && idx < s.optionFiles.size() ? s.optionFiles.get(idx) : "";
            case "setXSLTParam":
                s.params.put((String) a, (String) b);
                return null;
            case "clearXSLTParam":
                s.params.clear();
                s.paramCursor = 0;
                return null;
            case "getNextXSLTParamName":
                if (s.paramCursor >= s.params.size()) {
                    s.paramCursor = 0;
                    return "";
                }
                return new ArrayList<>(s.params.keySet()).get(s.paramCursor);
            case "getNextXSLTParamValue":
                return s.paramCursor < s.params.size() ? new ArrayList<>(s.params.values()).get(s.paramCursor++) : "";
            case "setFontAlias":
                s.fontAliases.put((String) a, (String) b);
                return null;
            case "eraseFontAlias":
                s.fontAliases.remove(a);
                return null;
            case "clearFontAlias":
                s.fontAliases.clear();
                return null;
            case "setMessageProc":
                s.messageProc = true;
                return null;
            case "setFormatPageProc":
                s.pageProc = true;
                return null;
            case "getTempFileName":
                return File.createTempFile((String) a, null).getPath();
            case "clear":
                s.settings.clear();
                s.optionFiles.clear();
                s.params.clear();
                s.fontAliases.clear();
                s.paramCursor = 0;
                return null;
            case "execute":
            case "renderJavaStream":
                s.results.clear();
                try {
                    if (method.equals("execute")) {
                        execute((XfoObj) self, s, (String) a);
                    } else {
                        format((XfoObj) self, s, new StreamSource((InputStream) a), (OutputStream) b,
                            uri(new File("").getAbsolutePath(), string(s, "BaseURI")));
                    }
                } catch (Exception ex) {
                    fail((XfoObj) self, s, ex);
                }
                int exitLevel = (Integer) s.settings.getOrDefault("ExitLevel", DEFAULTS.get("ExitLevel"));
                int worst = (Integer) s.results.getOrDefault("ErrorLevel", 0);
                if (worst > 0 && worst >= exitLevel) {
                    throw new XfoException(worst, (Integer) s.results.get("ErrorCode"), (String) s.results.get("ErrorMessage"));
                }
                return null;
            default:
                String key = method.substring(3).replace("Commnets", "Comments");
                if (method.startsWith("set")) {
                    s.settings.put(key, a);
                    return null;
                }
                return s.results.getOrDefault(key, s.settings.getOrDefault(key, DEFAULTS.getOrDefault(key, a)));
        }
    }

    private static String string(State s, String key) {
        return (String) s.settings.getOrDefault(key, DEFAULTS.getOrDefault(key, ""));
    }

    private static boolean flag(State s, String key) {
        return (Boolean) s.settings.getOrDefault(key, false);
    }

    /** A path relative to base, or a URI as it is; null for an empty path. */
    private static URI uri(String base, String path) {
        if (path.isEmpty()) {
            return null;
        }
        if (path.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) {
            return URI.create(path);
        }
        File file = new File(path);
        return (file.isAbsolute() ? file : new File(base, path)).toURI();
    }

    private static void execute(XfoObj self, State s, String exeDir) throws Exception {
        URI doc = uri(exeDir, string(s, "DocumentURI"));
        String printer = string(s, "PrinterName");
        String outPath = string(s, "OutputFilePath");
        if (outPath.isEmpty() && !printer.isEmpty() && !printer.startsWith("@")) {
            String dir = System.getProperty(PRINTER_DIR_PROPERTY, System.getProperty("java.io.tmpdir"));
            outPath = new File(dir, printer + ".ps").getPath();
        }
        if (doc == null || outPath.isEmpty()) {
            report(self, s, 4, ERR_NO_DOCUMENT, doc == null ? "No document is set" : "No output file is set");
            return;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outPath))) {
            Source src = new StreamSource(doc.toString());
            URI xsl = uri(exeDir, string(s, "StylesheetURI"));
            if (xsl != null) {
                Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl.toString()));
                s.params.forEach(t::setParameter);
                ByteArrayOutputStream fo = new ByteArrayOutputStream();
                t.transform(src, new StreamResult(fo));
                src = new StreamSource(new ByteArrayInputStream(fo.toByteArray()), doc.toString());
            }
            String foPath = string(s, "OutputFOPath");
            if (!foPath.isEmpty()) {
                TransformerFactory.newInstance().newTransformer().transform(src, new StreamResult(new File(foPath)));
                src = new StreamSource(new File(foPath));
            }
            URI base = uri(exeDir, string(s, "BaseURI"));
            format(self, s, src, out, base != null ? base : doc);
        }
    }

    /** Formats the FO in src into out as PrinterName says, then reports pages and messages. */
    private static void format(XfoObj self, State s, Source src, OutputStream out, URI base) throws Exception {
        String printer = string(s, "PrinterName");
        boolean svg = printer.equals("@SVG");
        String mime = printer.isEmpty() || printer.equals("@PDF") ? MimeConstants.MIME_PDF
            : svg ? MimeConstants.MIME_FOP_PRINT
            : printer.startsWith("@") ? null : MimeConstants.MIME_POSTSCRIPT;
        if (mime == null) {
            report(self, s, 4, ERR_OUTPUT, "Unknown output: " + printer);
            return;
        }
        FOUserAgent ua = fopFactory(s, mime, base != null ? base : new File("").toURI()).newFOUserAgent();
        ua.getEventBroadcaster().addEventListener(event -> report(self, s,
            LEVELS.indexOf(event.getSeverity()) + 1, MSG_FOP_EVENT, EventFormatter.format(event)));
        PDFEncryptionParams encryption = encryption(s);
        if (encryption != null && mime.equals(MimeConstants.MIME_PDF)) {
            ua.getRendererOptions().put(PDFEncryptionOption.ENCRYPTION_PARAMS, encryption);
        }
        PageableRenderer pages = svg ? new PageableRenderer(ua) : null;
        if (svg) {
            ua.setRendererOverride(pages);
        }
        Fop fop = ua.newFop(mime, out);
        SAXParserFactory parsers = SAXParserFactory.newInstance();
        parsers.setNamespaceAware(true);
        XMLReader reader = parsers.newSAXParser().getXMLReader();
        reader.setContentHandler(fop.getDefaultHandler());
        reader.setErrorHandler(new DefaultHandler()); // parse errors come back as exceptions, unprinted
        reader.parse(SAXSource.sourceToInputSource(src));
        if (svg) {
            writeSvg(pages, flag(s, "SvgGzipCompression") ? new GZIPOutputStream(out) : out);
        }
        int count = fop.getResults().getPageCount();
        s.results.put("FormattedPages", count);
        // The total and output volume counts are always 1 in this stub, however the document is
        // laid out, unlike the engine, which reports how many volumes the output is split into.
        s.results.put("TotalVolumeCount", 1);
        s.results.put("OutputVolumeCount", 1);
        for (int page = 1; page <= count && s.pageProc; page++) {
            LISTEN.invoke(self, page, 0, null);
        }
        out.flush();
    }

    private static FopFactory fopFactory(State s, String mime, URI base) throws Exception {
        StringBuilder conf = new StringBuilder("<fop version=\"1.0\"><renderers><renderer mime=\"" + mime + "\"><fonts>");
        String cwd = new File("").getAbsolutePath();
        s.fontAliases.forEach((alias, file) -> conf.append("<font embed-url=\"").append(uri(cwd, file))
            .append("\"><font-triplet name=\"").append(alias).append("\" style=\"normal\" weight=\"normal\"/></font>"));
        conf.append("</fonts></renderer></renderers></fop>");
        byte[] bytes = conf.toString().getBytes(StandardCharsets.UTF_8);
        return new FopConfParser(new ByteArrayInputStream(bytes), base).getFopFactoryBuilder().build();
    }

    private static PDFEncryptionParams encryption(State s) {
        String user = string(s, "PdfUserPassword");
        String owner = string(s, "PdfMasterPassword");
        String[] noFlags = {"PdfNoPrinting", "PdfNoContentCopying", "PdfNoChanging", "PdfNoAddingOrChangingComments",
            "PdfNoFillForm", "PdfNoAccessibility", "PdfNoAssembleDoc"};
        boolean restricted = false;
        for (String name : noFlags) {
            restricted |= flag(s, name);
        }
        if (user.isEmpty() && owner.isEmpty() && !restricted) {
            return null;
        }
        PDFEncryptionParams params = new PDFEncryptionParams(user, owner, !flag(s, "PdfNoPrinting"),
            !flag(s, "PdfNoContentCopying"), !flag(s, "PdfNoChanging"), !flag(s, "PdfNoAddingOrChangingComments"), true);
        params.setAllowFillInForms(!flag(s, "PdfNoFillForm"));
        params.setAllowAccessContent(!flag(s, "PdfNoAccessibility"));
        params.setAllowAssembleDocument(!flag(s, "PdfNoAssembleDoc"));
        int level = (Integer) s.settings.getOrDefault("PdfEncryptLevel", XfoObj.S_PDF_ENCLEVEL_40);
        params.setEncryptionLengthInBits(level == XfoObj.S_PDF_ENCLEVEL_128 ? 128 : 40);
        return params;
    }

    /** One SVG document with the formatted pages one below another. */
    private static void writeSvg(PageableRenderer pages, OutputStream out) throws Exception {
        SVGGraphics2D g = new SVGGraphics2D(GenericDOMImplementation.getDOMImplementation()
            .createDocument("http://www.w3.org/2000/svg", "svg", null));
        double width = 0;
        double height = 0;
        for (int i = 0; i < pages.getNumberOfPages(); i++) {
            Rectangle2D area = pages.getPageViewport(i).getViewArea();
            g.setTransform(AffineTransform.getTranslateInstance(0, height));
            pages.print(g, null, i);
            width = Math.max(width, area.getWidth() / 1000);
            height += area.getHeight() / 1000;
        }
        g.setSVGCanvasSize(new Dimension((int) Math.ceil(width), (int) Math.ceil(height)));
        OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        g.stream(writer, true);
        writer.flush();
        if (out instanceof GZIPOutputStream) {
            ((GZIPOutputStream) out).finish();
        }
    }

    private static void fail(XfoObj self, State s, Exception ex) {
        int code = ERR_FORMAT;
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof FileNotFoundException || t instanceof NoSuchFileException) {
                code = ERR_NO_DOCUMENT;
            }
        }
        report(self, s, 4, code, String.valueOf(ex.getMessage()));
    }

    /** Writes a message where ErrorStreamType says, passes it to the listener and keeps the worst. */
    private static void report(XfoObj self, State s, int level, int code, String message) {
        int type = (Integer) s.settings.getOrDefault("ErrorStreamType", XfoObj.S_EST_NONE);
        PrintStream stream = type == XfoObj.S_EST_STDOUT ? System.out : type == XfoObj.S_EST_STDERR ? System.err : null;
        if (stream != null) {
            stream.printf("Level %d, code 0x%x: %s%n", level, code, message);
        }
        if (s.messageProc) {
            try {
                LISTEN.invoke(self, level, code, message);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        if (level > (Integer) s.results.getOrDefault("ErrorLevel", 0)) {
            s.results.put("ErrorLevel", level);
            s.results.put("ErrorCode", code);
            s.results.put("ErrorMessage", message);
        }
    }
}
