/*
 * Draws the terrain connection overlay and every game unit for one frame, in a fixed order of
 * layers. unitLists holds the heads of two singly linked lists chained through next.
 * updateEntities first walks list 1 for selection highlights and markers in layer 2. It then walks
 * both lists in layer 1 for bodies, bars and labels, choosing what to draw by kind. The static
 * pathX array is a shared four-int rectangle scratch buffer used by the marker bounds, applyArray
 * and drawFrame, and releaseAll empties both lists.
 */
package com.solsatra.android.GAND.GloftTCMP.S800x480;

final class GameUnit {
	/**
	 * Drawn over activeObject only while both are non-null.
	 */
	static Sprite overlayView;
	static GameUnit activeObject;
	/**
	 * Index 0 and 1 are list heads; layer 2 passes read only list 1, the layer 1 pass reads both.
	 */
	static GameUnit[] unitLists;
	/**
	 * Cleared after each terrain pass that keyLocked enables.
	 */
	private static boolean busy;
	/**
	 * Gates the terrain connection pass at the start of updateEntities.
	 */
	private static boolean keyLocked;
	/**
	 * Used as a four-slot rectangle buffer, so its contents are overwritten by whichever draw step
	 * runs last.
	 */
	private static int[] pathX;
	int state;
	int posX;
	int posY;
	GameUnit next;
	int kind;
	int anchorX;
	int anchorY;
	int[] stats;
	private Sprite host;
	Sprite drawable;
	/**
	 * Filled by updatePart(3) and checked with Engine.isValidLayout before a unit is drawn in
	 * layer 1.
	 */
	int[] bounds = new int[4];


	/**
	 * Order matters: terrain tiles first, then layer 2 selections and markers, then layer 1
	 * bodies, so later drawing covers earlier drawing. Every beginDraw/beginLayer call is paired
	 * with its end call inside the same branch.
	 */
	public static void updateEntities() {
		GameUnit unitList;

		if(GameUnit.keyLocked) {
			int mapW = GameUnit.getMapWidth();
			int mapH = GameUnit.getMapHeight();

			for(int y = 0; y < mapH; ++y) {
				for(int x = 0; x < mapW; ++x) {
					// Neighbour mask: 1 = above, 16 = below, 64 = left, 4 = right
					int tile_condition = 0;
					// Only tiles with flag 32 get an overlay; neighbours count if they have flag
					// 32 or 78. A tile with such neighbours above and to the right gets mask 1 | 4
					// = 5.
					if(GameUnit.hasFlag(GameUnit.terrainAt(x, y), 32)) {
						if(GameUnit.hasFlag(GameUnit.terrainAt(x, y - 1), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x, y - 1), 78)) {
							tile_condition = 1;
						}

						if(GameUnit.hasFlag(GameUnit.terrainAt(x, y + 1), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x, y + 1), 78)) {
							tile_condition |= 16;
						}

						if(GameUnit.hasFlag(GameUnit.terrainAt(x - 1, y), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x - 1, y), 78)) {
							tile_condition |= 64;
						}

						if(GameUnit.hasFlag(GameUnit.terrainAt(x + 1, y), 32)
								|| GameUnit.hasFlag(GameUnit.terrainAt(x + 1, y), 78)) {
							tile_condition |= 4;
						}

						// The first of the nine rules whose mask equals tile_condition exactly
						// supplies the frame; a mask with no rule draws nothing.
						for(int rule = 0; rule < 9; ++rule) {
							if(tile_condition == ConnectionTable.rules[rule][0]) {
								int screenX = GameUnit.worldToScreenX(GameUnit.toPixelX(x, y));
								int screenY = GameUnit.worldToScreenY(GameUnit.toPixelY(x, y));
								Engine.beginDraw();
								Engine.beginTileDraw();
								Action tileSprite = Engine.slotViews[14];
								tileSprite.paintFrame(GLLib.graphics, ConnectionTable.rules[rule][1], screenX, screenY, 0);
								Engine.endDraw();
								Engine.endTileDraw();
								break;
							}
						}
					}
				}
			}

			if(GameUnit.busy) {
				GameUnit.busy = false;
			}
		}

		// Units of list 1 flagged with status 4 are skipped in every pass below.
		unitList = unitLists[1];
		Engine.beginLayer(2);

		for(; unitList != null; unitList = unitList.next) {
			if(unitList.kind == 3 && !unitList.hasStatusFlag(4)) {
				unitList.drawSelection();
			}
		}

		Engine.endLayer(2);
		if(!Engine.isDetailHidden()) {
			for(unitList = unitLists[1]; unitList != null; unitList = unitList.next) {
				// Kind 2 always uses marker frame 0 and kind 4 uses frame 1. A highlighted kind 4
				// unit outside the idle state also gets frame 3 painted beneath it.
				if(!unitList.hasStatusFlag(4) && (unitList.kind == 4 || unitList.kind == 2)) {
					unitList.updateScreenPos();
					Action marker = Engine.slotViews[23];
					int markerFrame;
					if(unitList.kind == 2) {
						markerFrame = 0;
					} else if(unitList.kind == 4 && !Engine.isIdleState() && unitList.isHighlighted()) {
						Engine.beginDraw();
						marker.paintFrame(Engine.graphics, 3, unitList.anchorX, unitList.anchorY, 0);
						markerFrame = 1;
						Engine.endDraw();
					} else {
						markerFrame = 1;
					}

					Engine.beginDraw();
					marker.paintFrame(Engine.graphics, markerFrame, unitList.anchorX, unitList.anchorY, 0);
					Engine.endDraw();
					// The marker's frame rectangle is computed in fixed point from posX/posY,
					// converted back to whole units and registered, so the marker's hit area
					// follows the unit's position.
					int[] rect = GameUnit.pathX;
					int unitX = unitList.posX;
					int unitY = unitList.posY;
					marker.getFrameRect(rect, markerFrame, GLLib.toFixed(unitX), GLLib.toFixed(unitY), 0, false, false);
					rect[0] = GLLib.fromFixed(rect[0]);
					rect[1] = GLLib.fromFixed(rect[1]);
					rect[2] = GLLib.fromFixed(rect[2]);
					rect[3] = GLLib.fromFixed(rect[3]);
					GameUnit.registerBounds(rect);
				}
			}
		}

		Engine.beginLayer(1);
		for(int list = 0; list < 2; ++list) {
			for(unitList = unitLists[list]; unitList != null; unitList = unitList.next) {
				if(!unitList.hasStatusFlag(4)) {
					// bounds must be refreshed before isValidLayout reads them; units whose layout
					// check fails are not drawn at all.
					unitList.updatePart(3);
					if(Engine.isValidLayout(unitList.bounds)) {
						unitList.updateScreenPos();
						Engine.applyArray(GameUnit.pathX);
						switch(unitList.kind) {
							case 2: {
								boolean drawDebug = Engine.debugDraw;
								if(unitList.isIdle()) {
									// An idle kind 2 unit is forced onto the frame stored in
									// stats[7].
									unitList.getSprite().frame = unitList.stats[7];
								}

								unitList.drawBody();
								break;
							}
							case 3: {
								boolean drawDebug = Engine.debugDraw;
								if(unitList.isType18() && unitList.hasStatusFlag(512)) {
									unitList.drawSelection();
								}

								if(!Engine.isDetailHidden() && !unitList.isBusy() && !unitList.isFinished()
										&& !unitList.hasStatusFlag(512)
										&& (!unitList.isWall() || !unitList.isInUpperGroup())) {
									// Flag 32768 suppresses the level frame for exactly one pass:
									// it is cleared here and the frame is drawn again on the next
									// pass.
									if(unitList.hasStatusFlag(16384)) {
										unitList.clearFlags(16384);
									}

									if(unitList.hasStatusFlag(32768)) {
										unitList.clearFlags(32768);
									} else {
										Action spr = unitList.getSprite();
										// Frames are grouped by category with offsets 0, 10 and
										// 20, indexed by level - 1. A level 2 unit in the +10
										// group draws frame 11; units matching no category draw
										// frame 0.
										int frame = 0;
										if(unitList.isWallRowB()) {
											frame = unitList.getLevel() + 10 - 1;
										} else if(unitList.isWallRowA()) {
											frame = unitList.getLevel() + 0 - 1;
										} else if(unitList.isResourceLow()) {
											frame = unitList.getLevel() + 0 - 1;
										} else if(unitList.isHarvestingAlt()) {
											frame = unitList.getLevel() + 20 - 1;
										} else if(unitList.isResource() && unitList.getSpriteId() >= 10
												&& unitList.getSpriteId() <= 19) {
											frame = unitList.getLevel() + 10 - 1;
										} else if(unitList.isVehicleLike() || unitList.isType10()) {
											frame = unitList.getLevel() - 1;
										}

										Engine.beginDraw();
										unitList.updateScreenPos();
										int worldX = unitList.anchorX;
										int worldY = unitList.anchorY;
										// Enabled units are drawn raised by stats[2]; the host
										// view below uses the same offset.
										int drawY = unitList.isEnabled() ? worldY - unitList.stats[2] : worldY;
										spr.paintFrame(GLLib.graphics, frame, worldX, drawY, 0);
										Engine.endDraw();
									}
								}

								if(GameUnit.activeObject == unitList && GameUnit.overlayView != null) {
									GameUnit active = GameUnit.activeObject;
									if(active.isInfantryLike()) {
										int tileW = Engine.scaleToScreen(36);
										Engine.scaleToScreen(24);
										// The ring is twice the body width, narrowed by 6 per unit
										// of stats[2] when enabled, with height scaled by 48/72. A
										// body width of 36 gives a 72 by 48 ring. The outer ring
										// is white and the inner one, sized from body height, is
										// red.
										int ringW = active.getBodyWidth() << 1;
										if(active.isEnabled()) {
											ringW -= active.stats[2] * 6;
										}

										int ringH = ringW * 48 / 72;
										int worldX = active.anchorX;
										int worldY = active.anchorY;
										int screenX = Engine.scaleToScreen(worldX);
										int screenY = Engine.scaleToScreen(worldY);
										int ringX = tileW * active.getTileWidth() + screenX;
										GameUnit.drawRing(ringX, screenY, ringW, ringH, 4, 16777215);
										int bodyH = active.getBodyHeight();
										if(bodyH > 0) {
											int innerW = bodyH << 1;
											if(active.isEnabled()) {
												innerW -= active.stats[2] * 6;
											}

											GameUnit.drawRing(ringX, screenY, innerW, innerW * 48 / 72, 4, 16711680);
										}
									}

									GameUnit.placeViewAt(GameUnit.overlayView, GameUnit.activeObject.anchorX,
											GameUnit.activeObject.anchorY, 0);
									int spriteId = GameUnit.overlayView.getSpriteId();
									int frameIndex = GameUnit.overlayView.getFrameIndex();
									GameUnit.drawFrame(GameUnit.overlayView.getSprite(), GameUnit.pathX, spriteId,
											frameIndex, GameUnit.activeObject.posX, GameUnit.activeObject.posY, 0);
								}

								if(unitList.isEnabled()) {
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY - unitList.stats[2];
									GameUnit.placeViewAt(unitList.host, worldX, worldY, unitList.host.palette);
								} else {
									unitList.drawBody();
								}

								unitList.drawOverlays();
								if(!Engine.hideProgress) {
									// The bar is filled in percent as elapsed * 100 / total, and
									// the label shows the remaining time. With elapsed 30 and
									// total 120 the bar is 25 percent full and the label is built
									// from 90.
									if(unitList.isBusy() && !unitList.isStateThree()) {
										int barX = unitList.anchorX + unitList.getTileWidth() * 36;
										unitList.updatePart(3);
										int barY = GameUnit.worldToScreenY(unitList.bounds[1]) - 24;
										Engine.beginDraw();
										Engine.drawText(3, 73, barX, barY);
										int elapsed = unitList.getElapsedSeconds();
										int total = unitList.getUpgradeCost();
										Engine.drawSprite(3, 73, 74, elapsed * 100 / total, barX, barY, true);
										String label = Engine.getText(total - elapsed, true);
										Engine.drawLabel(Engine.graphics, label, 3, 75, false, barX, barY);
										Engine.endDraw();
									}

									if(unitList.isType4() && Engine.level >= 0 && Engine.isIdleState()) {
										int barX = unitList.anchorX + unitList.getTileWidth() * 36;
										unitList.updatePart(3);
										int barY = GameUnit.worldToScreenY(unitList.bounds[1]) - 24;
										Engine.beginDraw();
										Engine.drawText(3, 73, barX, barY);
										int levelTime = Engine.computeLevelTime(Engine.level, Engine.difficulty);
										// Current time is turned into whole seconds before
										// lastTimerMillis is subtracted, so this value is compared
										// as a count of seconds.
										int elapsed = (int)(Engine.getTimeMillis() / 1000L - Engine.lastTimerMillis);
										Engine.drawSprite(3, 73, 74, elapsed * 100 / levelTime, barX, barY, true);
										String label = Engine.getText(levelTime - elapsed, true);
										Engine.drawLabel(Engine.graphics, label, 3, 75, false, barX, barY);
										Engine.endDraw();
									}

									if(Engine.isIdleState() && (unitList.isType18() || unitList.isType11())
											&& !unitList.isDone() && !unitList.isBusy()
											&& !unitList.isFinished()) {
										int barX = unitList.anchorX + unitList.getTileWidth() * 36;
										unitList.updatePart(3);
										int barY = GameUnit.worldToScreenY(unitList.bounds[1]) - 24;
										Engine.beginDraw();
										Engine.drawText(5, 61, barX, barY);
										String label;
										if(unitList.isType18()) {
											// Layout mode 17 reverses the two numbers and uses its
											// own separator in place of "/".
											label = Engine.layoutMode == 17
													? (new StringBuffer()).append(Engine.sumUpgradeCost()).append("\u0406")
															.append(Engine.calcTotalValue()).toString()
													: (new StringBuffer()).append(Engine.calcTotalValue()).append("/")
															.append(Engine.sumUpgradeCost()).toString();
										} else {
											int bonus = Engine.computeBonus();
											int total = Engine.computeTotal();
											label = Engine.layoutMode == 17
													? (new StringBuffer()).append(bonus).append("\u0406").append(total)
															.toString()
													: (new StringBuffer()).append(total).append("/").append(bonus)
															.toString();
										}

										Engine.drawLabel(Engine.graphics, label, 5, 62, false, barX, barY);
										Engine.endDraw();
									}
								}

								if(!Engine.isIdleState() && unitList.stats[11] > 0 && !unitList.isFinished()) {
									int tileW = Engine.scaleToScreen(36);
									int tileH = Engine.scaleToScreen(24);
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY;
									int screenX = Engine.scaleToScreen(worldX);
									int screenY = Engine.scaleToScreen(worldY);
									GameUnit.drawBar(tileW * unitList.getTileWidth() + screenX - 15,
											screenY - tileH * unitList.getTileHeight(), 30, 4, unitList.stats[6],
											unitList.getBuildTime());
								}

								// stats[20] rises by 4 per pass and lifts the text. On the pass
								// where it passes 90 (after 23 steps it is 92), both counters
								// reset and the break leaves the switch, so nothing is drawn that
								// pass.
								if(unitList.stats[19] != 0) {
									unitList.stats[20] += 4;
									if(unitList.stats[20] > 90) {
										unitList.stats[19] = 0;
										unitList.stats[20] = 0;
										break;
									}

									String text = "";
									// Only types 20 and 7 get wording; any other type draws an
									// empty string. Layout mode 15 puts the word before the
									// number.
									if(unitList.isType20()) {
										text = Engine.layoutMode == 15
												? (new StringBuffer()).append(Engine.getLocalizedText(109)).append(" +")
														.append(Engine.formatScore(unitList.stats[21])).toString()
												: (new StringBuffer("+")).append(Engine.formatScore(unitList.stats[21]))
														.append(" ").append(Engine.getLocalizedText(109)).toString();
									} else if(unitList.isType7()) {
										text = Engine.layoutMode == 15
												? (new StringBuffer()).append(Engine.getLocalizedText(110)).append(" +")
														.append(Engine.formatScore(unitList.stats[21])).toString()
												: (new StringBuffer("+")).append(Engine.formatScore(unitList.stats[21]))
														.append(" ").append(Engine.getLocalizedText(110)).toString();
									}

									int tileW = Engine.scaleToScreen(36);
									int tileH = Engine.scaleToScreen(24);
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY;
									int screenX = Engine.scaleToScreen(worldX);
									int screenY = Engine.scaleToScreen(worldY);
									int textX = screenX + tileW * unitList.getTileWidth();
									int textY = screenY - (unitList.getTileHeight() + 5) * tileH
											- unitList.stats[20] - 30;
									Engine.selectPanel1();
									Engine.font.setPalette(2);
									Engine.font.drawString(Engine.graphics, text, textX, textY, 3);
								}
								break;
							}
							case 4: {
								boolean drawDebug = Engine.debugDraw;
								unitList.drawBody();
								// Bar drawn 30 by 4, centred on the unit and raised by the scaled
								// 50, filled as stats[3] out of stats[4]; state 6 hides it.
								if(!Engine.isIdleState() && unitList.stats[17] > 0 && unitList.state != 6) {
									int offsetY = Engine.scaleToScreen(-50);
									int worldX = unitList.anchorX;
									int worldY = unitList.anchorY;
									GameUnit.drawBar(Engine.scaleToScreen(worldX) - 15, offsetY + Engine.scaleToScreen(worldY),
											30, 4, unitList.stats[3], unitList.stats[4]);
								}
								break;
							}
							case 5:
								// The value from stats[6] is applied only for this unit's drawing
								// and set back to 0 afterwards, so it does not carry over to the
								// next unit.
								Engine.setVolume(unitList.stats[6]);
								unitList.drawBody();
								if(unitList.isPhase1() || unitList.isPhase2() || unitList.isPhase4()) {
									unitList.placeView(unitList.drawable, 0);
								}

								Engine.setVolume(0);
								break;
							case 6: {
								boolean drawDebug = Engine.debugDraw;
								unitList.drawBody();
								break;
							}
							case 7:
								// Same bracketing as kind 5, using stats[4].
								Engine.setVolume(unitList.stats[4]);
								unitList.drawBody();
								Engine.setVolume(0);
								break;
							case 8: {
								boolean drawDebug = Engine.debugDraw;
								unitList.drawBody();
								// The extra view is placed only when stats[0] is 51 and a drawable
								// exists.
								if(unitList.stats[0] == 51 && unitList.drawable != null) {
									unitList.placeView(unitList.drawable, 0);
								}
								break;
							}
							default:
								break;
						}
					}
				}
			}
		}

		Engine.endLayer(1);
	}

	/**
	 * Each list is emptied by unlinking its head over and over; the loop ends only once unlink
	 * leaves unitLists[e] null.
	 */
	public static void releaseAll() {
		for(int e = 0; e < 2; ++e) {
			while(unitLists[e] != null) {
				unitLists[e].unlink();
			}
		}
	}
}
