/*
 * Runs a MIDlet's lifecycle around a controller built by createController. On first start it
 * gathers optional launch arguments, either from a cameraFile property or from a JSR 211
 * content-handler request. It then builds and initialises the controller, optionally reads
 * push-registry messages and opens an SMS listener, and starts the controller in camera or normal
 * mode. Later resumes after pauseApp only show the controller's screen again. The listeners
 * registered in start reach back into this object, reading the package-visible controller, to
 * exit, minimise or react to show and hide notifications.
 */
package com.bridato.midlet;

import com.bridato.snc.util.ConnectionUtils;
import com.bridato.snc.util.StringUtils;
import com.bridato.snc.a.config.AppProperties;
import com.bridato.snc.core.display.DisplayManager;
import com.bridato.snc.core.event.EventBus;
import com.bridato.snc.log.Logger;
import com.bridato.snc.core.platform.PlatformRequester;
import com.bridato.snc.core.system.SystemUtil;
import com.bridato.snc.tmo.TmoClientController;
import com.bridato.util.SharedInstance;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public abstract class DefaultApp extends MidletBase implements
        RequestListener, MessageListener {
    /**
     * Package-private so the listeners can call destroy and minimise on it; null until start()
     * runs, and isMinimised/setMinimised assume it is set.
     */
    TmoClientController controller;

    /**
     * Overwritten for each push connection read, so after several connections only the last
     * message remains.
     */
    private String pushMessage;
    /**
     * Non-null launch arguments select the camera path in startApp.
     */
    private String[] startArgs = null;
    private ContentHandlerServer contentServer;
    /**
     * Set by pauseApp so the next startApp only redisplays the screen instead of repeating
     * initialisation.
     */
    private boolean paused = false;

    protected void startApp() {
        if(paused){
            paused = false;
            DisplayManager.show(controller.getScreen());
        }
        else{
            Logger.logTiming("JVM handoff");
            AppProperties.getInstance().setMidlet(this);
            if (AppProperties.isTrue("jsr211")) {
                // first check whether a camera file was passed in as a property
                SystemUtil.getInstance();
                // A value such as "a.jpg,b.jpg" becomes {"a.jpg", "b.jpg"} through splitArgs.
                String prop = SystemUtil.getProperty("cameraFile");
                startArgs = prop == null ? null : splitArgs(prop);
                if (startArgs == null) {
                    // Must run before readInvocationArgs, which returns null while contentServer
                    // is unset; if getServer fails, contentServer stays null and no invocation is
                    // read.
                    registerContentHandler();
                    startArgs = readInvocationArgs();
                }
            }
            // Keeps controller creation to a single time per instance.
            if (null == controller) {
                start();
            }
            Logger.logTiming("Create Application Instance");

            // Runs after start() so the controller exists before the SMS listener can call back
            // into this object.
            if (AppProperties.isTrue("pushRegistry")) {
                readPushMessages();
                openSmsListener();
            }

            // Priority is camera arguments first, then a push message, then a normal start.
            if (startArgs != null) {
                setMinimised(false);
                controller.setFromCamera(true);
                controller.startWithArgs(startArgs);

            } else if (pushMessage != null) {
                Logger.log("Start from push registry");
                String[] pushArgs = new String[] { pushMessage };
                setMinimised(false);
                controller.setFromCamera(false);
                controller.startApp();
            } else {
                Logger.log("Start normal");
                setMinimised(false);
                controller.setFromCamera(false);
                controller.startApp();
            }
        }
    }
    
    protected abstract TmoClientController createController();

    private void registerContentHandler() {
        Logger.log("registerContentHandlerServer");
        if (contentServer == null) {
            try {
                // The server is looked up under the concrete subclass's class name; any Throwable
                // is logged so startup continues without a handler.
                contentServer = Registry.getServer(this.getClass().getName());
                contentServer.setListener(this);
            } catch (Throwable t) {
                Logger.logError("Error starting Content Handler Server", t);
            }
        }
    }

    public void invocationRequestNotify(ContentHandlerServer server) {
        Logger.log("*** DefaultApp.invocationRequestNotify");
        if (controller == null) {
            // startApp reads the pending request itself after registering this listener
            return;
        }
        String[] args;
        // Null or empty arguments are ignored; only a non-empty array restarts the controller in
        // camera mode.
        if ((args = readInvocationArgs()) != null && args.length != 0) {
            setMinimised(false);
            controller.setFromCamera(true);
            controller.startFromCamera(args);
        }
    }

    /**
     * getRequest(false) does not block, so this returns null when no request is pending or no
     * server exists.
     */
    private String[] readInvocationArgs() {
        String[] args = null;
        Invocation invocation;
        if (contentServer == null) {
            return args;
        }
        if ((invocation = contentServer.getRequest(false)) != null) {
            if (AppProperties.getString("phonetype").equals("lge")) {
                args = invocation.getArgs();

                // An empty or null URL leaves args exactly as the invocation gave them, possibly
                // null.
                if (invocation.getURL() == null
                        || invocation.getURL().equals("")) {
                    // do nothing
                } else if (args == null || args.length == 0) {
                    // With no args but URL "u", the result is {"u"}.
                    args = new String[] { invocation.getURL() };
                } else {
                    // One slot longer than args so the URL goes last: args {"a"} with URL "u"
                    // gives {"a", "u"}.
                    String[] tmp = new String[args.length + 1];
                    if (args.length > 0) {
                        StringUtils.copyArray(args, tmp);
                    }
                    tmp[tmp.length - 1] = invocation.getURL();
                    args = tmp;
                    for (int i = 0; i < args.length; i++) {
                        Logger.log("LG Uploadfile = " + args[i]);
                    }
                }
            } else {
                // On other phone types the URL itself carries the comma-separated arguments.
                String prop = invocation.getURL();
                Logger.logTiming("Recieved JSR211 invocation - " + prop);
                args = splitArgs(prop);
            }

            // Marks the request finished with status OK once its arguments are taken.
            contentServer.finish(invocation, Invocation.OK);
        }
        return args;
    }

    /**
     * Converts the Vector from StringUtils.split on "," into a String array of the same size.
     */
    private static String[] splitArgs(String comma) {
        Vector args = StringUtils.split(comma, ",");
        String[] ret = new String[args.size()];
        args.copyInto(ret);
        return ret;
    }

    private void readPushMessages() {
        // Passing true lists only connections that have input waiting; a failure on one is logged
        // and the loop goes on, and each connection is closed in finally.
        String[] connections = PushRegistry.listConnections(true);
        for (int i = 0; i < connections.length; i++) {
            MessageConnection conn = null;
            try {
                // open connection
                conn = (MessageConnection) Connector.open(connections[i]);
                pushMessage = readMessage(conn);
            } catch (IOException e) {
                Logger.log("Cannot read incoming WMA Message from "
                        + connections[i] + ":" + e.getMessage());
                e.printStackTrace();
            }
            finally {
                ConnectionUtils.closeConnection(conn);
            }
        }
    }

    private void openSmsListener() {
        MessageConnection sms = null;
        try {
            // The port comes from the pushregistrysocket property; this connection stays open so
            // that notifyIncomingMessage is called for new messages.
            sms = (MessageConnection) Connector.open("sms://:"
                    + AppProperties.getProperty("pushregistrysocket"));
            sms.setMessageListener(this);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void pauseApp() {
        Logger.log("Application paused");
        // Only records the pause; startApp does the resume work.
        paused = true;
    }

    /**
     * Logging is set up first so later messages are captured, and the MIDlet is handed to the
     * property, platform and display singletons before createController and controller.init run.
     */
    private void start() {
        AppProperties.getInstance().setMidlet(this);
        if (AppProperties.isTrue("log")) {
            Logger.init();
            if (AppProperties.isTrue("loggerMidlet")) {
                Logger.enableRecording();
            }
        }
        Logger.log("start app");


        // register event listeners
        EventBus.addListener("EVENT_EXIT", new ExitListener(this));
        // Each listener keeps this app to reach its controller.
        EventBus.addListener("EVENT_SHOW_NOTIFY", new ShowNotifyListener(this));
        EventBus.addListener("EVENT_HIDE_NOTIFY", new HideNotifyListener(this));
        EventBus.addListener("EVENT_MINIMIZE", new MinimizeListener(this));

        SharedInstance.getInstance();
        PlatformRequester.getInstance().setMidlet(this);
        DisplayManager.getInstance().setMidlet(this);
        controller = createController();
        controller.init(this);
    }

    /**
     * Handles a destroy that happens before start() by skipping the controller when it is null.
     */
    protected void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.destroy();
        }
    }

    public void notifyIncomingMessage(MessageConnection conn) {
        // readMessage receives the pending message from conn.
        String[] messageArgs = new String[] { readMessage(conn) };
    }

    /**
     * Never passes an IOException to the caller; receive errors and unknown message classes come
     * back as descriptive text. Binary payloads are decoded with the platform default charset.
     */
    private static String readMessage(MessageConnection conn) {
        Message msg;
        try {
            msg = conn.receive();
            if (msg instanceof BinaryMessage) {
                return new String(((BinaryMessage) msg).getPayloadData());
            } else if (msg instanceof TextMessage) {
                return ((TextMessage) msg).getPayloadText();
            } else {
                return "Unknown Message Class :" + msg.getClass().getName();
            }
        } catch (IOException e) {
            return "Error receiving message " + e.getMessage();
        }
    }

    /**
     * Delegates to the controller, so it needs start() to have run.
     */
    public final boolean isMinimised() {
        return controller.isMinimised();
    }

    public final void setMinimised(boolean minimised) {
        controller.setMinimised(minimised);
    }
}
