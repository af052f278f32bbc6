/*
 * Checks PathFinder's search on small hand-drawn grids. finder fills the finder's public fields
 * directly, turning each '#' into cell value 32 and every other character into 1, with straight
 * cost 10, diagonal cost 14 and fixed-size work arrays. findPath is then called, and the path is
 * read back from pathNodes, where a cell is stored as row * width + column.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathFinderTest {
    /** 7x5 map; '#' is a cell with a blocking bit, '.' is free. */
    private static PathFinder finder(String... rows) {
        PathFinder finder = new PathFinder();
        // The width is taken from the first row, so all rows must have the same length.
        finder.mapWidth = rows[0].length();
        finder.mapHeight = rows.length;
        finder.mapData = new byte[finder.mapWidth * finder.mapHeight];
        for (int i = 0; i < finder.mapData.length; i++) {
            finder.mapData[i] = (byte) (rows[i / finder.mapWidth].charAt(i % finder.mapWidth) == '#' ? 32 : 1);
        }
        finder.blockedValue = -18;
        finder.straightCost = 10;
        finder.diagonalCost = 14;
        finder.openList = new short[1764];
        finder.closedList = new short[1764];
        finder.costFromStart = new short[1764];
        finder.estimatedCost = new short[1764];
        finder.parentNode = new short[1764];
        finder.pathNodes = new short[1764];
        finder.needsReset = true;
        return finder;
    }

    @Test
    public void findsAPathAroundAWall() {
        PathFinder finder = finder(
                ".......",
                "...#...",
                "...#...",
                "...#...",
                ".......");
        // Start and goal are column 1 and column 5 of row 2, on either side of the wall in column
        // 3, as the path's first and last cells confirm.
        finder.findPath(1, 2, 3, 5, 2, 0, 0, 7, 5, false);
        int length = finder.getPathLength();
        // goal first, start last, each step to a free neighbour, around the end of the wall
        assertEquals(2 * 7 + 5, finder.pathNodes[0]);
        assertEquals(2 * 7 + 1, finder.pathNodes[length - 1]);
        // Seven cells rather than the five of the straight row, because the wall covers rows 1 to
        // 3 and the path has to bend round one of its ends.
        assertEquals(7, length);
        for (int i = 1; i < length; i++) {
            int a = finder.pathNodes[i - 1];
            int b = finder.pathNodes[i];
            assertTrue(Math.abs(a % 7 - b % 7) <= 1 && Math.abs(a / 7 - b / 7) <= 1);
            assertEquals(1, finder.mapData[b]);
        }

        // a mask without the wall's bit lets the path go straight through
        finder.blockedValue = 0;
        finder.findPath(1, 2, 3, 5, 2, 0, 0, 7, 5, false);
        // Five cells, column 1 to 5 of row 2. Index 2 is column 3 of row 2, the wall cell itself,
        // now crossed.
        assertEquals(5, finder.getPathLength());
        assertEquals(2 * 7 + 3, finder.pathNodes[2]);
    }

    @Test
    public void findsNoPathToAWalledInCell() {
        PathFinder finder = finder(
                ".......",
                "....###",
                "....#..",
                "....###",
                ".......");
        finder.findPath(0, 0, 3, 5, 2, 0, 0, 7, 5, false);
        // Cell (5, 2) is closed by walls above, below and on the left, with the map edge on the
        // right, so the search ends with an empty path.
        assertEquals(0, finder.getPathLength());
    }
}
