// Stand-in for the app-update service's client library: an available update (the app reads
// none of its fields).
package com.nortetor.tupdate.model;

public class Update {
}
