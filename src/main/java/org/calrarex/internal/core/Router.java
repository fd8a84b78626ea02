package org.calrarex.internal.core;

/**
 Interface for routers attached to an OALCore.
 */
public interface Router
	{

    /**
     Set the OALCore instance for this router.
     @param core The OALCore instance for this router.
     */
    public void setCore(OALCore core);

    /**
     Get the OALCore instance for this router.
     @return The OALCore instance for this router.
     */
    public OALCore getCore();


    /**
     Registers an operation processor.
     @param op The OperationProcessor to register.
     @param conn The object associated with the processor.
     */
    public void registerProcessor(OperationProcessor op, Object conn);

    /**
     Unregisters an operation processor.
     @param op The OperationProcessor to unregister.
     */
    public void unregisterProcessor(OperationProcessor op);

    /**
     Determines whether an AS is known.
     @return true if there is an AS known and false otherwise.
     */
    public boolean knowsAnAS();
	}
