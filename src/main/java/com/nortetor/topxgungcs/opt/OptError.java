package com.nortetor.topxgungcs.opt;

/**
 * An error the page reports (handler com.nortetor.error); shown as a toast.
 */
public class OptError {
    public String message;
}
