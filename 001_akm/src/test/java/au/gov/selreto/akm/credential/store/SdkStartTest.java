/*
 * Checks that constructing an ABRKeyStore depends on ABRProperties' static software info. With it
 * set, a new store is empty, reports version "0.0", and the info string starts with the given
 * fields. With the private static m_softwareinfo nulled through reflection, construction throws
 * NullReferenceException.
 */
package au.gov.selreto.akm.credential.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.selreto.akm.exceptions.NullReferenceException;

import java.lang.reflect.Field;

import org.junit.Test;

/** J1: starting the SDK. */
public class SdkStartTest {

    @Test
    public void startsAnEmptyStoreWithTheSoftwareInfoGiven() throws Exception {
        ABRProperties.setSoftwareInfo("Acme Pty Ltd", "Ledger", "2.1.0", "linux");
        ABRKeyStore store = new ABRKeyStore();

        assertEquals(0, store.count());
        assertTrue(store.getCredentials().isEmpty());
        assertEquals("0.0", store.getVersion());
        String info = ABRProperties.getSoftwareInfo().toString();
        assertTrue(info, info.startsWith("Organisation=Acme Pty Ltd;Product=Ledger;Version=2.1.0;"));
    }

    @Test
    public void refusesToStartBeforeTheSoftwareInfoIsSet() throws Exception {
        Field info = ABRProperties.class.getDeclaredField("m_softwareinfo");
        info.setAccessible(true);
        Object saved = info.get(null);
        // The field is static and shared by every test in the JVM, so its saved value is put back
        // in finally.
        info.set(null, null);
        try {
            new ABRKeyStore();
            fail("a store was made before setSoftwareInfo");
        } catch (NullReferenceException expected) {
        } finally {
            info.set(null, saved);
        }
    }
}
