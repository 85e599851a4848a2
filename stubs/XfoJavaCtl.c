/*
 * Stand-in for the native formatting engine behind jp.co.zallelix.XfoJavaCtl.XfoObj; the real
 * engine can't be had here. Every native method of XfoObj is a one-line forwarder to
 * xfostub.XfoEngine.call(self, method, a, b) (stubs/xfostub/XfoEngine.java), which holds each
 * object's state and hands the formatting to Apache FOP. Getters pass their plain default in a.
 */
#include <jni.h>

static jobject call(JNIEnv *e, jobject self, const char *method, jobject a, jobject b) {
    jclass c = (*e)->FindClass(e, "xfostub/XfoEngine");
    if (c == NULL) return NULL;
    jmethodID id = (*e)->GetStaticMethodID(e, c, "call",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    return (*e)->CallStaticObjectMethod(e, c, id, self, (*e)->NewStringUTF(e, method), a, b);
}

static jobject box(JNIEnv *e, const char *cls, const char *sig, jint v) {
    jclass c = (*e)->FindClass(e, cls);
    return (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), v);
}

static jint unboxInt(JNIEnv *e, jobject r) {
    if (r == NULL) return 0;
    return (*e)->CallIntMethod(e, r, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, r), "intValue", "()I"));
}

static jboolean unboxBoolean(JNIEnv *e, jobject r) {
    if (r == NULL) return JNI_FALSE;
    return (*e)->CallBooleanMethod(e, r,
        (*e)->GetMethodID(e, (*e)->GetObjectClass(e, r), "booleanValue", "()Z"));
}

#define BOX_INT(v) box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", v)
#define BOX_BOOLEAN(v) box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v)
#define F(type, name) JNIEXPORT type JNICALL Java_jp_co_zallelix_XfoJavaCtl_XfoObj_##name
#define ARGS JNIEnv *e, jobject o

#define GET_S(n) F(jstring, n)(ARGS) { return call(e, o, #n, (*e)->NewStringUTF(e, ""), NULL); }
#define GET_I(n) F(jint, n)(ARGS) { return unboxInt(e, call(e, o, #n, BOX_INT(0), NULL)); }
#define GET_Z(n) F(jboolean, n)(ARGS) { return unboxBoolean(e, call(e, o, #n, BOX_BOOLEAN(0), NULL)); }
#define SET_S(n) F(void, n)(ARGS, jstring v) { call(e, o, #n, v, NULL); }
#define SET_I(n) F(void, n)(ARGS, jint v) { call(e, o, #n, BOX_INT(v), NULL); }
#define SET_Z(n) F(void, n)(ARGS, jboolean v) { call(e, o, #n, BOX_BOOLEAN(v), NULL); }
#define VOID0(n) F(void, n)(ARGS) { call(e, o, #n, NULL, NULL); }
#define VOID2(n) F(void, n)(ARGS, jobject a, jobject b) { call(e, o, #n, a, b); }
#define PAIR_S(n) GET_S(get##n) SET_S(set##n)
#define PAIR_I(n) GET_I(get##n) SET_I(set##n)
#define PAIR_Z(n) GET_Z(get##n) SET_Z(set##n)

VOID0(createObject) VOID0(releaseObject) VOID0(releaseObjectEx) VOID0(clear)
VOID0(clearFontAlias) VOID0(clearXSLTParam) VOID0(setMessageProc) VOID0(setFormatPageProc)
VOID2(setFontAlias) VOID2(setXSLTParam) VOID2(renderJavaStream)
SET_S(execute) SET_S(eraseFontAlias) SET_S(setOptionFileURI) SET_S(addOptionFileURI)
SET_S(setPdfMasterPassword) SET_S(setPdfUserPassword) SET_S(setPdfOutputScale)
GET_S(getVersion) GET_S(getErrorMessage) GET_S(getNextXSLTParamName) GET_S(getNextXSLTParamValue)
GET_I(getOptionFileCount) GET_I(getErrorLevel) GET_I(getErrorCode) GET_I(getFormattedPages)
GET_I(getTotalVolumeCount) GET_I(getOutputVolumeCount)

F(jstring, getOptionFileURI__)(ARGS) { return call(e, o, "getOptionFileURI", BOX_INT(0), NULL); }
F(jstring, getOptionFileURI__I)(ARGS, jint i) { return call(e, o, "getOptionFileURI", BOX_INT(i), NULL); }
F(jstring, getTempFileName)(ARGS, jstring prefix) { return call(e, o, "getTempFileName", prefix, NULL); }

PAIR_S(DocumentURI) PAIR_S(StylesheetURI) PAIR_S(OutputFilePath) PAIR_S(ExternalXSLT)
PAIR_S(OutputFOPath) PAIR_S(PrinterName) PAIR_S(PrinterSettingURI) PAIR_S(BaseURI)
PAIR_S(XSLTParamFormat) PAIR_S(PdfEmbedFonts) PAIR_S(PdfSignatureName) PAIR_S(PdfCertificateName)
PAIR_S(PdfOutputWidth) PAIR_S(PdfOutputHeight) PAIR_S(SvgFormat) PAIR_S(SvgEmbedFonts)
PAIR_S(SvgImageCopyPath) PAIR_S(SvgImagePrefix) PAIR_S(SvgSingleFileMaxHeight)

PAIR_I(StartPage) PAIR_I(EndPage) PAIR_I(PdfVersion) PAIR_I(PdfEncryptLevel)
PAIR_I(PdfPrintingAllowed) PAIR_I(PdfImageCompression) PAIR_I(PdfJPEGQuality)
PAIR_I(PdfRGBConversion) PAIR_I(PdfRasterizeResolution) PAIR_I(PdfEmbedAllFontsEx)
PAIR_I(PdfImageDownSampling) PAIR_I(PdfImageDownSamplingTarget) PAIR_I(PdfImageDownSamplingDPI)
PAIR_I(PdfGrayscaleImageCompression) PAIR_I(PdfGrayscaleJPEGQuality)
PAIR_I(PdfGrayscaleImageDownSampling) PAIR_I(PdfGrayscaleImageDownSamplingTarget)
PAIR_I(PdfGrayscaleImageDownSamplingDPI) PAIR_I(PdfMonochromeImageCompression)
PAIR_I(PdfMonochromeImageDownSampling) PAIR_I(PdfMonochromeImageDownSamplingTarget)
PAIR_I(PdfMonochromeImageDownSamplingDPI) PAIR_I(SvgVersion) PAIR_I(SvgImageConversion)
PAIR_I(SvgJPEGQuality) PAIR_I(SvgImageProcessingType) PAIR_I(SvgRasterizeResolution)
PAIR_I(SvgSingleFileMaxPages) PAIR_I(SvgImageDownsamplingDPI) PAIR_I(SvgImageDownsamplingMethod)
PAIR_I(InxOutputMode) PAIR_I(StartVolume) PAIR_I(EndVolume) PAIR_I(ExitLevel) PAIR_I(PrnCopies)
PAIR_I(ErrorStreamType)

PAIR_Z(PdfNoPrinting) PAIR_Z(PdfNoChanging) PAIR_Z(PdfNoContentCopying)
PAIR_Z(PdfNoAddingOrChangingCommnets) PAIR_Z(PdfNoAddingOrChangingComments) PAIR_Z(PdfNoFillForm)
PAIR_Z(PdfNoAccessibility) PAIR_Z(PdfNoAssembleDoc) PAIR_Z(PdfEmbedAllFonts)
PAIR_Z(PdfErrorOnEmbedFault) PAIR_Z(PdfCompressContentStream) PAIR_Z(PdfUseLaunchForRelativeURI)
PAIR_Z(PdfLinearize) PAIR_Z(PdfSignature) PAIR_Z(PdfPutImageColorProfile)
PAIR_Z(PdfErrorOnMissingGlyph) PAIR_Z(PdfTag) PAIR_Z(PdfErrorOnPDFXFault) PAIR_Z(SvgGzipCompression)
PAIR_Z(SvgEmbedAllFonts) PAIR_Z(SvgErrorOnEmbedFault) PAIR_Z(SvgSingleFile) PAIR_Z(SvgImageRename)
PAIR_Z(SvgSinglePageNumber) PAIR_Z(MultiVolume) PAIR_Z(TwoPassFormatting) PAIR_Z(PrnCollate)
PAIR_Z(BatchPrint)
