/*
 * Represents an OAP cancel command with opcode 0. It is command-only and kept out of the operation
 * table. Its updates do nothing, and it reports no exception and zero time remaining.
 */
package org.calrarex.internal.protocol.oap;

import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFOperation;

public class CancelOperation extends OAPOperation {

    public static final short OPCODE = 0x00;

    public CancelOperation(OALOperation.State state, OALSecurityScope scope) {
        super(state, scope, null);
        this.isCommandOnly = true;
        this.isInvalidForOperationTable = true;
    }

    @Override
    public void update(OALOperation.UpdateType reason, DOFOperation response) {
    }

    @Override
    public DOFException getException() {
        return null;
    }

    @Override
    public int getTimeRemaining() {
        return 0;
    }
}
