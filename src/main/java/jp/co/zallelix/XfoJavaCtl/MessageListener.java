package jp.co.zallelix.XfoJavaCtl;

/** Hears the engine's messages; set with XfoObj.setMessageListener. */
public interface MessageListener {
    void onMessage(int errLevel, int errCode, String errMessage);
}
