package com.solsatra.android.GAND.GloftTCMP.S800x480;

import java.util.Arrays;

/**
 * Grid A* search shared by all units. The map is mapWidth x mapHeight cells of mapData, row by
 * row. A cell is impassable when it has any bit of blockedValue set: -18 by default, other masks
 * are set before some searches, and 0 lets a unit ignore obstacles. Steps go to the 8 neighbours;
 * a diagonal step may not cut the corner of an impassable cell.
 */
public final class PathFinder {
    int mapWidth;
    int mapHeight;
    byte[] mapData;
    int blockedValue;
    int straightCost;
    int diagonalCost;
    /** Step costs of a fast mode; nothing in the game selects it. */
    int fastStraightCost;
    int fastDiagonalCost;
    /** Cells waiting to be expanded. */
    short[] openList;
    /** Per cell: 0 not reached, 1 open, 2 expanded. */
    short[] closedList;
    short[] costFromStart;
    /** Per cell: cost from the start plus the estimate to the goal. */
    short[] estimatedCost;
    short[] parentNode;
    /** The path found, as cell indexes from the goal (0) back to the start (pathLength - 1). */
    short[] pathNodes;
    int goalNode;
    /** Cells in the path found, start and goal included; 0 when the goal was not reached. */
    int pathLength;
    /** closedList still holds the marks of an earlier search. */
    boolean needsReset;

    PathFinder() {
    }

    /**
     * Searches from cell (startX, startY) to cell (goalX, goalY) through the cells of the window
     * (winX, winY, winW, winH) only. The callers pass 2 as dir when the goal lies to the left and
     * 3 otherwise, and false as the last argument; the search reads neither.
     */
    void findPath(int startX, int startY, int dir, int goalX, int goalY, int winX, int winY, int winW, int winH,
                  boolean flag) {
        int width = this.mapWidth;
        if (this.needsReset) {
            Arrays.fill(this.closedList, 0, width * this.mapHeight, (short) 0);
        }
        this.needsReset = true;
        int start = startY * width + startX;
        this.goalNode = goalY * width + goalX;
        this.pathLength = 0;
        int open = 0;
        this.openList[open++] = (short) start;
        this.closedList[start] = 1;
        this.costFromStart[start] = 0;
        this.estimatedCost[start] = (short) estimate(startX, startY, goalX, goalY);
        this.parentNode[start] = -1;
        while (open > 0) {
            int best = 0;
            for (int i = 1; i < open; i++) {
                if (this.estimatedCost[this.openList[i]] < this.estimatedCost[this.openList[best]]) {
                    best = i;
                }
            }
            int node = this.openList[best];
            this.openList[best] = this.openList[--open];
            if (node == this.goalNode) {
                for (int n = node; n != -1; n = this.parentNode[n]) {
                    this.pathNodes[this.pathLength++] = (short) n;
                }
                return;
            }
            this.closedList[node] = 2;
            int x = node % width;
            int y = node / width;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    boolean diagonal = dx != 0 && dy != 0;
                    if (dx == 0 && dy == 0 || !isOpen(x + dx, y + dy, winX, winY, winW, winH)
                            || diagonal && (!isOpen(x + dx, y, winX, winY, winW, winH)
                                    || !isOpen(x, y + dy, winX, winY, winW, winH))) {
                        continue;
                    }
                    int next = (y + dy) * width + x + dx;
                    int cost = this.costFromStart[node] + (diagonal ? this.diagonalCost : this.straightCost);
                    if (this.closedList[next] == 0 || this.closedList[next] == 1 && cost < this.costFromStart[next]) {
                        if (this.closedList[next] == 0) {
                            this.openList[open++] = (short) next;
                            this.closedList[next] = 1;
                        }
                        this.costFromStart[next] = (short) cost;
                        this.estimatedCost[next] = (short) (cost + estimate(x + dx, y + dy, goalX, goalY));
                        this.parentNode[next] = (short) node;
                    }
                }
            }
        }
    }

    int getPathLength() {
        return this.pathLength;
    }

    private boolean isOpen(int x, int y, int winX, int winY, int winW, int winH) {
        return x >= winX && x < winX + winW && y >= winY && y < winY + winH
                && (this.mapData[y * this.mapWidth + x] & this.blockedValue) == 0;
    }

    /** Cost of the shortest step sequence on an empty map: diagonals first, then straight. */
    private int estimate(int x, int y, int goalX, int goalY) {
        int dx = Math.abs(goalX - x);
        int dy = Math.abs(goalY - y);
        return Math.min(dx, dy) * this.diagonalCost + Math.abs(dx - dy) * this.straightCost;
    }
}
