/*
 * Wraps a native formatting engine for Java. Nearly every getter and setter is a native method
 * acting on the engine state that createObject sets up in the constructor, and the int constants
 * are the codes those setters take. Formatting runs through execute(), which passes the working
 * directory to the native side, or through the render overloads, which swap the printer name (and
 * for Reader input also the document and output paths) and restore them in finally blocks. Stream
 * input goes either straight to renderJavaStream or through temporary files that are deleted
 * afterwards. Native code reports back through listen, which routes to the listeners set on this
 * instance.
 */
package jp.co.zallelix.XfoJavaCtl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XfoObj {

    //for setErrorStreamType
    public static final int S_EST_NONE   = 0;
    public static final int S_EST_STDOUT = 1;
    public static final int S_EST_STDERR = 2;

    //for setPdfVersion/getPdfVersion
    public static final int S_PDF_VERSION_13   = 0;
    public static final int S_PDF_VERSION_14   = 1;
    public static final int S_PDF_VERSION_15   = 2;
    public static final int S_PDF_VERSION_16   = 3;
    public static final int S_PDF_VERSION_17   = 4;
    public static final int S_PDF_VERSION_X_1a_2001 = 101;
    public static final int S_PDF_VERSION_X_3_2002  = 103;
    public static final int S_PDF_VERSION_X_1a_2003 = 104;
    public static final int S_PDF_VERSION_X_2_2003  = 105;
    public static final int S_PDF_VERSION_X_3_2003  = 106;
    public static final int S_PDF_VERSION_A_1a_2005 = 200;
    public static final int S_PDF_VERSION_A_1b_2005 = 400;

    //for setPdfEncryptLevel/getPdfEncryptLevel
    public static final int S_PDF_ENCLEVEL_40  = 0;
    public static final int S_PDF_ENCLEVEL_128 = 1;

    //for setPdfPrintingAllowed/getPdfPrintingAllowed
    public static final int S_PDF_PRALLOW_NONE = 0;
    public static final int S_PDF_PRALLOW_LOW  = 1;
    public static final int S_PDF_PRALLOW_HIGH = 2;

    //for setPdfImageCompression/getPdfImageCompression
    public static final int S_PDF_IMGCMPR_AUTO     = 0;
    public static final int S_PDF_IMGCMPR_JPEG     = 1;
    public static final int S_PDF_IMGCMPR_ZLIB     = 2;
    public static final int S_PDF_IMGCMPR_JPEG2K   = 3;

    //for setPdfRGBConversion/getPdfRGBConversion
    public static final int S_PDF_RGBCONV_NONE  = 0;
    public static final int S_PDF_RGBCONV_BLACK = 1;
    public static final int S_PDF_RGBCONV_GRAY  = 2;
    public static final int S_PDF_RGBCONV_ALL   = 3;

    //for setPdfEmbedAllFontsEx/getPdfEmbedAllFontsEx
    public static final int S_PDF_EMBALLFONT_PART  = 0;
    public static final int S_PDF_EMBALLFONT_ALL   = 1;
    public static final int S_PDF_EMBALLFONT_BASE14 = 2;


    //for setPdfImageDownSampling/getPdfImageDownSampling
    //for setPdfGrayscaleImageDownSampling/getPdfGrayscaleImageDownSampling
    //for setPdfMonochromeImageDownSampling/getPdfMonochromeImageDownSampling
    public static final int S_PDF_IMGDOWNSAMPLING_NONE        = 0;
    public static final int S_PDF_IMGDOWNSAMPLING_AVERAGE     = 1;
    public static final int S_PDF_IMGDOWNSAMPLING_BICUBIC     = 2;
    public static final int S_PDF_IMGDOWNSAMPLING_SUBSAMPLING = 3;

    //for setPdfMonochromeImageCompression/getPdfMonochromeImageCompression
    public static final int S_PDF_MONOCMPR_CCITT4  = 0;
    public static final int S_PDF_MONOCMPR_CCITT3  = 1;
    public static final int S_PDF_MONOCMPR_RUNLENGTH = 2;
    public static final int S_PDF_MONOCMPR_ZLIB    = 3;
    public static final int S_PDF_MONOCMPR_OFF    = 4;

    //for setSvgVersion/getSvgVersion
    public static final int S_SVG_VERSION_11    = 0;
    public static final int S_SVG_VERSION_BASIC = 1;
    public static final int S_SVG_VERSION_TINY  = 2;

    //for setSvgImageProcessingType/getSvgImageProcessingType
    public static final int S_SVG_IMGPT_EMBED_ALL = 0;
    public static final int S_SVG_IMGPT_COPY_ALL  = 1;
    public static final int S_SVG_IMGPT_LINK      = 2;
    public static final int S_SVG_IMGPT_COPY      = 3;

    //for setSvgImageConversion/getSvgImageConversion
    public static final int S_SVG_IMGCNV_AUTO     = 0;
    public static final int S_SVG_IMGCNV_JPEG     = 1;
    public static final int S_SVG_IMGCNV_PNG      = 2;

    //for setSvgImageDownsamplingMethod/getSvgImageDownsamplingMethod
    public static final int S_SVG_IMGDOWNSAMPLING_AVERAGE     = 1;
    public static final int S_SVG_IMGDOWNSAMPLING_BICUBIC     = 2;
    public static final int S_SVG_IMGDOWNSAMPLING_SUBSAMPLING = 3;


    //for setInxOutputMode/getInxOutputMode
    public static final int S_INX_OUTPUTMODE_TEXT  = 0;
    public static final int S_INX_OUTPUTMODE_LINE  = 1;
    public static final int S_INX_OUTPUTMODE_BLOCK = 2;







    /**
     * No Java code in this class reads or writes this field; it holds the default 0 until the
     * native createObject runs in the constructor.
     */
    private long XfoObjPointer;
    /**
     * Read by listen for every callback whose kind is not 0; null means such callbacks are
     * dropped.
     */
    private MessageListener m_mesListener;
    /**
     * Read by listen for kind 0 callbacks; null means page reports are dropped.
     */
    private XfoFormatPageListener m_fpListener;

    static {
        // Runs once, when the class is initialised, so the library is loaded before the
        // constructor or any native method can run.
        XfoLoadLibrary.execute();
    }
    public XfoObj() throws XfoException {
        // If createObject throws, no instance is returned, so every instance that callers hold has
        // been through this native setup.
        createObject();

        m_mesListener = null;
        m_fpListener = null;

    }
    private native void createObject() throws XfoException;

    public native void   releaseObject();
    public native void   releaseObjectEx() throws XfoException;

    public native String getVersion() throws XfoException;

    public native String getDocumentURI() throws XfoException;
    public native void   setDocumentURI(String value) throws XfoException;
    public native String getStylesheetURI() throws XfoException;
    public native void   setStylesheetURI(String value) throws XfoException;
    public native String getOutputFilePath() throws XfoException;
    public native void   setOutputFilePath(String value) throws XfoException;
    public native int    getOptionFileCount() throws XfoException;
    public native String getOptionFileURI() throws XfoException;
    public native String getOptionFileURI(int idx) throws XfoException;
    public native void   setOptionFileURI(String value) throws XfoException;
    public native void   addOptionFileURI(String value) throws XfoException;
    public native String getExternalXSLT() throws XfoException;
    public native void   setExternalXSLT(String value) throws XfoException;
    public native String getOutputFOPath() throws XfoException;
    public native void   setOutputFOPath(String value) throws XfoException;
    public native String getPrinterName() throws XfoException;
    public native void   setPrinterName(String value) throws XfoException;
    public native String getPrinterSettingURI() throws XfoException;
    public native void   setPrinterSettingURI(String value) throws XfoException;
    public native String getBaseURI() throws XfoException;
    public native void   setBaseURI(String value) throws XfoException;
    public native String getXSLTParamFormat() throws XfoException;
    public native void   setXSLTParamFormat(String value) throws XfoException;

    public native String getErrorMessage() throws XfoException;
    public native int    getStartPage() throws XfoException;
    public native void   setStartPage(int value) throws XfoException;
    public native int    getEndPage() throws XfoException;
    public native void   setEndPage(int value) throws XfoException;
    /**
     * Setter only; the class has no getter for the master, owner or user password.
     */
    public native void   setPdfMasterPassword(String value) throws XfoException;
    /**
     * Alias that forwards to setPdfMasterPassword, so the two setters write the same setting.
     */
    public void          setPdfOwnerPassword(String value) throws XfoException {setPdfMasterPassword(value);}
    public native void   setPdfUserPassword(String value) throws XfoException;
    public native boolean getPdfNoPrinting() throws XfoException;
    public native void   setPdfNoPrinting(boolean value) throws XfoException;
    public native boolean getPdfNoChanging() throws XfoException;
    public native void   setPdfNoChanging(boolean value) throws XfoException;
    public native boolean getPdfNoContentCopying() throws XfoException;
    public native void   setPdfNoContentCopying(boolean value) throws XfoException;
    public native boolean getPdfNoAddingOrChangingCommnets() throws XfoException;
    public native void   setPdfNoAddingOrChangingCommnets(boolean value) throws XfoException;
    public native boolean getPdfNoAddingOrChangingComments() throws XfoException;
    public native void   setPdfNoAddingOrChangingComments(boolean value) throws XfoException;

    public native int   getPdfVersion() throws XfoException;
    public native void   setPdfVersion(int value) throws XfoException;

    public native boolean getPdfNoFillForm() throws XfoException;
    public native void   setPdfNoFillForm(boolean value) throws XfoException;
    public native boolean getPdfNoAccessibility() throws XfoException;
    public native void   setPdfNoAccessibility(boolean value) throws XfoException;
    public native boolean getPdfNoAssembleDoc() throws XfoException;
    public native void   setPdfNoAssembleDoc(boolean value) throws XfoException;

    public native int   getPdfEncryptLevel() throws XfoException;
    public native void   setPdfEncryptLevel(int value) throws XfoException;
    public native boolean getPdfEmbedAllFonts() throws XfoException;
    public native void   setPdfEmbedAllFonts(boolean value) throws XfoException;
    public native String   getPdfEmbedFonts() throws XfoException;
    public native void   setPdfEmbedFonts(String value) throws XfoException;
    public native boolean getPdfErrorOnEmbedFault() throws XfoException;
    public native void   setPdfErrorOnEmbedFault(boolean value) throws XfoException;


    public native int   getPdfPrintingAllowed() throws XfoException;
    public native void   setPdfPrintingAllowed(int value) throws XfoException;
    public native int   getPdfImageCompression() throws XfoException;
    public native void   setPdfImageCompression(int value) throws XfoException;
    public native int   getPdfJPEGQuality() throws XfoException;
    public native void   setPdfJPEGQuality(int value) throws XfoException;


    public native boolean getPdfCompressContentStream() throws XfoException;
    public native void   setPdfCompressContentStream(boolean value) throws XfoException;
    public native boolean getPdfUseLaunchForRelativeURI() throws XfoException;
    public native void   setPdfUseLaunchForRelativeURI(boolean value) throws XfoException;
    public native int   getPdfRGBConversion() throws XfoException;
    public native void   setPdfRGBConversion(int value) throws XfoException;
    public native int getPdfRasterizeResolution() throws XfoException;
    public native void   setPdfRasterizeResolution(int value) throws XfoException;
    public native boolean getPdfLinearize() throws XfoException;
    public native void   setPdfLinearize(boolean value) throws XfoException;

    public native boolean getPdfSignature() throws XfoException;
    public native void   setPdfSignature(boolean value) throws XfoException;
    public native String getPdfSignatureName() throws XfoException;
    public native void   setPdfSignatureName(String value) throws XfoException;
    public native String getPdfCertificateName() throws XfoException;
    public native void   setPdfCertificateName(String value) throws XfoException;

    public native int    getPdfEmbedAllFontsEx() throws XfoException;
    public native void   setPdfEmbedAllFontsEx(int value) throws XfoException;

    public native int    getPdfImageDownSampling() throws XfoException;
    public native void   setPdfImageDownSampling(int value) throws XfoException;
    public native int    getPdfImageDownSamplingTarget() throws XfoException;
    public native void   setPdfImageDownSamplingTarget(int value) throws XfoException;
    public native int    getPdfImageDownSamplingDPI() throws XfoException;
    public native void   setPdfImageDownSamplingDPI(int value) throws XfoException;
    public native boolean getPdfPutImageColorProfile() throws XfoException;
    public native void   setPdfPutImageColorProfile(boolean value) throws XfoException;
    public native int    getPdfGrayscaleImageCompression() throws XfoException;
    public native void   setPdfGrayscaleImageCompression(int value) throws XfoException;
    public native int    getPdfGrayscaleJPEGQuality() throws XfoException;
    public native void   setPdfGrayscaleJPEGQuality(int value) throws XfoException;
    public native int    getPdfGrayscaleImageDownSampling() throws XfoException;
    public native void   setPdfGrayscaleImageDownSampling(int value) throws XfoException;
    public native int    getPdfGrayscaleImageDownSamplingTarget() throws XfoException;
    public native void   setPdfGrayscaleImageDownSamplingTarget(int value) throws XfoException;
    public native int    getPdfGrayscaleImageDownSamplingDPI() throws XfoException;
    public native void   setPdfGrayscaleImageDownSamplingDPI(int value) throws XfoException;

    public native int    getPdfMonochromeImageCompression() throws XfoException;
    public native void   setPdfMonochromeImageCompression(int value) throws XfoException;
    public native int    getPdfMonochromeImageDownSampling() throws XfoException;
    public native void   setPdfMonochromeImageDownSampling(int value) throws XfoException;
    public native int    getPdfMonochromeImageDownSamplingTarget() throws XfoException;
    public native void   setPdfMonochromeImageDownSamplingTarget(int value) throws XfoException;
    public native int    getPdfMonochromeImageDownSamplingDPI() throws XfoException;
    public native void   setPdfMonochromeImageDownSamplingDPI(int value) throws XfoException;
    public native boolean getPdfErrorOnMissingGlyph() throws XfoException;
    public native void   setPdfErrorOnMissingGlyph(boolean value) throws XfoException;

    public native boolean getPdfTag() throws XfoException;
    public native void   setPdfTag(boolean value) throws XfoException;

    public native void   setPdfOutputScale(String value) throws XfoException;
    public native String getPdfOutputWidth() throws XfoException;
    public native void   setPdfOutputWidth(String value) throws XfoException;
    public native String getPdfOutputHeight() throws XfoException;
    public native void   setPdfOutputHeight(String value) throws XfoException;

    /**
     * These two declare no XfoException, so callers need no try block for them, unlike the
     * neighbouring accessors.
     */
    public native boolean getPdfErrorOnPDFXFault();
    public native void   setPdfErrorOnPDFXFault(boolean value);

    public native int   getSvgVersion()  throws XfoException;
    public native void   setSvgVersion(int value) throws XfoException;
    public native boolean getSvgGzipCompression()  throws XfoException;
    public native void   setSvgGzipCompression(boolean value) throws XfoException;
    public native boolean getSvgEmbedAllFonts() throws XfoException;
    public native void   setSvgEmbedAllFonts(boolean value) throws XfoException;
    public native String getSvgFormat()  throws XfoException;
    public native void   setSvgFormat(String value) throws XfoException;
    public native String getSvgEmbedFonts() throws XfoException;
    public native void   setSvgEmbedFonts(String value) throws XfoException;
    public native boolean getSvgErrorOnEmbedFault() throws XfoException;
    public native void   setSvgErrorOnEmbedFault(boolean value) throws XfoException;
    public native int   getSvgImageConversion() throws XfoException;
    public native void   setSvgImageConversion(int value) throws XfoException;
    public native int   getSvgJPEGQuality() throws XfoException;
    public native void   setSvgJPEGQuality(int value) throws XfoException;
    public native int    getSvgImageProcessingType() throws XfoException;
    public native void   setSvgImageProcessingType(int value) throws XfoException;
    public native String getSvgImageCopyPath() throws XfoException;
    public native void   setSvgImageCopyPath(String value) throws XfoException;
    public native boolean getSvgSingleFile() throws XfoException;
    public native void   setSvgSingleFile(boolean value) throws XfoException;

    public native boolean getSvgImageRename() throws XfoException;
    public native void   setSvgImageRename(boolean value) throws XfoException;
    public native String getSvgImagePrefix() throws XfoException;
    public native void   setSvgImagePrefix(String value) throws XfoException;
    public native boolean getSvgSinglePageNumber() throws XfoException;
    public native void   setSvgSinglePageNumber(boolean value) throws XfoException;
    public native int    getSvgRasterizeResolution() throws XfoException;
    public native void   setSvgRasterizeResolution(int value) throws XfoException;
    public native String getSvgSingleFileMaxHeight() throws XfoException;
    public native void   setSvgSingleFileMaxHeight(String value) throws XfoException;
    public native int    getSvgSingleFileMaxPages() throws XfoException;
    public native void   setSvgSingleFileMaxPages(int value) throws XfoException;

    public native int    getSvgImageDownsamplingDPI() throws XfoException;
    public native void   setSvgImageDownsamplingDPI(int value) throws XfoException;
    public native int    getSvgImageDownsamplingMethod() throws XfoException;
    public native void   setSvgImageDownsamplingMethod(int value) throws XfoException;
    public native int    getInxOutputMode() throws XfoException;
    public native void   setInxOutputMode(int value) throws XfoException;

    public native int    getStartVolume() throws XfoException;
    public native void   setStartVolume(int value) throws XfoException;
    public native int    getEndVolume() throws XfoException;
    public native void   setEndVolume(int value) throws XfoException;
    public native boolean getMultiVolume() throws XfoException;
    public native void   setMultiVolume(boolean value) throws XfoException;
    /**
     * Read-only counts with no setter. Only the start, end and multi-volume flags can be written.
     */
    public native int    getTotalVolumeCount() throws XfoException;
    public native int    getOutputVolumeCount() throws XfoException;

    public native int    getExitLevel() throws XfoException;
    public native void   setExitLevel(int value) throws XfoException;

    public native int  getErrorLevel() throws XfoException;
    public native int  getErrorCode() throws XfoException;
    public native boolean getTwoPassFormatting() throws XfoException ;
    public native void   setTwoPassFormatting(boolean value) throws XfoException;
    /**
     * Read-only. There is no setter, and the value is produced by the native side.
     */
    public native int getFormattedPages() throws XfoException;

    public native int    getPrnCopies() throws XfoException;
    public native void   setPrnCopies(int copies) throws XfoException;
    public native boolean getPrnCollate() throws XfoException;
    public native void   setPrnCollate(boolean value) throws XfoException;
    public native boolean getBatchPrint() throws XfoException;
    public native void   setBatchPrint(boolean value) throws XfoException;

    /**
     * Resolves the working directory and hands it to the native execute. With the process started
     * in /home/app, new File(".") becomes /home/app/. once made absolute, and its parent gives
     * /home/app.
     */
    public void          execute() throws XfoException {
        File myDir = new File("." );
        myDir = myDir.getAbsoluteFile();
        myDir = myDir.getParentFile();
        String exeDir = myDir.getAbsolutePath();
        execute(exeDir);
    }
    /**
     * Every formatting run in this class reaches the engine through here, through
     * renderJavaStream, or through the public execute() wrapper.
     */
    private native void         execute(String exeDir) throws XfoException;
    /**
     * Native; Clear() in the compatibility section simply forwards here.
     */
    public native void          clear() throws XfoException;

    /**
     * Aliases are keyed by font name: eraseFontAlias removes one name and clearFontAlias drops
     * them all.
     */
    public native void          setFontAlias(String fontName, String fontLocation) throws XfoException;
    public native void          clearFontAlias() throws XfoException;
    public native void          eraseFontAlias(String fontName) throws XfoException;

    /**
     * The XSLT render overload does not read parameters through these two methods; it pulls them
     * from the native object with getNextXSLTParamName and getNextXSLTParamValue.
     */
    public native void          setXSLTParam(String name, String value) throws XfoException;
    public native void          clearXSLTParam()  throws XfoException;

    public native int          getErrorStreamType() throws XfoException;
    /**
     * Takes the S_EST_* codes above.
     */
    public native void   setErrorStreamType(int value) throws XfoException;

    /**
     * The field is assigned before the native registration, so any callback that arrives after
     * registration sees the new listener in listen. Passing null still calls setMessageProc, and
     * listen then drops messages.
     */
    public void setMessageListener(MessageListener listener) {
        m_mesListener = listener;
        setMessageProc();
    }
    /**
     * Same order as setMessageListener: store the field first, then register natively. A null
     * listener makes listen ignore page callbacks.
     */
    public void setFormatPageListener(XfoFormatPageListener listener) {
        m_fpListener = listener;
        setFormatPageProc();
    }
    private native void setMessageProc();
    private native void setFormatPageProc();

    /**
     * Returns a path for a work file. The render overloads pass a sub-directory name, write or
     * read the file themselves, and delete it in their finally blocks.
     */
    private native String getTempFileName(String subDir) throws XfoException;





    // called from native code: kind 0 reports a formatted page, anything else is a message
    private void listen(int stat, int kind, String msg) {
        // Kind 0 passes only stat to onFormatPage and drops msg. Any other kind goes to onMessage
        // with all three values. A null listener on either path makes the call a no-op.
        if (kind == 0) {
            if (m_fpListener != null) m_fpListener.onFormatPage(stat);
        } else {
            if (m_mesListener != null) m_mesListener.onMessage(stat, kind, msg);
        }
    }


    private native String getNextXSLTParamName() throws XfoException;
    private native String getNextXSLTParamValue() throws XfoException;
    /**
     * The native entry point for stream rendering. The InputStream overloads either feed it the
     * caller's stream directly or feed it a work file.
     */
    private native void renderJavaStream(InputStream inputFO, OutputStream out) throws XfoException;

    public void  render(InputStream inputFO, OutputStream out, String printerName) throws XfoException {
        // Stays null until getPrinterName succeeds. The finally block restores the name only when
        // it was actually read, so a failure before that point leaves the setting untouched.
        String orgPrinterName = null;

        // Checked before the try, so a null input throws at once without reading or changing the
        // printer name.
        if (inputFO == null) {
            throw new XfoException( 4, 0xa005, "It cannot set null to Input stream");
        }

        try {

            orgPrinterName = this.getPrinterName();
            // The printer name is swapped only for this call. The finally block puts the earlier
            // value back whether rendering succeeds or throws.
            this.setPrinterName(printerName);

            this.renderJavaStream(inputFO,out);

        } catch (XfoException ex){
            // XfoException is rethrown unchanged so its level and code reach the caller. Only
            // other exceptions are wrapped below, keeping just their message.
            throw ex;
        } catch (Exception ex){
            throw new XfoException( 4, 0xa006, ex.getMessage());
        }  finally {


            if (orgPrinterName != null) {
                this.setPrinterName(orgPrinterName);
            }
        }

        return ;
    }



    public void  render(InputStream inputXML, InputStream xslt, OutputStream out, String printerName) throws XfoException {

        // Each handle starts as null so the finally block can tell which steps were reached before
        // a failure.
        FileOutputStream fosWork = null;
        FileInputStream fisWork = null;
        String orgPrinterName = null;
        String xslWorkFile = null;


        // Both streams are checked before any temp name is requested or any setting is changed.
        if ((inputXML == null) || (xslt == null)) {
            throw new XfoException( 4, 0xa005, "It cannot set null to Input stream");
        }

        try {

            // The temp name is requested first. If this call throws, xslWorkFile stays null and
            // the finally block skips the close-and-delete step.
            xslWorkFile = this.getTempFileName("xijd");
            orgPrinterName = this.getPrinterName();
            this.setPrinterName(printerName);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t;

            // The stylesheet is compiled from the caller's stream. A malformed stylesheet raises a
            // JAXP exception here, which reaches the caller as an XfoException with that
            // exception's message.
            t = tf.newTransformer(new StreamSource(xslt));
            fosWork = new FileOutputStream(xslWorkFile);

            StreamResult strmResult = new StreamResult(fosWork);


            // Parameters must be set on the Transformer before transform runs. Each round reads a
            // name and then its value, so the pairs stay aligned, and an empty name ends the list.
            String paramName;
            String paramValue;
            for (;;) {
                paramName = this.getNextXSLTParamName();

                if (paramName.equals("")) {
                    break;
                }

                paramValue = this.getNextXSLTParamValue();

                t.setParameter(paramName, paramValue);
            }


            // The transform result is written to the work file, not to out. The formatter then
            // reads that file back, so the whole intermediate document passes through disk.
            t.transform(new StreamSource(inputXML), strmResult);



            // A fresh read handle on the same path. FileOutputStream writes without a Java-side
            // buffer, so the bytes written by transform are on the file's side before this open.
            fisWork = new FileInputStream(xslWorkFile);

            // The rendered output goes straight to the caller's stream. This method does not close
            // out, or either of the caller's input streams.
            this.renderJavaStream(fisWork,out);

        } catch (XfoException ex){
            throw ex;
        } catch (Exception ex){
            throw new XfoException( 4, 0xa006, ex.getMessage());
        }  finally {
            // The work streams are closed before deleting. Close errors are ignored so
            // deletion and the printer-name restore still run.
            if (xslWorkFile != null) {
                // Both work streams can only exist once xslWorkFile is set, so closing them inside
                // this check reaches every handle that was opened. Closing before delete lets the
                // delete act on a file with no open handles.
                try {
                    if (fisWork != null) fisWork.close();
                    if (fosWork != null) fosWork.close();
                } catch (Exception ex2) {
                }
                new File(xslWorkFile).delete();
            }

            // Runs after the work file cleanup. A printer name that was never read is not written
            // back.
            if (orgPrinterName != null) {
                this.setPrinterName(orgPrinterName);
            }
        }

        return ;
    }


    public void  render(InputStream inputXML, InputStream xslt, OutputStream out) throws XfoException {

        // Overloads without a printer name pass "@PDF" to the four-argument form.
        this.render(inputXML,xslt,out,"@PDF");

    }


    public void  render(Reader inputFO, OutputStream out) throws XfoException {

        // Forwards with the same "@PDF" printer name used by the other short overloads.
        this.render(inputFO,out,"@PDF");
    }


    public void  render(InputStream inputFO, OutputStream out) throws XfoException {

        // Resolves to the InputStream, OutputStream, String overload, which goes straight to
        // renderJavaStream without a work file.
        this.render(inputFO,out,"@PDF");

    }


    /**
     * Unlike the InputStream overloads, this one does not use renderJavaStream. It writes the
     * characters to a temp file, points the document URI and output path at temp files, runs
     * execute(), and copies the output file into out. Three settings are saved and swapped, and in
     * the finally block each is restored only when its getter returned non-null.
     */
    public void  render(Reader inputFo, OutputStream out, String printerName) throws XfoException {
        String orgPrinterName = null;
        String orgSource = null;
        String orgOutputFilePath = null;
        String foWorkFile = null;
        String foOutFile = null;
        FileInputStream fisWork = null;
        FileWriter fwWork = null;

        try {

            // Both temp names are taken before any setting changes. If either call throws, nothing
            // needs restoring and only names already assigned get deleted.
            foWorkFile = this.getTempFileName("xija");
            foOutFile = this.getTempFileName("xijb");

            orgPrinterName = this.getPrinterName();
            orgSource = this.getDocumentURI();
            orgOutputFilePath = this.getOutputFilePath();

            this.setPrinterName(printerName);
            // execute() formats from these settings, so the document URI must name the work file,
            // and the output path must be the file that is read back below.
            this.setDocumentURI(foWorkFile);
            this.setOutputFilePath(foOutFile);

            char[] buf1 = new char[8192];
            int len1;


            // FileWriter encodes with the platform default charset, so the text reaches the work
            // file in that encoding, whatever the reader's source was. Copying in 8192-char
            // chunks, a 20000-char input is written as 8192, 8192 and 3616 chars.
            fwWork = new FileWriter(foWorkFile);

            while ((len1= inputFo.read(buf1)) != -1) {
                fwWork.write(buf1, 0, len1);

            }

            // The writer must be closed before execute() so all the buffered characters are in the
            // file. Setting it to null keeps the finally block from closing it a second time.
            fwWork.close();
            fwWork = null;

            // The public execute() is used here, so the engine also receives the working
            // directory, as in any direct run.
            this.execute();

            byte[] buf = new byte[8192];
            int len;


            // Reads back whatever execute() wrote to foOutFile and copies it into out in 8192-byte
            // chunks. The caller's stream is left open.
            fisWork = new FileInputStream(foOutFile);

            while ((len = fisWork.read(buf)) != -1) {
                out.write(buf, 0, len);

            }

            fisWork.close();
            fisWork = null;



        } catch (XfoException ex){
            throw ex;
        } catch (Exception ex){
            throw new XfoException( 4, 0xa006, ex.getMessage());
        }  finally {

            // Each close is wrapped on its own, so a close failure cannot stop the deletes or the
            // restores that follow.
            if (fisWork != null) {
                try {
                    fisWork.close();
                } catch (Exception ex2) {
                }
            }
            if (fwWork != null) {

                try {
                    fwWork.close();
                } catch (Exception ex2) {
                }
            }

            // Both temp files are removed even when formatting failed. A name that was never
            // assigned is skipped.
            if (foWorkFile != null) {
                new File(foWorkFile).delete();
            }

            if (foOutFile != null) {
                new File(foOutFile).delete();
            }

            // Each setting is restored independently. A null original leaves that setting as it
            // was set during this call.
            if (orgPrinterName != null) {
                this.setPrinterName(orgPrinterName);
            }

            if (orgSource != null) {
                this.setDocumentURI(orgSource);
            }

            if (orgOutputFilePath != null) {
                this.setOutputFilePath(orgOutputFilePath);
            }

        }

        return ;
    }







    /**
     * Capitalised wrappers mirror the main accessors under other names and add no logic of their
     * own. The long-typed ones narrow with an int cast, which keeps the low 32 bits, so
     * Copies(4294967297L) sets 1 copy.
     */
    public String  Source()          throws XfoException {	return this.getDocumentURI();      }
    public void    Source(String source)        throws XfoException {	 this.setDocumentURI(source);   }
    public String  Stylesheet()      throws XfoException {	return this.getStylesheetURI();     }
    public void    Stylesheet(String stylesheet) throws XfoException {this.setStylesheetURI(stylesheet); }
    public String  Option()          throws XfoException {	return this.getOptionFileURI();     }
    public void    Option(String option)         throws XfoException { this.setOptionFileURI(option);   }
    public String  PrinterName()     throws XfoException{ return this.getPrinterName();  }
    public void    PrinterName(String printername)  throws XfoException {this.setPrinterName(printername); }
    public String  OutputFile()      throws XfoException {	return this.getOutputFilePath(); }
    public void    OutputFile(String outputfile) throws XfoException {this.setOutputFilePath(outputfile); }
    public long    Copies()          throws XfoException {return this.getPrnCopies(); }
    public void    Copies(long copies)  throws XfoException { this.setPrnCopies((int)copies); }
    public boolean    Collate()          throws XfoException {return this.getPrnCollate(); }
    public void    Collate(boolean collate)  throws XfoException { this.setPrnCollate(collate); }
    public String  ExternalXSLT()    throws XfoException {	return this.getExternalXSLT();       }
    public void    ExternalXSLT(String externalxslt) throws XfoException { this.setExternalXSLT(externalxslt);}
    public long    StartPage()       throws XfoException {return this.getStartPage();  }
    public void    StartPage(long startpage)  throws XfoException {	this.setStartPage((int)startpage);  }
    public long    EndPage()         throws XfoException {return this.getEndPage();      }
    public void    EndPage(long endpage)   throws XfoException {	this.setEndPage((int)endpage);      }
    /**
     * ExtLevel reads and writes the exit level, not the error level.
     */
    public long    ExtLevel()        throws XfoException {return this.getExitLevel(); }
    public void    ExtLevel(long extlevel)  throws XfoException {	this.setExitLevel((int)extlevel);   }

    /**
     * Read-only long views over the int error level and code. Reason returns getErrorMessage.
     */
    public long    ErrorLevel()      throws XfoException {return this.getErrorLevel(); }
    public long    ErrorCode()       throws XfoException {return this.getErrorCode(); }
    public String  Reason() throws XfoException {return this.getErrorMessage();}

    /**
     * Never throws XfoException. A successful run returns 0, and a failed one returns the code
     * carried by the thrown XfoException. Other runtime exceptions are not caught here and still
     * propagate.
     */
    public int     Execute()         {
        int ret = 0;
        try {
            this.execute();
        } catch (XfoException e) {
            ret =  e.getErrorCode();
        }
        return ret;
    }

    /**
     * Clear, SetParam and ClearParam forward one-to-one to the native clear and XSLT parameter
     * methods.
     */
    public void    Clear()           throws XfoException {  this.clear();                    }

    public void    SetParam(java.lang.String name, java.lang.String value) throws XfoException {	this.setXSLTParam(name, value); }
    public void    ClearParam()      throws XfoException {	this.clearXSLTParam();                  }



    /**
     * Public, non-final instance copies of the static codes, set when each object is created.
     * Assigning one changes only that instance's field; the static constant and the values the
     * setters accept stay the same. Trailing comments give the value at the time of writing.
     */
    public int EST_NONE   = S_EST_NONE; //0;
    public int EST_STDOUT = S_EST_STDOUT;	 //1;
    public int EST_STDERR = S_EST_STDERR; 	 //2;
    public int PDF_VERSION_13 = S_PDF_VERSION_13;  //0;
    public int PDF_VERSION_14 = S_PDF_VERSION_14;   //1;
    public int PDF_VERSION_15 = S_PDF_VERSION_15;   //2;
    public int PDF_VERSION_16 = S_PDF_VERSION_16;   //3;
    public int PDFX_VERSION_1a_2001 = S_PDF_VERSION_X_1a_2001; //101;
    public int PDFX_VERSION_3_2002  = S_PDF_VERSION_X_3_2002;  //103;
    public int PDFX_VERSION_1a_2003 = S_PDF_VERSION_X_1a_2003; //104;
    public int PDFX_VERSION_2_2003  = S_PDF_VERSION_X_2_2003;  //105;
    public int PDFX_VERSION_3_2003  = S_PDF_VERSION_X_3_2003;  //106;
    public int PDF_ENCLEVEL_40  = S_PDF_ENCLEVEL_40;  // 0;
    public int PDF_ENCLEVEL_128 = S_PDF_ENCLEVEL_128; // 1;
    public int PDF_PRALLOW_NONE = S_PDF_PRALLOW_NONE; // 0;
    public int PDF_PRALLOW_LOW  = S_PDF_PRALLOW_LOW;  // 1;
    public int PDF_PRALLOW_HIGH = S_PDF_PRALLOW_HIGH; // 2;
    public int IMGCMPR_AUTO     = S_PDF_IMGCMPR_AUTO;     // 0;
    public int IMGCMPR_JPEG     = S_PDF_IMGCMPR_JPEG;     // 1;
    public int IMGCMPR_ZLIB     = S_PDF_IMGCMPR_ZLIB;     // 2;
    public int IMGCMPR_JPEG2K     = S_PDF_IMGCMPR_JPEG2K; // 3;
    public int RGBCONV_NONE  = S_PDF_RGBCONV_NONE;   // 0;
    public int RGBCONV_BLACK = S_PDF_RGBCONV_BLACK;  // 1;
    public int RGBCONV_GRAY  = S_PDF_RGBCONV_GRAY;   // 2;
    public int RGBCONV_ALL   = S_PDF_RGBCONV_ALL;    // 3;
    /**
     * Copies of the SVG version codes, exposed as SVG_VERSION_11, SVG_BASIC and SVG_TINY.
     */
    public int SVG_VERSION_11    = S_SVG_VERSION_11;
    public int SVG_BASIC         = S_SVG_VERSION_BASIC ;
    public int SVG_TINY          = S_SVG_VERSION_TINY ;

    public int EMBALLFONT_PART  = S_PDF_EMBALLFONT_PART;
    public int EMBALLFONT_ALL   = S_PDF_EMBALLFONT_ALL;
    public int EMBALLFONT_BASE14 = S_PDF_EMBALLFONT_BASE14;

    public int IMGDOWNSAMPLING_NONE  = S_PDF_IMGDOWNSAMPLING_NONE;
    public int IMGDOWNSAMPLING_AVERAGE           = S_PDF_IMGDOWNSAMPLING_AVERAGE;
    public int IMGDOWNSAMPLING_BICUBIC           = S_PDF_IMGDOWNSAMPLING_BICUBIC;
    public int IMGDOWNSAMPLING_SUBSAMPLING           = S_PDF_IMGDOWNSAMPLING_SUBSAMPLING;


    public int MONOCMPR_CCITT4  = S_PDF_MONOCMPR_CCITT4;
    public int MONOCMPR_CCITT3  = S_PDF_MONOCMPR_CCITT3;
    public int MONOCMPR_RUNLENGTH = S_PDF_MONOCMPR_RUNLENGTH;
    public int MONOCMPR_ZLIB    = S_PDF_MONOCMPR_ZLIB;
    public int MONOCMPR_OFF    = S_PDF_MONOCMPR_OFF;

    public int IMGPT_EMBED_ALL = S_SVG_IMGPT_EMBED_ALL;
    public int IMGPT_COPY_ALL = S_SVG_IMGPT_COPY_ALL;
    public int IMGPT_LINK = S_SVG_IMGPT_LINK;
    public int IMGPT_COPY = S_SVG_IMGPT_COPY;

    public int IMGCNV_AUTO = S_SVG_IMGCNV_AUTO;
    public int IMGCNV_JPEG = S_SVG_IMGCNV_JPEG;
    public int IMGCNV_PNG = S_SVG_IMGCNV_PNG;
    /**
     * Set from a literal, not from a static constant, so no S_SVG_IMGCNV_* value feeds it.
     */
    public int IMGCNV_JPEGALL = 3;


}
