/*
 * Turns an incoming packet into the right credential object. It reads the leading credential type
 * and the stage byte after it, then hands the whole packet to the chosen class's packet
 * constructor, which parses type and stage again itself. Type 1 maps to the shared-key classes and
 * type 2 to the SRP6 classes. Stage 255 marks stored credentials, 0 an identification, and 1 or 2
 * a step of a resolution exchange; anything else ends in a DOFMarshalException.
 */
package org.calrarex.internal.protocol.security.credentials;

import org.calrarex.internal.protocol.security.credentials.key.SharedKeyCredentials;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyIdentification;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyResolutionResponse;
import org.calrarex.internal.protocol.security.credentials.srp6.SRP6Credentials;
import org.calrarex.internal.protocol.security.credentials.srp6.SRP6Identification;
import org.calrarex.internal.protocol.security.credentials.srp6.SRP6ResolutionRequestS1;
import org.calrarex.internal.protocol.security.credentials.srp6.SRP6ResolutionRequestS2;
import org.calrarex.internal.protocol.security.credentials.srp6.SRP6ResolutionResponseS1;
import org.calrarex.internal.protocol.security.credentials.srp6.SRP6ResolutionResponseS2;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;

public class CredPDUFactory {
    public static Credentials createCredentials(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        // Stored credentials are only read in the STORE context, while identifications, requests
        // and responses below accept any context.
        if (marshalContext != DOFMarshalContext.STORE) {
            throw new DOFMarshalException("Stored credentials marshal context must always be STORE.", null);
        }
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        short type = bufferedPacket.readCompressedShort();
        // The stage byte follows the compressed type, so its offset is the number of bytes that
        // encoding of type takes.
        int stage = bufferedPacket.readByte(BufferedPacket.getCompressedShortLength(type));
        // Only 255 is accepted here, so an identification (stage 0) or an exchange message passed
        // in by mistake is rejected before any constructor runs.
        if (stage != 255) {
            throw new DOFMarshalException("Stored credentials stage must always be 255.", null);
        }
        switch (type) {
            case 1: {
                return new SharedKeyCredentials(marshalContext, metaData, packet);
            }
            case 2: {
                return new SRP6Credentials(marshalContext, metaData, packet);
            }
        }
        // Each case returns, so reaching this line means the type was neither 1 nor 2, for example
        // type 3 with stage 255.
        throw new DOFMarshalException("Unknown credential type.", null);
    }

    public static Identification createIdentification(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        short type = bufferedPacket.readCompressedShort();
        int stage = bufferedPacket.readByte(BufferedPacket.getCompressedShortLength(type));
        // Identifications carry stage 0 whatever their type.
        if (stage != 0) {
            throw new DOFMarshalException("Identification stage must always be 0.", null);
        }
        switch (type) {
            case 1: {
                return new SharedKeyIdentification(marshalContext, metaData, packet);
            }
            case 2: {
                return new SRP6Identification(marshalContext, metaData, packet);
            }
        }
        throw new DOFMarshalException("Unknown credential type.", null);
    }

    public static ResolutionRequest createRequest(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        short type = bufferedPacket.readCompressedShort();
        int stage = bufferedPacket.readByte(BufferedPacket.getCompressedShortLength(type));
        // Shared-key resolution has a single step, so type 1 accepts only stage 1, while type 2
        // has two steps. For example, type 2 with stage 2 yields SRP6ResolutionRequestS2, and type
        // 1 with stage 2 fails with the key-stage error.
        switch (type) {
            case 1: {
                if (stage == 1) {
                    return new SharedKeyResolutionRequest(marshalContext, metaData, packet);
                }
                throw new DOFMarshalException("Invalid key stage.", null);
            }
            case 2: {
                switch (stage) {
                    case 1: {
                        return new SRP6ResolutionRequestS1(marshalContext, metaData, packet);
                    }
                    case 2: {
                        return new SRP6ResolutionRequestS2(marshalContext, metaData, packet);
                    }
                }
                throw new DOFMarshalException("Invalid password stage.", null);
            }
        }
        throw new DOFMarshalException("Unknown credential type.", null);
    }

    public static ResolutionResponse createResponse(DOFMarshalContext marshalContext, Object metaData, DOFPacket packet) throws DOFMarshalException {
        BufferedPacket bufferedPacket = BufferedPacket.getBufferedPacket(packet);
        short type = bufferedPacket.readCompressedShort();
        int stage = bufferedPacket.readByte(BufferedPacket.getCompressedShortLength(type));
        // Same type and stage mapping as createRequest, producing the matching response classes.
        switch (type) {
            case 1: {
                if (stage == 1) {
                    return new SharedKeyResolutionResponse(marshalContext, metaData, packet);
                }
                throw new DOFMarshalException("Invalid key stage.", null);
            }
            case 2: {
                switch (stage) {
                    case 1: {
                        return new SRP6ResolutionResponseS1(marshalContext, metaData, packet);
                    }
                    case 2: {
                        return new SRP6ResolutionResponseS2(marshalContext, metaData, packet);
                    }
                }
                throw new DOFMarshalException("Invalid password stage.", null);
            }
        }
        throw new DOFMarshalException("Unknown credential type.", null);
    }
}
