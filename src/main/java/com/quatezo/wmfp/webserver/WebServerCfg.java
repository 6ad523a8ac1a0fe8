/*
 * Fixed settings for the embedded web server: listening port, error page directory and default
 * page name.
 */
package com.quatezo.wmfp.webserver;

import java.io.File;

public class WebServerCfg {
    public static final int Port = 6979;
    public static final String FileBasePath = "";
    public static final String ErrPageBasePath = File.separator + "errorPages";
    public static final String DefErrPageFileName = "defErrPage.html";
}
