package jp.co.zallelix.XfoJavaCtl;

/** Loads the native library (libXfoJavaCtl) behind XfoObj's native methods. */
public class XfoLoadLibrary {
    public static void execute() {
        System.loadLibrary("XfoJavaCtl");
    }
}
