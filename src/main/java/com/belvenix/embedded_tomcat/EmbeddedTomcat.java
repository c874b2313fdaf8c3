/*
 * Builds and runs an embedded Tomcat server, driven either by method calls or by command-line
 * options. The constructor creates one Embedded container with a memory realm, one engine and one
 * host whose appBase is webapps under catalinaHome. addHttpListener then adds connectors to that
 * container, and registerContext adds web application contexts to that host. main parses the
 * options, builds an instance, adds a plain HTTP connector and optionally an HTTPS one, registers
 * each --war mapping, then starts the container and keeps the main thread alive. The static
 * enableSymlinks flag is shared by every instance and read only at registration, so it must be set
 * before registerContext is called.
 */
package com.belvenix.embedded_tomcat;

import java.net.InetAddress;
import java.util.Enumeration;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Embedded;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Simple wrapper that lets you configure Tomcat embedded mode via an API or from the command line.<p>
 * <p>
 * Note regarding the "--war" option: for EmbeddedTomcat, it's a way of specifying that the specified contextPath (aka "URL prefix") should be 
 * associated with a directory (baseDir), not necessarily a literal .war file.
 */
public class EmbeddedTomcat {

    protected String catalinaHome = null;
    protected Host host = null;
    protected Embedded container = null;
    /**
     * Static, so it applies to every instance; contexts registered before it becomes true keep
     * linking off.
     */
    static protected boolean enableSymlinks = false;

    // Point log4j at the bundled configuration; if no appenders end up configured, install a NullAppender
    static {
        try {
            // Set before getRootLogger is called so that log4j, if it has not initialized yet,
            // loads this configuration resource.
            System.setProperty("log4j.configuration", "log4j-embeddedTomcat.isc.config.xml");
            Logger rootLogger = Logger.getRootLogger();
            Enumeration e = rootLogger.getAllAppenders();
            // With no appender configured, the NullAppender discards events rather than leaving
            // the root logger with none.
            if (e.hasMoreElements() == false)
                rootLogger.addAppender(new NullAppender());
        } catch (Throwable t) {
            // Any Throwable, such as a SecurityException from setProperty, is only printed, so
            // class loading still succeeds.
            System.out.println("Unable to call System.setProperty() - Isomorphic's log4j default configuration will not be available." + t.getMessage());
        }
    }

    /**
     * The hostname is used both as the host's name and as the engine's default host, so requests
     * whose Host header matches nothing still reach this host.
     */
    public EmbeddedTomcat(String catalinaHome, String hostname) {
        // without a catalinaHome, use catalina.home if it is set, else the working directory
        if (catalinaHome == null)
            catalinaHome = System.getProperty("catalina.home", System.getProperty("user.dir"));
        this.catalinaHome = catalinaHome;
        // Process-wide, and it overwrites any existing catalina.home so that Tomcat components
        // reading the property see the same directory.
        System.setProperty("catalina.home", catalinaHome);

        container = new Embedded();

        MemoryRealm realm = new MemoryRealm();
        container.setRealm(realm);

        // the host's appBase is the "webapps" directory under catalinaHome
        host = container.createHost(hostname, catalinaHome + "/webapps");

        // The engine's default host must name the host added just below, or requests would find no
        // default host.
        Engine engine = container.createEngine();
        engine.setDefaultHost(hostname);
        engine.addChild(host);
        container.addEngine(engine);
    }

    public void addHttpListener(int port, int maxPostSize, int maxThreads, boolean secure, String algorithm) {
        // A null address leaves the connector unbound to a specific local address, so it listens
        // on all of them.
        Connector connector = container.createConnector((InetAddress) null, port, secure);

        // The algorithm is applied only to secure connectors; for plain ones it is ignored even
        // when non-null.
        if (secure && algorithm != null) {
            connector.setAttribute("algorithm", algorithm);
        }

        connector.setMaxPostSize(maxPostSize);
        // maxThreads is passed as a string property on the connector rather than through a typed
        // setter.
        connector.setProperty("maxThreads", String.valueOf(maxThreads));

        container.addConnector(connector);
    }

    public void registerContext(ContextConfig cc) throws Exception {
        // Only contextPath and baseDir are passed on; the config's context field is left as it
        // was.
        registerContext(cc.contextPath, cc.baseDir);
    }

    /**
     * Normalizes the path before creating the context: "root" or "/ROOT" becomes "/" and then "",
     * "shop" becomes "/shop", and "/" becomes "". A null contextPath throws NullPointerException
     * at the first check.
     */
    public void registerContext(String contextPath, String baseDir) {
        // cope with the different ways of saying that we mean "/"
        if (contextPath.equalsIgnoreCase("root") || contextPath.equalsIgnoreCase("/root"))
            contextPath = "/";

        // always start with a forward slash
        if (contextPath.startsWith("/") == false)
            contextPath = "/" + contextPath;

        // the root context is registered under the empty path
        if (contextPath.equals("/"))
            contextPath = "";

        Context context = container.createContext(contextPath, baseDir);
        // The loader is created with a null parent argument, and reloading is turned on so the
        // context watches its classes for changes.
        context.setLoader(container.createLoader(null));
        context.setReloadable(true);
        if (enableSymlinks) {
            ((StandardContext) context).setAllowLinking(true);
        }
        host.addChild(context);
    }

    public void unregisterContext(String contextPath) throws Exception {
        // Asks the host which context it maps for this path; when none is found, nothing is
        // removed and no error is raised.
        Context context = host.map(contextPath);
        if (context != null) {
            container.removeContext(context);
        }
    }

    static public void main(String[] args) throws Exception {
        CommandLineParser parser = new PosixParser();

        String cmdLineSyntax = "EmbeddedTomcat [options]";

        Options options = new Options();
        options.addOption("h", "help", false, "Show usage message and exit");

        OptionBuilder.withLongOpt("catalinaHome");
        OptionBuilder.withDescription("Base Catalina directory (CATALINA_HOME)");
        OptionBuilder.hasArg();
        // Every option with an argument takes a single value; --war may still be given several
        // times.
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('c'));

        OptionBuilder.withLongOpt("war");
        OptionBuilder.withDescription("Add a WAR deployment with the specified contextPath and baseDir");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("contextPath=baseDir");
        options.addOption(OptionBuilder.create('w'));

        OptionBuilder.withLongOpt("port");
        OptionBuilder.withDescription("HTTP port number to listen on");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('p'));

        OptionBuilder.withLongOpt("securePort");
        OptionBuilder.withDescription("HTTPS port number to listen on");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('s'));

        OptionBuilder.withLongOpt("secureAlgorithm");
        OptionBuilder.withDescription("Set to: IbmX509 if using IBM JDK");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('a'));

        OptionBuilder.withLongOpt("hostname");
        OptionBuilder.withDescription("Hostname");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('n'));

        OptionBuilder.withLongOpt("maxThreads");
        OptionBuilder.withDescription("Max request processing threads");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        // maxThreads and maxPostSize have no short name, so they are queried by their long names
        // below.
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("maxPostSize");
        OptionBuilder.withDescription("Max size of POST request");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("enableSymlinks");
        OptionBuilder
                .withDescription("Set this parameter to enable symlink resolution in all deployed webapps (sets allowLinking attribute in Tomcat to true).  Do NOT set this on windows. For more info: http://jakarta.apache.org/tomcat/tomcat-5.0-doc/config/context.html");
        options.addOption(OptionBuilder.create('l'));

        // 
        // Parse
        //
        CommandLine line = parser.parse(options, args);

        // Help exits before any server is built.
        if (line.hasOption('h')) {
            outputHelp(cmdLineSyntax, options);
            System.exit(0);
        }

        // ----------- 
        // GATHER CMD-LINE ARGS
        // -----------

        String hostname = "localhost";
        if (line.hasOption('n')) {
            hostname = line.getOptionValue('n');
        }

        if (line.hasOption('l')) {
            enableSymlinks = true;
        }

        String catalinaHome = null;
        if (line.hasOption('c')) {
            catalinaHome = line.getOptionValue('c');
        }

        int port = 8080;
        if (line.hasOption('p')) {
            // A non-numeric port throws NumberFormatException out of main; the same holds for the
            // other numeric options.
            port = Integer.parseInt(line.getOptionValue('p'));
        }

        // 2 * 1048576 = 2097152 bytes, that is 2 MiB.
        int maxPostSize = 2 * 1048576;
        if (line.hasOption("maxPostSize")) {
            maxPostSize = Integer.parseInt(line.getOptionValue("maxPostSize"));
        }

        int maxThreads = 200;
        if (line.hasOption("maxThreads")) {
            maxThreads = Integer.parseInt(line.getOptionValue("maxThreads"));
        }

        // ----------- 
        // CREATE SERVER AND START SERVING
        // -----------

        EmbeddedTomcat tomcat = new EmbeddedTomcat(catalinaHome, hostname);

        // HTTP connector
        tomcat.addHttpListener(port, maxPostSize, maxThreads, false, null);

        if (line.hasOption('s')) {
            // The HTTPS connector reuses the same maxPostSize and maxThreads as the plain one.
            int securePort = Integer.parseInt(line.getOptionValue('s'));
            String algorithm = null;
            if (line.hasOption('a')) {
                algorithm = line.getOptionValue('a');
            }
            // HTTPS connector
            tomcat.addHttpListener(securePort, maxPostSize, maxThreads, true, algorithm);
        }

        // ----------- 
        // CREATE STATIC MAPPINGS
        // ------------

        // deploy wars specified on the command line
        if (line.hasOption("w")) {
            String[] wars = line.getOptionValues("w");
            for (int i = 0; i < wars.length; i++) {
                String warString = wars[i];
                // Splits on the first '=', so "shop=/srv/shop" gives contextPath "shop" and
                // baseDir "/srv/shop", and "a=b=c" gives baseDir "b=c".
                int sepIndex = warString.indexOf("=");
                // This throws before the container starts, but after the connectors and any
                // earlier wars have been added.
                if (sepIndex == -1)
                    throw new Exception("format for --war is: contextPath=baseDir");
                ContextConfig cc = new ContextConfig(warString.substring(0, sepIndex), warString.substring(sepIndex + 1, warString.length()));
                tomcat.registerContext(cc);
            }
        }

        //
        // Start Tomcat
        //
        tomcat.container.start();

        // Keeps the main thread alive by waking every 60 seconds; the loop never ends, so shutdown
        // has to come from outside the process.
        while (true) {
            Thread.sleep(60000);
        }
    }

    public static void outputHelp(String cmdLineSyntax, Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // The header and footer are both empty strings, so only the syntax line and the option
        // list are printed.
        formatter.printHelp(cmdLineSyntax, "", options, "");
    }

    /**
     * Holds a contextPath and baseDir exactly as given; registerContext normalizes the path, not
     * this class.
     */
    public static class ContextConfig {
        public String contextPath;
        public String baseDir;
        public Context context;

        public ContextConfig(String contextPath, String baseDir) throws Exception {
            this.contextPath = contextPath;
            this.baseDir = baseDir;
        }
    }

}
