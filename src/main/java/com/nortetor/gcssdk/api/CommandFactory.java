/*
 * Declares a public class that has no fields or methods.
 */
package com.nortetor.gcssdk.api;

public class CommandFactory {
}
