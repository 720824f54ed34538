/*
 * Checks the crypto helpers and the ISO date format. AesUtils with a string seed is deterministic
 * and round-trips, DbUtil's column encryption round-trips, and isoFormat output parses back to the
 * same text.
 */
package com.nd.smartcan.crypto;

import com.nd.smartcan.datalayer.util.DbUtil;
import com.nd.smartcan.date.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class AesUtilsTest {

    @Test
    public void aStringSeedGivesTheSameKeyEveryTime() throws Exception {
        byte[] sealed = AesUtils.encrypt("device-1com.jalvidor.base", "secret value");
        // Equal output for equal seed and input shows that no random value enters the encryption.
        assertArrayEquals(sealed, AesUtils.encrypt("device-1com.jalvidor.base", "secret value"));
        assertEquals("secret value", new String(AesUtils.decrypt("device-1com.jalvidor.base", sealed)));
        assertNotEquals("secret value", new String(sealed));

        // the cache's encrypted columns: key from the device id and package
        assertEquals("13800000000", DbUtil.decrypt(DbUtil.encrypt("13800000000")));
    }

    @Test
    public void theIsoFormatReadsWhatItWrites() throws Exception {
        // The first format normalises the text, so the second round trip must reproduce it exactly
        // whatever time zone isoFormat writes.
        String text = DateUtils.isoFormat.format(DateUtils.isoFormat.parse("2024-03-05T10:20:30.400+0000"));
        assertEquals(text, DateUtils.isoFormat.format(DateUtils.isoFormat.parse(text)));
        assertEquals(text.trim(), text);
    }
}
