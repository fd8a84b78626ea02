package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyCredentials;
import org.calrarex.oal.DOFImmutable;

/**
 * The group's key encryption key as the last KEK response gave it: the state ID it was issued
 * under, the KEK itself, the scope it was granted for and the shared key credentials built from
 * it. Replaced as a whole, under the sgmp monitor, on every new KEK response.
 */
final class KEKState implements DOFImmutable {
    private final int ssid;
    private final byte[] kek;
    private final OALSecurityScope securityScope;
    private final SharedKeyCredentials credentials;

    /**
     * The state before any KEK response: no KEK and an uninitialized SSID.
     */
    KEKState() {
        this(StackData.UNINITIALIZED_SSID, null, null, null);
    }

    KEKState(int ssid, byte[] kek, OALSecurityScope securityScope, SharedKeyCredentials credentials) {
        this.ssid = ssid;
        this.kek = kek;
        this.securityScope = securityScope;
        this.credentials = credentials;
    }

    /**
     * @return the state ID of the KEK, or {@link StackData#UNINITIALIZED_SSID} before the first.
     */
    int getSSID() {
        return ssid;
    }

    /**
     * @return the KEK, or null before the first.
     */
    byte[] getKEK() {
        return kek;
    }

    OALSecurityScope getSecurityScope() {
        return securityScope;
    }

    SharedKeyCredentials getCredentials() {
        return credentials;
    }

    @Override
    public String toString() {
        return "KEKState{ssid=" + ssid + ", kek=" + (kek != null ? "set" : "none") + '}';
    }
}
