package org.calrarex.internal.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.calrarex.oal.DOFImmutable;

/**
 This utility class contains run-time error messages for OAL clients. Resources
 are typically grouped according to semantic function. When this class is used
 to look up a message key that does not appear in the resource bundle, the
 given default is returned.
 */
public final class Resource implements DOFImmutable
	{

    /** General core resources. */
    public static String OAP = "OAP";
    /** General core resources. */
    public static String IDP = "IDP";
    /** General core resources. */
    public static String NoProtocolHandler = "No protocol handler";
    /** General core resources. */
    public static String ClosingConnection = "Closing connection";
    /** General core resources. */
    public static String ConnectionID = "Connection ID";
    /** General core resources. */
    public static String DOFObjectID = "Object ID";
    /** General core resources. */
    public static String SecurityID = "Security ID";
    /** General core resources. */
    public static String UnauthenticatedConnectionsNotAllowed =
    "Unauthenticated connections are not allowed";
    /** General core resources. */
    public static String ConnectionDestroyed = "Connection Destroyed";
    /** General core resources. */
    public static String Address = "Address";
    /** General core resources. */
    public static String TrustedOnNonTrusted =
    "Authenticated trusted on non-trusted connection";
    /** General core resources. */
    public static String NonTrustedOnTrusted =
    "Authenticated non-trusted on trusted connection";
    /** General core resources. */
    public static String UnableToCreateConnection =
    "Unable to create new connection";
    /** General core resources. */
    public static String Error = "Error";

    /** Network Registry resources. */
    public static String UnsupportedProtocol = "Unsupported protocol";

    /** Network Interface resources. */
    public static String InterfaceBufferFull =
    "Interface processing buffer full";

    /** Interface Port resources. */
    public static String ThreadPool = "Thread Pool";
    /** Interface Port resources. */
    public static String OutOfThreads = "Out of threads";
    /** Interface Port resources. */
    public static String ThreadCount = "Thread count";
    /** Interface Port resources. */
    public static String ResourceUnavailable = "Resource unavailable";
    /** Interface Port resources. */
    public static String ConnectionStack = "Connection Stack";
    /** Interface Port resources. */
    public static String UnableToCreateStack = "Unable to create protocol stack";

    /** SAD resources. */
    public static String TransportManager = "Transport Manager";
    /** SAD resources. */
    public static String SessionAlreadyOpened = "Session already opened";
    /** SAD resources. */
    public static String PendingPackets = "Pending packets";
    /** SAD resources. */
    public static String UnableToHandlePacket = "Unable to handle packet";
    /** SAD resources. */
    public static String ClosedSession = "Closed session";
    /** SAD resources. */
    public static String OpenedSession = "Opened session";
    /** SAD resources. */
    public static String ClosedBlockedSession = "Closed blocked session";
    /** SAD resources. */
    public static String UnableToCloseSession = "Unable to close session";

    /** PLP resources. */
    public static String PLP = "EPP";
    /** PLP resources. */
    public static String UnableToInstantiateESP =
    "Unable to instantiate ESP implementation";
    /** PLP resources. */
    public static String UnsupportedVersion = "Unsupported version";
    /** PLP resources. */
    public static String SendingQueuedPackets = "Sending queued packets";
    /** PLP resources. */
    public static String ESPNotFound = "ESP implementation not found";
    /** PLP resources. */
    public static String UnableToDecrypt = "Unable to decrypt packet";
    /** PLP resources. */
    public static String UnableToEncrypt = "Unable to encrypt packet";
    /** PLP resources. */
    public static String UnableToSend = "Unable to send packet";
    /** PLP resources. */
    public static String QueuedPacket = "Queued packet";

    /** NLP resources. */
    public static String NLP = "ENP";
    /** NLP resources. */
    public static String UnableToSendVersionNegotiation =
    "Unable to send version negotiation packet";
    /** NLP resources. */
    public static String InvalidPacket = "Invalid packet";
    /** NLP resources. */
    public static String LessMinLength = "Less than minimum length";
    /** NLP resources. */
    public static String NotNegotiatedVersion = "Not negotiated version";
    /** NLP resources. */
    public static String VersionNotNegotiated = "Version not negotiated";
    /** NLP resources. */
    public static String UnableToNegotiateNLPVersion =
    "Unable to negotiate ENP version";
    /** NLP resources. */
    public static String VersionNegotiationTimeout =
    "Version negotiation timeout";
    /** NLP resources. */
    public static String UnableToInstantiatePLP =
    "Unable to instantiate EPP implementation";
    /** NLP resources. */
    public static String UnableToInstantiateNLP =
    "Unable to instantiate ENP implementation";

    // General Protocol Handler Resources

    /**
    General Protocol Handler Resources.
     */
    public static String TCP = "TCP";
    /**
    General Protocol Handler Resources.
     */
    public static String TCPSSL = "TCP SSL";
    /**
    General Protocol Handler Resources.
     */
    public static String TCPClient = "TCP Client";
    /**
    General Protocol Handler Resources.
     */
    public static String NonThreadedServerStarted =
    "Non-threaded server started";
    /**
    General Protocol Handler Resources.
     */
    public static String UnableToStartServer = "Unable to start server";
    /**
    General Protocol Handler Resources.
     */
    public static String ServerStopped = "Server stopped";
    /**
    General Protocol Handler Resources.
     */
    public static String ServerStarted = "Server started";
    /**
    General Protocol Handler Resources.
     */
    public static String Disconnect = "Disconnect";
    /**
    General Protocol Handler Resources.
     */
    public static String Connect = "Connect";
    /**
    General Protocol Handler Resources.
     */
    public static String Connected = "Connected";
    /**
    General Protocol Handler Resources.
     */
    public static String AtMaxConnections = "At maximum connections";
    /**
    General Protocol Handler Resources.
     */
    public static String LoadNotice = "Load notice";
    /**
    General Protocol Handler Resources.
     */
    public static String RestartingServer = "Restarting server";
    /**
    General Protocol Handler Resources.
     */
    public static String InitializationFailed = "Initialization failed";
    /**
    General Protocol Handler Resources.
     */
    public static String NotInitialized = "Not initialized";
    /**
    General Protocol Handler Resources.
     */
    public static String ConnectFailed = "Connect failed";
    /**
    General Protocol Handler Resources.
     */
    public static String Connection = "Connection";
    /**
    General Protocol Handler Resources.
     */
    public static String InvalidVersion = "Invalid version";
    /**
    General Protocol Handler Resources.
     */
    public static String SocketClosed = "Socket closed";
    /**
    General Protocol Handler Resources.
     */
    public static String requestorIDNotAvailable =
    "Peer requestorID not available";

    /**
    SGMP Resources.
     */
    public static String SGMP = "SGMP";

	/**
	 CCM Resources.
	 */
	public static String CCM = "CCM";

    /**
     * This block runs once, when the class loads. Only OAP is read from the "OAL" bundle, and
     * every other field keeps its built-in text. A missing bundle or a missing OAP key throws
     * MissingResourceException and leaves the default in place. A non-string OAP value would raise
     * ClassCastException, which this block does not catch.
     */
    static
    	{
        try
        	{
            // The bundle is found by base name for the default locale. The fields are public and
            // not final, so code elsewhere can still reassign any of them after this block runs.
            ResourceBundle rb = ResourceBundle.getBundle("OAL");

            Resource.OAP = rb.getString("OAP");
        	}
        catch (MissingResourceException x)
        	{
        	}
    	}

    /**
     Looks up a string in a resource bundle.

     @param rb The resource bundle to use.
     @param key The key for the desired string.
     @param def The default to return if no string associated with given
     parameters is found.
     @return The string value from rb associated with key.
     */
    public static String getString(
    		ResourceBundle rb,
    		String key,
    		String def
    		)
    	{
        // A null bundle or key returns def without a lookup, because ResourceBundle.getString
        // throws NullPointerException on a null key. A null def comes straight back to the caller.
        if (rb == null || key == null)
            return def;

        String result;

        try
        	{
            // Any exception yields def: MissingResourceException when the key is absent,
            // ClassCastException when the stored object is not a String. For example,
            // getString(rb, "Missing", "Error") returns "Error" when rb has no such key.
            result = rb.getString(key);

            // A null result also maps to def, so callers only see null when def itself is null.
            if (result == null)
                result = def;
        	}
        catch (Exception x)
        	{
            result = def; // Use the default if there is no entry.
        	}

        return result;
    	}
	}
