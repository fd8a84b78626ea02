/*
 * Builds a stream config, then adds a trusted domain to the same builder. The first config's list
 * stays empty, while a second build carries the domain.
 */
package org.calrarex.oal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.calrarex.stubs.transport.MemoryAddress;
import org.junit.Test;

/**
 * A built connection config stays as it was built, whatever its builder is given afterwards.
 */
public class DOFConnectionConfigTest {

    @Test
    public void builtConfigKeepsItsTrustedDomainsWhenTheBuilderIsReused() {
        DOFConnection.Config.Builder builder = new DOFConnection.Config.Builder(DOFConnection.Type.STREAM,
                MemoryAddress.unicast("DOFConnectionConfigTest"));
        DOFConnection.Config first = builder.build();
        builder.addTrustedDomains(DOFSecureSystemTest.DOMAIN);
        // A config without trusted domains reports an empty list, not null.
        assertEquals(Collections.emptyList(), first.getTrustedDomains());
        assertEquals(Arrays.asList(DOFSecureSystemTest.DOMAIN), builder.build().getTrustedDomains());
    }
}
