package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solsatra.android.wrapper.WrapperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLLibRecordTest {
    @Test
    public void recordsSurviveReopeningUntilDeleted() throws Exception {
        WrapperUtils.setContext(RuntimeEnvironment.getApplication());
        byte[] first = new byte[16];
        GLLib.writeLong(first, 0, 1L);
        GLLib.saveRecord("TC_GLOT", first);
        byte[] second = new byte[16];
        GLLib.writeLong(second, 0, 0x0102030405060708L);
        GLLib.writeInt(second, 8, -2);
        GLLib.saveRecord("TC_GLOT", second);

        byte[] read = GLLib.readRecord("TC_GLOT");
        assertEquals(1, read[0]);
        assertEquals(0x0102030405060708L, GLLib.readLong(read, 0));
        assertEquals(-2, GLLib.readInt(read, 8));

        a.a.e.a_2.de("TC_GLOT");
        assertNull(GLLib.readRecord("TC_GLOT"));
    }
}
