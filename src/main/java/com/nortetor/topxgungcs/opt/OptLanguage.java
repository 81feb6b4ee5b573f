package com.nortetor.topxgungcs.opt;

/**
 * The app's language, "zh" or "en", pushed to the page.
 */
public class OptLanguage {
    public String type;

    /**
     * The page handler that receives this data.
     */
    public String getOpt() {
        return "com.nortetor.language";
    }
}
