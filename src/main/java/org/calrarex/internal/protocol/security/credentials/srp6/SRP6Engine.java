package org.calrarex.internal.protocol.security.credentials.srp6;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * SRP-6 arithmetic for the password credentials. H is SHA-256, so partial x, K and both proofs are
 * 32 bytes. The int argument is the group size in bits; 1024 selects the 1024-bit group of RFC
 * 5054 (generator 2), whose values A, B, v and S are always 128 bytes, left padded with zeros.
 * <p>
 * The client holds partial x = H(I | ":" | P) and derives x = H(s | partial x), v = g^x, A = g^a
 * and S = (B - k * g^x)^(a + u * x). The authenticator holds s and v and derives B = k * v + g^b
 * and S = (A * v^u)^b, with u = H(A | B) and k = H(N | g). K = H(S), validA = H(A | B | S), and
 * validB = H(A | validA | S | secret | domain) binds the delivered secret and domain to the
 * exchange.
 */
final class SRP6Engine {
    private static final int GROUP_1024 = 1024;

    private static final BigInteger N_1024 = new BigInteger(
            "EEAF0AB9ADB38DD69C33F80AFA8FC5E86072618775FF3C0B9EA2314C9C256576D674DF7496EA81D3"
            + "383B4813D692C6E0E0D5D8E250B98BE48E495C1D6089DAD15DC7D7B46154D6B6CE8EF4AD69B15D49"
            + "82559B297BCF1885C529F566660E57EC68EDBC3C05726CC02FD4CBF4976EAA9AFD5138FE8376435B"
            + "9FC61D2FC0EB06E3", 16);
    private static final BigInteger G_1024 = BigInteger.valueOf(2);

    private SRP6Engine() {
    }

    /**
     * Password part of x: H(identity | ":" | password), 32 bytes. It is all the credentials keep of
     * the password.
     */
    static byte[] compute_partial_x(DOFObjectID.Authentication identity, String password) {
        return hash(identity.getBytes(), ":".getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Verifier v = g^x for salt s, as stored by the authenticator.
     */
    static byte[] compute_v(int size, byte[] s, byte[] partialX) {
        Group group = Group.of(size);
        BigInteger x = toInteger(hash(s, partialX));
        return group.pad(group.g.modPow(x, group.N));
    }

    /**
     * Client public value A = g^a.
     */
    static byte[] compute_A(int size, byte[] a) {
        Group group = Group.of(size);
        return group.pad(group.g.modPow(toInteger(a), group.N));
    }

    /**
     * Authenticator public value B = k * v + g^b.
     */
    static byte[] compute_B(int size, byte[] b, byte[] v) {
        Group group = Group.of(size);
        BigInteger B = group.k().multiply(toInteger(v)).add(group.g.modPow(toInteger(b), group.N)).mod(group.N);
        return group.pad(B);
    }

    /**
     * Authenticator secret S = (A * v^u)^b. An A that is 0 mod N would force S, so it is refused.
     */
    static byte[] compute_server_S(int size, byte[] b, byte[] A, byte[] B, byte[] v) throws DOFSecurityException {
        Group group = Group.of(size);
        BigInteger iA = toInteger(A);
        if (iA.mod(group.N).signum() == 0) {
            throw new DOFSecurityException(402, "SRP6: Invalid client public value.");
        }
        BigInteger u = group.u(A, B);
        BigInteger S = iA.multiply(toInteger(v).modPow(u, group.N)).mod(group.N).modPow(toInteger(b), group.N);
        return group.pad(S);
    }

    /**
     * Client secret S = (B - k * g^x)^(a + u * x). A B that is 0 mod N would force S, so it is
     * refused.
     */
    static byte[] compute_client_S(int size, byte[] a, byte[] A, byte[] B, byte[] s, byte[] partialX) throws DOFSecurityException {
        Group group = Group.of(size);
        BigInteger iB = toInteger(B);
        if (iB.mod(group.N).signum() == 0) {
            throw new DOFSecurityException(402, "SRP6: Invalid authenticator public value.");
        }
        BigInteger u = group.u(A, B);
        if (u.signum() == 0) {
            throw new DOFSecurityException(402, "SRP6: Invalid scrambling value.");
        }
        BigInteger x = toInteger(hash(s, partialX));
        BigInteger base = iB.subtract(group.k().multiply(group.g.modPow(x, group.N))).mod(group.N);
        BigInteger exponent = toInteger(a).add(u.multiply(x));
        return group.pad(base.modPow(exponent, group.N));
    }

    /**
     * Session key K = H(S), 32 bytes.
     */
    static byte[] compute_K_SRP(byte[] S) {
        return hash(S);
    }

    /**
     * Client proof validA = H(A | B | S).
     */
    static byte[] compute_VALID_A(byte[] A, byte[] B, byte[] S) {
        return hash(A, B, S);
    }

    /**
     * Authenticator proof validB = H(A | validA | S | secret | domain).
     */
    static byte[] compute_VALID_B(byte[] A, byte[] validA, byte[] S, byte[] secret, byte[] domain) {
        return hash(A, validA, S, secret, domain);
    }

    private static BigInteger toInteger(byte[] value) {
        return new BigInteger(1, value);
    }

    private static byte[] hash(byte[]... parts) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Error("SHA-256 digest doesn't exist!", e);
        }
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    /**
     * A group: prime N, generator g, and the byte length of its values.
     */
    private static final class Group {
        private static final Group G1024 = new Group(N_1024, G_1024);

        final BigInteger N;
        final BigInteger g;
        final int length;

        private Group(BigInteger N, BigInteger g) {
            this.N = N;
            this.g = g;
            this.length = (N.bitLength() + 7) / 8;
        }

        static Group of(int size) {
            if (size == GROUP_1024) {
                return G1024;
            }
            throw new IllegalArgumentException("SRP6: unsupported group size " + size);
        }

        /**
         * Multiplier k = H(N | pad(g)).
         */
        BigInteger k() {
            return toInteger(hash(pad(N), pad(g)));
        }

        /**
         * Scrambling value u = H(pad(A) | pad(B)).
         */
        BigInteger u(byte[] A, byte[] B) {
            return toInteger(hash(pad(toInteger(A)), pad(toInteger(B))));
        }

        /**
         * Big-endian value of exactly length bytes.
         */
        byte[] pad(BigInteger value) {
            byte[] raw = value.toByteArray();
            byte[] out = new byte[length];
            if (raw.length > length) {
                // only a leading sign byte can make it longer
                System.arraycopy(raw, raw.length - length, out, 0, length);
            } else {
                System.arraycopy(raw, 0, out, length - raw.length, raw.length);
            }
            return out;
        }
    }
}
