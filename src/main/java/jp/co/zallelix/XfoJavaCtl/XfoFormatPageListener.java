package jp.co.zallelix.XfoJavaCtl;

/** Hears each page the engine formats; set with XfoObj.setFormatPageListener. */
public interface XfoFormatPageListener {
    void onFormatPage(int pageNo);
}
