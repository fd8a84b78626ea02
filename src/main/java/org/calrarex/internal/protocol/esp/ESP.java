/*
 * Application layer exposing an integer connection state, a call to mark it open, and a close
 * call.
 */
package org.calrarex.internal.protocol.esp;

import org.calrarex.internal.protocol.ApplicationLayer;

public interface ESP extends ApplicationLayer {

    int getState();

    void setStateOpen();

    void closeConnection();

}
