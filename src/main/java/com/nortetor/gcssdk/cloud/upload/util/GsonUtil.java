/*
 * Keeps one static Gson instance that callers share instead of creating their own.
 */
package com.nortetor.gcssdk.cloud.upload.util;

import com.google.gson.Gson;

public class GsonUtil {
    public static Gson gson = new Gson();
}
