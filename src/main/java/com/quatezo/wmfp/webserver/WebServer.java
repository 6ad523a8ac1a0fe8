/*
 * Runs an embedded Jetty server on its own background thread as a lazily created singleton,
 * serving files from a base directory at "/" and reflection-built servlet components under "/api".
 * The constructor starts a thread that builds the handler tree, registers every entry of the
 * static path map, starts the server and then blocks in join until the server stops.
 * destroyInstance stops the server and interrupts that thread. A nested error handler replaces
 * Jetty's error output with per-status HTML pages read from a directory, caching their text by
 * modification time. Static helpers build the host and entry URL from the device IP and the
 * configured port.
 */
package com.quatezo.wmfp.webserver;

import android.content.Context;
import android.util.Log;

import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.utils.NetIfUtils;
import com.quatezo.wmfp.webserver.filter.EncoderFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.DispatcherType;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.Container;

public final class WebServer {
    private static final String TAG = "WebServer";

    /**
     * Volatile so the unsynchronized first null check in getInstance and destroyInstance sees a
     * fully published instance.
     */
    private static volatile WebServer sInstance = null;

    /**
     * Maps a servlet path spec to the component class to instantiate plus optional extra
     * arguments; it is read only when the server thread starts, so entries added later are not
     * registered.
     */
    private static Map<String, Component> sAllComps = new HashMap<String, Component>();

    static {
        //init all web components
        sAllComps.put("/*", new Component(EncoderFilter.class, DispatcherType.REQUEST));
    }

    /**
     * These fields are assigned on the server thread, not in the constructor, so they stay null
     * until that thread reaches each assignment.
     */
    private Thread mThread = null;
    private Server mServer = null;
    private ServletContextHandler mServletContext = null;
    private ErrorHandler mErrorHandler = null;

    private WebServer(final Context context) {
        Log.d(TAG, "WebServer(), enter");

        // Setup runs here because join blocks until the server stops; the constructor returns as
        // soon as the thread is started.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "WebServer(), instantiate webserver begin");

                    //init server
                    ContextHandlerCollection contexts =
                            new ContextHandlerCollection();

                    mServer = new Server(
                            WebServerCfg.Port);

                    mServer.setHandler(contexts);

                    //servlet context
                    mServletContext =
                            new ServletContextHandler(ServletContextHandler.SESSIONS);
                    // Requests under "/api" go to this servlet context; all other paths go to the
                    // resource context registered below at "/".
                    mServletContext.setContextPath("/api");
                    contexts.addHandler(mServletContext);

                    //resource context
                    ContextHandler resourceContext =
                            new ContextHandler();

                    final ResourceHandler resourceHandler = new ResourceHandler();
                    // Directories are listed, and index.htm or index.html is served in their place
                    // when present.
                    resourceHandler.setDirectoriesListed(true);
                    resourceHandler.setWelcomeFiles(new String[] { "index.htm", "index.html" });

                    resourceHandler.setResourceBase(
                            PathCfg.getDir4Base());

                    resourceContext.setHandler(resourceHandler);
                    resourceContext.setContextPath("/");
                    contexts.addHandler(resourceContext);

                    //redirect error
                    mErrorHandler = new ErrorRedirectHandler();
                    // Stack traces are kept out of error responses; the page body comes from
                    // handleErrorPage below.
                    mErrorHandler.setShowStacks(false);
                    mServer.addBean(mErrorHandler);

                    //init all web components
                    addAllCompToContext(mServletContext);

                    //start server
                    mServer.start();

                    // block until the server stops
                    mServer.join();

                    // Reached only after the server has stopped and join returns.
                    Log.d(TAG, "WebServer(), instantiate webserver end");
                } catch (InterruptedException e) {

                } catch (Exception e) {
                    // A failed start is only logged; sInstance stays set, so later getInstance
                    // calls return this instance without retrying.
                    Log.e(TAG, "WebServer(), instantiate webserver failed!");
                    e.printStackTrace();
                }
            }
        }, TAG);

        mThread.start();
    }

    /**
     * Double-checked locking: only the first call constructs, and the context of later calls is
     * ignored.
     */
    public static WebServer getInstance(Context context) {
        if(null == sInstance) {
            synchronized (WebServer.class) {
                if(null == sInstance) {
                    sInstance = new WebServer(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Stops the running server and clears the singleton so the next getInstance builds and starts
     * a fresh one.
     */
    public static WebServer destroyInstance() {
        if(sInstance != null) {
            synchronized (WebServer.class) {
                if(sInstance != null) {
                    sInstance.stop();
                    sInstance = null;
                }
            }
        }

        return sInstance;
    }

    /**
     * Returns "ip:port" with the configured port, or null when the IP is unavailable or the lookup
     * throws.
     */
    public static String getServerHost(final Context context) {
        try {
            String ip = NetIfUtils.getIP(context);
            if (ip != null) {
                return ip + ":" + WebServerCfg.Port;
            } else {
                Log.e(TAG, "getServerHost(), get local ip failed!");
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getServerHost(), get local ip meet exception! e=" + e.getMessage());
            return null;
        }
    }

    public static String getEntryUrl(final Context context) {
        String hostPort = getServerHost(context);
        if (hostPort != null) {
            return "http://" + hostPort + "/";
        } else {
            Log.e(TAG, "getEntryUrl(), get entry url failed!");
            return null;
        }
    }

    /**
     * Stopping the server first makes join return on the server thread; the interrupt then covers
     * a thread still blocked there.
     */
    private void stop() {
        try {
            mServer.stop();
            mThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The args are inspected only when the class is a Filter, where DispatcherType values among
     * them select its dispatch types; other values are ignored.
     */
    private static final class Component {
        public final Class<?> clazz;
        public final Object[] args;

        public Component(Class<?> clazz, Object...args) {
            this.clazz = clazz;
            this.args = args;
        }
    }

    /**
     * Copies an asset path recursively: a non-empty listing is treated as a directory, created
     * along with missing parents, and each child is copied; otherwise the path is opened and
     * copied as a file.
     */
    public void copyFilesFassets(final Context context, final String oldPath, final String newPath) {
        try {
            String fileNames[] = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    copyFilesFassets(context, oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {//如果是文件
                InputStream inputStream = context.getAssets().open(oldPath);
                FileOutputStream fos = new FileOutputStream(new File(newPath));

                // Streams in 1 KB chunks; read returns -1 at end of the asset.
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();
                inputStream.close();
                fos.close();
            }
        } catch (Exception e) {
            // Any failure, including in a nested call, is only logged, so a partial copy can
            // remain.
            e.printStackTrace();
        }
    }

    /**
     * Instantiates each registered class through its no-argument constructor and attaches it by
     * type as servlet, filter or container listener; an entry that fails or has an unsupported
     * type is logged and skipped without stopping the rest.
     */
    private void addAllCompToContext(final ServletContextHandler context) {
        if (sAllComps != null && !sAllComps.isEmpty()) {
            for (Map.Entry<String, Component> entry : sAllComps.entrySet()) {
                final String path = entry.getKey();
                if (path != null && !path.isEmpty()) {
                    final Component comp = entry.getValue();
                    if (comp != null && comp.clazz != null) {
                        try {
                            final Object object = comp.clazz.newInstance();

                            if (object instanceof HttpServlet) {
                                final ServletHolder servletHolder =
                                        new ServletHolder((HttpServlet) object);
                                context.addServlet(servletHolder, path);
                            } else if (object instanceof Filter) {
                                final EnumSet<DispatcherType> types;

                                // The empty check below is needed because EnumSet.copyOf throws on
                                // an empty collection that is not an EnumSet; with no
                                // DispatcherType args the filter defaults to REQUEST only.
                                if (comp.args != null && comp.args.length > 0) {
                                    final List<DispatcherType> typeList = new LinkedList<DispatcherType>();
                                    for (Object arg : comp.args) {
                                        if (arg instanceof DispatcherType) {
                                            typeList.add((DispatcherType) arg);
                                        }
                                    }

                                    if (!typeList.isEmpty()) {
                                        types = EnumSet.copyOf(typeList);
                                    } else {
                                        types = null;
                                    }
                                } else {
                                    types = null;
                                }

                                context.addFilter(new FilterHolder((Filter) object), path, types!=null ? types : EnumSet.of(DispatcherType.REQUEST));
                            } else if (object instanceof Container.Listener) {
                                context.addEventListener((Container.Listener) object);
                            } else {
                                Log.e(TAG, "addAllCompToContext(), not support object class! class=" + comp.clazz + ", path=" + path);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "addAllCompToContext(), meet exception! class=" + comp.clazz + ", path=" + path + ", e=" + e.getMessage());
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "addAllCompToContext(), empty component!");
        }
    }

    /**
     * Serves error responses from the error page directory, keeping one cache slot for
     * status-specific pages and one for the default page.
     */
    private class ErrorRedirectHandler extends ErrorHandler {
        final private String defErrNotifyText =
                "The path not exist or access error!";

        /**
         * Guards the three lastErrPage fields so name, time and content are read and replaced
         * together.
         */
        final private Object lastErrPageMutex = new Object();
        /**
         * Single-entry cache: a hit needs both the same file name and the same modification time,
         * so alternating status pages keep replacing each other.
         */
        private long lastErrPageModifyTime = 0;
        private String lastErrPageFileName = null;
        private String lastErrPageContent = null;

        /**
         * Cache for the default page, keyed only by its modification time since its name never
         * changes.
         */
        private long defErrPageModifyTime = 0;
        private String defErrPageContent = null;

        @Override
        protected void handleErrorPage(HttpServletRequest request,
                                       Writer writer,
                                       int code,
                                       String message) throws IOException {

            Log.d(TAG, "handleErrorPage(), enter. code=" + code + ", message=" + message + ", request=" + request + ", writer=" + writer);

            request.setCharacterEncoding("UTF-8");

            final String codeStr = String.valueOf(code);
            //try error page
            File file = new File(WebServerCfg.ErrPageBasePath, codeStr + ".html");
            // Lookup order, e.g. for 404: 404.html, then 404.htm, then the default page file; file
            // is null when none exist and plain fallback text is sent.
            boolean defErrPage = false;
            if (!file.exists()) {
                file = new File(WebServerCfg.ErrPageBasePath, codeStr + ".htm");
                if (!file.exists()) {
                    file = new File(WebServerCfg.ErrPageBasePath, WebServerCfg.DefErrPageFileName);
                    if (file.exists()) {
                        defErrPage = true;
                    } else {
                        file = null;
                    }
                }
            }

            // The do/while(false) lets every path break out right after writing exactly one body.
            do {
                if (file == null) {
                    writer.write(defErrNotifyText);
                    break;
                }

                if (defErrPage) { // use default error page of cache
                    // A changed modification time drops the cached text so the file is read again
                    // below.
                    if (file.lastModified() == defErrPageModifyTime) {
                        if (defErrPageContent != null) {
                            writer.write(defErrPageContent);
                            break;
                        }
                    } else {
                        defErrPageContent = null;
                    }
                } else { // use generics error page of cache
                    if (file.lastModified() == lastErrPageModifyTime) {
                        synchronized (lastErrPageMutex) {
                            // The name must also match because every status-specific page shares
                            // this one slot.
                            if (lastErrPageFileName != null && file.getName().equals(lastErrPageFileName)) {
                                if (lastErrPageContent != null) {
                                    writer.write(lastErrPageContent);
                                    break;
                                }
                            }
                        }
                    } else {
                        synchronized (lastErrPageMutex) {
                            lastErrPageFileName = null;
                            lastErrPageContent = null;
                        }
                    }
                }

                //read content from error page file
                FileReader reader = null;
                try {
                    reader = new FileReader(file);
                    // File length in bytes bounds the decoded char count, and 256 adds spare room;
                    // all of it is filled in one read call.
                    final int nMaxLength = (int) file.length() + 256;
                    char[] charBuffer = new char[nMaxLength];
                    reader.read(charBuffer, 0, nMaxLength);
                    String content = new String(charBuffer);

                    // trim also strips the unused zero chars left at the end of the oversized
                    // buffer, since they are below the space character.
                    content = content.trim();

                    // Encodes the text as UTF-8 bytes and decodes them with the platform default
                    // charset.
                    final String contentUnicode = new String(content.getBytes("UTF-8"));
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }

                    // update the cache
                    if (defErrPage) {
                        defErrPageModifyTime = file.lastModified();
                        defErrPageContent = contentUnicode;
                    } else {
                        synchronized (lastErrPageMutex) {
                            lastErrPageModifyTime = file.lastModified();
                            lastErrPageFileName = file.getName();
                            lastErrPageContent = contentUnicode;
                        }
                    }

                    writer.write(contentUnicode);
                    break;
                } catch (Exception e) {

                    // On a read failure the fallback text is written and neither cache is updated,
                    // so the next error retries the file.
                    writer.write(defErrNotifyText);

                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } while (false);
        }
    }
}
