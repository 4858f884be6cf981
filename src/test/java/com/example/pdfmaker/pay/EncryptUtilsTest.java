/*
 * Checks, under Robolectric so EncryptUtils gets an application Context, that encrypting a
 * purchase JSON string with one key yields text unlike the input, that the same key decrypts it
 * back, and that a different key does not.
 */
package com.example.pdfmaker.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptUtilsTest {
    @Test
    public void encryptedTextDecryptsOnlyWithItsKey() {
        EncryptUtils utils = new EncryptUtils(RuntimeEnvironment.getApplication());
        String hex = utils.encrypt("key-1", "{\"purchase_sku\":\"1year\"}");
        assertNotEquals("{\"purchase_sku\":\"1year\"}", hex);
        assertEquals("{\"purchase_sku\":\"1year\"}", utils.decrypt("key-1", hex));
        assertNotEquals("{\"purchase_sku\":\"1year\"}", utils.decrypt("key-2", hex));
    }
}
