package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EconomyTest {
    /** A shop purchase pays the first level's price in its building's resource, and only when it can. */
    @Test
    public void purchasePaysOnlyWhatTheStockCovers() {
        Engine.loadTables();
        // item (1, 0) is a coin producer (type 7): 150 food
        Engine.setCoins(5000);
        Engine.setFood(100);
        assertFalse(Engine.tryPurchase(1, 0, false));
        assertEquals(100, Engine.getStock(1));
        assertEquals(5000, Engine.getStock(0));
        Engine.setFood(200);
        assertTrue(Engine.tryPurchase(1, 0, false));
        assertEquals(50, Engine.getStock(1));
        assertEquals(5000, Engine.getStock(0));
    }

    /** Experience carries over: one big reward can raise the player several levels. */
    @Test
    public void rewardRaisesSeveralLevelsAndKeepsTheRest() {
        Engine.loadTables();
        Engine.setLevel(1);
        Engine.experience = 0;
        // levels 1 and 2 need 30 and 50
        Engine.addReward(100);
        assertEquals(3, Engine.playerLevel);
        assertEquals(20, Engine.experience);
    }
}
