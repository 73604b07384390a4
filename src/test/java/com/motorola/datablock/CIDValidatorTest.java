package com.motorola.datablock;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class CIDValidatorTest {

    @Test
    public void headerRulesRefuseTheBlock() {
        byte[] block = new byte[2630];
        block[1] = (byte) 0xF0;
        block[3] = 1;
        assertRefused(Arrays.copyOf(block, 2629), "CID block length is not 2630");
        byte[] wrongType = block.clone();
        wrongType[1] = 0x0F;
        assertRefused(wrongType, "CID type is 15");
        byte[] wrongVersion = block.clone();
        wrongVersion[3] = 2;
        assertRefused(wrongVersion, "CID type is 2 ");
    }

    private static void assertRefused(byte[] block, String message) {
        try {
            new CIDValidator(block).ValidateCIDBlock();
            fail("accepted a block that should fail with: " + message);
        } catch (CIDValidationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
