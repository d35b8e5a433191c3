import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {

    private static boolean running2;
    private static boolean ready;
    private static long startTime;
    private static long elapsedTime;
    private static Image backImage;
    private static int cursor2;
    private static byte[] stateBytes;
    private static byte[] absInt;
    private static int cacheCursor;
    private static byte[] charWidths;
    private static short[] glyphIndex;
    private static int counter4;
    private static int offset;
    private static int baseIndex;
    private static byte modeCode;
    private static int lineHeight;
    private static byte[][] tileRows;
    private static byte[][] collisionMap;
    private static String helpText;
    private static int[] pendingOps;
    private static long frameTime2;
    private static int eventMask;
    private static Image[] tileImages;
    private static short[][] bgLayer;
    public static short cameraScale;
    public static int screenHeight;
    public static short[][] levelData;
    public static int gameState;
    private static int animationStep;
    private static Sprite2[] sprites;
    public static byte[] exits;
    private static Sprite activeSprite2;
    private static int startX;
    private static int startY;
    private static byte musicTrack;
    private static short dragX;
    private static short dragY;
    private static short velocityX2;
    private static short velocityY;
    private static short offsetX3;
    private static short offsetX4;
    private static short minX;
    public static short minY2;
    private static short itemWidth;
    private static short itemHeight;
    private static int centerX2;
    private static int bottomY;
    private static int marginBottom;
    public static short groundY;
    public static short cameraX4;
    public static short cameraY2;
    private static short prevCameraX;
    private static short prevCameraY;
    private static int hideFlags;
    private static int anchorX;
    private static int anchorY;
    private static int blinkTicks;
    private static short[] itemSlots;
    private static int frameCount;
    public static boolean hasSelection;
    private static boolean altHidden;
    private static byte itemSpeed;
    private static boolean altMode;
    private static boolean transitioning;
    private static boolean layoutDirty;
    private static boolean borderVisible;
    private static byte pendingSound;
    private static int clearScreen;
    private static int bonusLimit;
    public static boolean dirty4;
    private static int soundFlags;
    private static BattleScreen controller;
    public static int viewWidth;
    public static int viewHeight;

    private static void updateCamera(long elapsed) {
        int focusX, focusY, targetX, targetY;

        // Camera Mode Logic
        if (isFlag(64)) {
        	if(isState((byte) 0)) {
                if(isFlag(128)) {
                	// Pan mode moves the camera toward dragX/dragY at velocityX2/velocityY units
                	// per second. offsetX4 and offsetX3 keep the milliseconds not yet turned into
                	// whole units, so slow pans still advance. For example, at velocity 50 and 30
                	// ms the camera moves 1 unit, and 10 ms carry over to the next call.
                	long addedTime = elapsed;
        			short dx = velocityX2;
        			short dy = velocityY;
        			offsetX4 = (short) (offsetX4 + addedTime);
        			offsetX3 = (short) (offsetX3 + addedTime);
        			int deltax = dx * offsetX4 / 1000;
        			int deltay = dy * offsetX3 / 1000;
        			offsetX4 = dx != 0 ? (short) (offsetX4 - (short) (deltax * 1000 / dx)) : 0;
        			offsetX3 = dy != 0 ? (short) (offsetX3 - (short) (deltay * 1000 / dy)) : 0;
        			cameraX4 += deltax;
        			cameraY2 += deltay;
        			int test1, test2;
        			// An axis counts as arrived once it reaches or passes its target, or when its
        			// velocity is zero. The camera snaps to the drag point only when both axes
        			// have arrived.
        			if (velocityX2 < 0) {
        				if (dragX < cameraX4) {
        					test1 = 0;
        				} else {
        					test1 = 1;
        				}
        			} else {
        				if (velocityX2 <= 0 || dragX <= cameraX4) {
        					test1 = 1;
        				} else {
        					test1 = 0;
        				}
        			}
        			if (velocityY < 0) {
        				if (dragY < cameraY2) {
        					test2 = 0;
        				} else {
        					test2 = 1;
        				}
        			} else {
        				if (velocityY <= 0 || dragY <= cameraY2) {
        					test2 = 1;
        				} else {
        					test2 = 0;
        				}
        			}
        			if (test1 == 1 && test2 == 1) {
        				cameraX4 = dragX;
        				cameraY2 = dragY;
        				if (isFlag(256)) {
        					scheduleEvent((short) 2408, 0, null);
        					clearCameraFlag(256);
        				}
        				clearCameraFlag(128);
        			}
        		}
            }
        	else {
        		if (!isState((byte) 0) && activeSprite2 != null) {
            		if (isState((byte) 1)) {
            			// local copy so the snap below does not affect the shake and scroll updates
            			long blend = elapsed;
            			int animNum = activeSprite2.getAnimation();
            			if (!isGameOver() && animNum != 10 && animNum != 9 && animNum != 11) {
            				if (animNum == 24) {
                                focusX = itemWidth / 2;
                                focusY = itemHeight / 2;
                                blend = 300;
                            } else {
                                if (animNum == 22) {
                                    focusX = itemWidth / 2;
                                    focusY = itemHeight / 2;
                                } else {
                                    focusX = animNum != 25 && animNum != 21
                                            ? (activeSprite2.isFacingLeft() ? centerX2 : itemWidth - centerX2)
                                            : itemWidth / 2;
                                    focusY = bottomY;
                                }
                            }
            				
            			} else {
                            focusX = itemWidth / 2;
                            focusY = (itemHeight + activeSprite2.getBoundsHeight()) / 2;
                        } 
            			// blinkTicks holds last call's animation, with -1 meaning none. The anchor
            			// is taken from the new focus only when there is no previous animation, on
            			// animation 24, or once the animation has stayed the same for two calls.
            			// On the first call after a change the old anchor is still used.
            			if (blinkTicks == -1 || animNum == 24 || animNum == blinkTicks) {
            				anchorX = focusX;
            				anchorY = focusY;
            			}
            			blinkTicks = animNum;
            			prevCameraX = cameraX4;
            			prevCameraY = cameraY2;
            			targetX = (short) (activeSprite2.posX - anchorX);
            			targetY = (short) (activeSprite2.posY - anchorY);
            			// While animation 3 or 4 puts the sprite above groundY, the camera keeps
            			// the ground line fixed instead of following upward.
            			if ((animNum == 3 || animNum == 4) && activeSprite2.posY < groundY) {
            				targetY = (short) (groundY - anchorY);
            			}
            			if (blend >= 300) {
            				cameraX4 = (short) targetX;
            				cameraY2 = (short) targetY;
            			} else {
            				// Linear blend over 300 ms. For example, with blend 100, target 90 and
            				// previous 0, the result is (100*90 + 200*0)/300 = 30.
            				cameraX4 = (short) ((blend * targetX + (300 - blend) * prevCameraX) / 300);
            				cameraY2 = (short) ((blend * targetY + (300 - blend) * prevCameraY) / 300);
            			}
            		
            			// These clamps keep the sprite's bottom and top within marginBottom of the
            			// view edges. The top check runs last, so it wins when both cannot hold.
            			targetY = (short) (activeSprite2.getBottom() - itemHeight + marginBottom);
            			if (targetY > cameraY2) {
            				cameraY2 = (short) targetY;
            			}
            			targetY = (short) (activeSprite2.getTop() - marginBottom);
            			if (targetY < cameraY2) {
            				cameraY2 = (short) targetY;
            			} 
            			
            		} else {
            			if(isState((byte) 2)) {
            				prevCameraX = cameraX4;
                			prevCameraY = cameraY2;
                			targetX = (short) (activeSprite2.getCenterX() - (itemWidth >> 1));
                			targetY = (short) (activeSprite2.getCenterY() - (itemHeight >> 1));
                			if (elapsed >= 300) {
                				cameraX4 = (short) targetX;
                				cameraY2 = (short) targetY;
                			} else {
                				cameraX4 = (short) ((targetX * elapsed + (300 - elapsed) * prevCameraX) / 300);
                				cameraY2 = (short) ((targetY * elapsed + (300 - elapsed) * prevCameraY) / 300);
                			}
                		} else if(isState((byte) 3)) {
                			prevCameraX = cameraX4;
                			prevCameraY = cameraY2;
                			targetX = (short) (activeSprite2.getCenterX() - (itemWidth >> 1));
                			targetY = (short) (controller.getPosY() - bottomY);
                			// This step ignores elapsed time and moves three quarters of the way
                			// each call. For example, from 0 toward 100 the camera goes to 75.
                			cameraX4  = (short) ((prevCameraX + (targetX * 3)) >> 2);
                			cameraY2 = (short) ((prevCameraY + (targetY * 3)) >> 2);
                		}
            		}
            	}
        	}

            if (isFlag(32) && !transitioning) {
                // Shake amplitude is random up to startX/startY. hideFlags accumulates time and
                // acts as the phase, and the cosine product is divided by 4096.
                int scaleX = randomBetween(0, startX);
                int scaleY = randomBetween(0, startY);
                randomBetween(0, startY);
                hideFlags += elapsed;
                int effectAnimation = randomBetween(-8, 8);
                cameraX4 += (scaleX * cosDegrees((hideFlags * effectAnimation >> 3) << 2)) >> 12;
                cameraY2 += (scaleY * cosDegrees((hideFlags * effectAnimation >> 3) << 2)) >> 12;
            }

            if (isFlag(1)) {
                int maxOffsetX, maxOffsetY;
                maxOffsetX = Sprite.originX - itemWidth;
                maxOffsetY = Sprite.originY - itemHeight;
                // The camera is clamped to [minX, Sprite.originX - itemWidth], and likewise
                // vertically. The low bound is checked first.
                if ((cameraX4 < minX) || (cameraX4 > maxOffsetX)) {
            		if (cameraX4 < minX) {
            			cameraX4 = minX;
            		} else if (cameraX4 > maxOffsetX) {
            			cameraX4 = (short) maxOffsetX;
            		}
                }
                if ((cameraY2 < minY2) || (cameraY2 > maxOffsetY)) {
                	if (cameraY2 < minY2) {
                		cameraY2 = minY2;
                	} else if (cameraY2 > maxOffsetY) {
                		cameraY2 = (short) maxOffsetY;
                	}
                }
                // The negated camera offset, relative to the play-area origin, becomes the scroll
                // target.
                setTarget(-cameraX4 + minX, -cameraY2 + minY2, 0);
                updateMove(elapsed);
            }

            applyOffset();
            updateDrawCoords();
        }

        // The view rectangle is published on every call, even when flag 64 leaves the camera
        // unchanged.
        Sprite.viewLeft = cameraX4;
        Sprite.viewTop = cameraY2;
        Sprite.viewRight = (short)(cameraX4 + itemWidth);
        Sprite.viewBottom = (short)(cameraY2 + itemHeight);

    }
    
    public static void followTarget() {
    	// Passing 300 ms makes both blends jump straight to their targets. State 3 still moves
    	// only three quarters of the way.
    	updateCamera(300);
    }
    
    public static void setOffset(int x, int y) {
    	cameraX4 = (short) x;
    	cameraY2 = (short) y;
    }
    
    public static void resetState4() {
    	pendingSound = 0;
    	clearScreen = 0;
    	altMode = false;
    	altHidden = false;
    	hasSelection = false;
    	borderVisible = false;
    	frameCount = -1;
    	transitioning = false;
    	layoutDirty = false;
    	dirty4 = false;
    	for (int i = 0; i < itemSlots.length; i++) {
    		itemSlots[i] = 0;
    	}
    }
    
    /**
     * itemSlots holds records of 11 shorts per bar. They are 0 x, 1 y, 2 width, 3 height, 4-5
     * speed per second, 6-7 target size, 8-9 leftover milliseconds and 10 flags. The flags are 1
     * visible, 2 width animating and 4 height animating.
     */
    private static void setFlag(int index, int mask) {
    	itemSlots[index*11+10] |= mask;
    }
    
    private static void clearFlag(int index, int mask) {
    	itemSlots[index*11+10] &= ~mask;
    }
    
    private static boolean hasFlag(int index, int mask) {
    	if ((itemSlots[index*11+10] & mask) > 0) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isItemActive(int index) {
    	return hasFlag(index, 1);
    }
    
    private static void initSprite(int index, int x, int y, int width, int height, int endX, int endY, long speed) {
    	short targetW = (short) endX;
    	short targetH = (short) (endY - y);
    	if (width < 0) {
    		x = width;
    	}
    	if (height < 0) {
    		y += height;
    	}
    	int absWidth = toUnits(width);
    	int absHeight = toUnits(height);
    	itemSlots[index*11  ] = (short) x;
    	itemSlots[index*11+1] = (short) y;
    	itemSlots[index*11+2] = (short) absWidth;
    	itemSlots[index*11+3] = (short) absHeight;
    	itemSlots[index*11+6] = (short) toUnits(targetW);
    	itemSlots[index*11+7] = (short) toUnits(targetH);
    	itemSlots[index*11+8] = itemSlots[9] = 0;
    	short deltaW = (short) (targetW - width);
    	short deltaH = (short) (targetH - height);
    	// Speed is the size change spread over speed milliseconds. For example, 75 units over 500
    	// ms gives 150 per second.
    	itemSlots[index*11+4] = (short) (deltaW * 1000 / speed);
    	itemSlots[index*11+5] = (short) (deltaH * 1000 / speed);
    	setFlag(index, 2);
    	setFlag(index, 4);
    }
    
    private static void paintSprites(Graphics graphics) {
    	for (int i = 0; i < 2; i++) {
    		if (hasFlag(i, 1)) {
    			graphics.setColor(0, 0, 0);
        		drawBar(graphics, itemSlots[i*11], itemSlots[i*11+1], itemSlots[i*11+2], itemSlots[i*11+3]);
    		}
    	}
    	if(altMode) {
    		// The text box sits inside the 75-high bottom bar: 10 in, 65 high, with 10 margin on
    		// each side. A true return marks the page as finished, and updateMenuTimer then raises
    		// event 112.
    		altHidden = drawWrappedPage(graphics, frameCount, 10, viewHeight - 75, viewWidth - 20, 65, clearScreen, 3);
    	}	
    }
    
    public static void beginMode(int mode) {
    	resetState4();
    	showBorders();
    	setMode(mode);
    	transitioning = true;
    }
    
    private static void setMode(int mode) {
    	frameCount = mode;
    	hasSelection = true;
    	clearScreen = 0;
    	// Scroll step per tick is the number of text lines that fit in the 65-high box. For
    	// example, lineHeight 13 gives 5. lineHeight must be non-zero, and above 65 the step is 0.
    	itemSpeed = (byte) (65 / lineHeight);
    	loadStateTable((byte) 4);
    }
    
    private static void showBorders() {
    	// The top bar grows from 0 to 75 high. The bottom bar starts at viewHeight and grows to a
    	// height of -75, so it extends upward by 75.
    	initSprite(0, 0, 0, viewWidth, 0, viewWidth, 75, 500);
    	setFlag(0, 1);
    	initSprite(1, 0, viewHeight, viewWidth, 0, viewWidth, (viewHeight-75), 500);
    	setFlag(1, 1);
    	layoutDirty = true;
    }
    
    private static void updateMenuTimer() {
    	if (altMode) {
    		if (!altHidden) {
    			clearScreen += itemSpeed;
    		} else {
    			scheduleEvent((short) 112, 0, null);
    		}
    	}
    }
    
    public static void hideBorders() {
    	// This reverses showBorders. Both bars shrink back to 0 over 500 ms.
    	initSprite(0, 0, 0, viewWidth, 75, viewWidth, 0, 500);
    	initSprite(1, 0, viewHeight, viewWidth, -75, viewWidth, viewHeight, 500);
    	borderVisible = true;
    }
    
    private static void finishHide() {
    	if (altMode) {
			altMode = false;
			dirty4 = false;
			// A message opened through beginMode slides its bars away. One opened without the
			// transition only drops the selection.
			if(transitioning) {
				hideBorders();
			} else {
				hasSelection = false;
			}
			transitioning = false;
		}
    }
    
    public static boolean isTransitioning() {
    	return transitioning;
    }
    
    private static void updateSprites(long elapsed) {
    	boolean idle = true;
    	// Only the two bar records, 0 and 1, are animated and drawn.
    	for (int i = 0; i < 2; i++) {
    		if (hasFlag(i, 2) || hasFlag(i, 4)) {
    			short vx = itemSlots[i*11+4];
    			short vy = itemSlots[i*11+5];
    			itemSlots[i*11+8] += elapsed;
    			itemSlots[i*11+9] += elapsed;
    			int deltax = vx * itemSlots[i*11+8] / 1000;
    			int deltay = vy * itemSlots[i*11+9] / 1000;
    			itemSlots[i*11+8] = vx != 0 ? (short) (itemSlots[i*11+8] - (short) (deltax * 1000 / vx)) : 0;
    			itemSlots[i*11+9] = vy != 0 ? (short) (itemSlots[i*11+9] - (short) (deltay * 1000 / vy)) : 0;
    			boolean xok = itemSlots[i*11+2] <= itemSlots[i*11+6];
    			boolean yok = itemSlots[i*11+3] <= itemSlots[i*11+7];
    			if (xok) {
    				if (hasFlag(i, 2)) {
    					itemSlots[i*11+2] += toUnits(deltax);
    					if (itemSlots[i*11+2] >= itemSlots[i*11+6]){
    						if (deltax < 0) {
        						itemSlots[i*11  ] += deltax + (itemSlots[i*11+2] - itemSlots[i*11+6]);
        					}
    						itemSlots[i*11+2] = itemSlots[i*11+6];
        					clearFlag(i, 2);
    					} else if (deltax < 0) {
    						itemSlots[i*11  ] += deltax;
    					}	
    				}
    			} else {
    				if (hasFlag(i, 2)) {
    					itemSlots[i*11+2] -= toUnits(deltax);
    					if (itemSlots[i*11+2] <= itemSlots[i*11+6]){
    						if (deltax < 0) {
    							itemSlots[i*11  ] += deltax - (itemSlots[i*11+2] - itemSlots[i*11+6]);
        					}
    						itemSlots[i*11+2] = itemSlots[i*11+6];
    						clearFlag(i, 2);
    					} else if (deltax > 0) {
    						itemSlots[i*11  ] += deltax;
    					}	
    				}
    			}
    			if (yok) {
    				if (hasFlag(i, 4)) {
    					itemSlots[i*11+3] += toUnits(deltay);
    					if (itemSlots[i*11+3] >= itemSlots[i*11+7]){
    						if (deltay < 0) {
        						itemSlots[i*11+1] += deltay + (itemSlots[i*11+3] - itemSlots[i*11+7]);
        					}
    						itemSlots[i*11+3] = itemSlots[i*11+7];
    						clearFlag(i, 4);
    					} else if (deltay < 0) {
    						itemSlots[i*11+1] += deltay;
    					}	
    				}
    			} else {
    				if (hasFlag(i, 4)) {
    					itemSlots[i*11+3] -= toUnits(deltay);
    					if (itemSlots[i*11+3] <= itemSlots[i*11+7]){
    						if (deltay < 0) {
        						itemSlots[i*11+1] += deltay - (itemSlots[i*11+3] - itemSlots[i*11+7]);
        					}
    						itemSlots[i*11+3] = itemSlots[i*11+7];
    						clearFlag(i, 4);
    					} else if (deltay > 0) {
    						itemSlots[i*11+1] += deltay;
    					}	
    				}
    			}
    			idle = false;
    		}
    	}
    	// While the bars move, the play area is recomputed between the top bar height (record 0)
    	// and the bottom bar height (record 1, slot 14).
    	if (layoutDirty && !idle) {
    		minX = 0;
    		minY2 = itemSlots[3];
    		itemWidth = (short) viewWidth;
    		itemHeight = (short) (viewHeight - itemSlots[3] - itemSlots[14]);
    		computeSteps();
    	}
    	// Text mode starts only after both bars have stopped and a selection is pending.
    	altMode = hasSelection && idle;
    	// Once the hide animation finishes, all bar state is cleared and normal play resumes. Flag
    	// 8192 is set again here after queueMessage cleared it.
    	if (borderVisible && idle) {
    		if (pendingSound != 0) {
    			// Sound 45 is skipped only when GameScreen is moving up and its pendingId equals
    			// the recorded pendingSound.
    			if ((!GameScreen.isMovingUp() || GameScreen.pendingId != pendingSound)) {
    				GameScreen.playSound((short) 45, (short) 0, 10, null);
    			}
    			pendingSound = 0;
    		}
    		clearFlag(0, 1);
    		clearFlag(1, 1);
    		resetState4();
    		initBounds();
    		if(hasOverlay()) {
    			if(controller.getState() == 0 || controller.getState() == 1 ) {
    				musicTrack = 3;
    			} else {
    				controller.syncIconPosition();
    			}
    		} else {
    			musicTrack = 1;
    		}
    		layoutDirty = false;
    		if(gameState != 9) reloadAnim();
    		setFlags(8192);
    	}
    }
    
    public static boolean isState2(int i1) {
		// Returns true only when none of the given bits have been raised yet.
		return (bonusLimit & i1) == 0;
	}
    
    public static void applyEvent(int event) {
    	queueMessage(event);
    }
    
    public static void raiseEvent(int flag) { // raise an event flag once and queue its message
    	// Each flag queues its message once. Later raises are ignored until bonusLimit is cleared
    	// elsewhere. applyEvent queues without this check.
    	if(isState2(flag)) {
    		bonusLimit |= flag;
    		queueMessage(flag);
    	}
    }
    
    private static void queueMessage(int flag) {
    	int messageId;
    	switch(flag) {
    		case 16777216:  
    			messageId = 143;
    			break;
    		case 67108864:
    			messageId = 130;
    			break;
    		case 1:  
    			messageId = 113;
    			break;
    		case 2048:  
    			messageId = 131;
    			break;
    		case 4096:  
    			messageId = 132;
    			break;
    		case 8192:  
    			messageId = 133;
    			break;
    		case 512:  
    			messageId = 116;
    			break;
    		case 64:  
    			messageId = 124;
    			break;
    		case 1024:  
    			messageId = 136;
    			break;
    		case 32768:  
    			messageId = 129;
    			break;
    		case 8:  
    			messageId = 107;
    			break;
    		case 131072:  
    			messageId = 127;
    			break;
    		case 65536:  
    			messageId = 108;
    			break;
    		case 2:  
    			messageId = 114;
    			break;
    		case 32:  
    			messageId = 123;
    			break;
    		case 16:  
    			messageId = 122;
    			break;
    		case 16384:  
    			messageId = 128;
    			break;
    		case 256:  
    			messageId = 120;
    			break;
    		case 128:  
    			messageId = 119;
    			break;
    		case 4:  
    			messageId = 115;
    			break;
    		case 1048576:
    		case 524288:  
    		case 262144:
    			messageId = 125;
    			break;
    		case 33554432:  
    			messageId = 137;
    			break;
    		case 2097152:
    		case 4194304:
    		case 8388608:
    			if (flag == 2097152) {
    				pendingSound = 1;
    			} else if (flag == 4194304) {
    				pendingSound = 2;
    			} else {
    				pendingSound = 3;
    			}
    			messageId = 126;
    			break;
    		// Unknown flags change nothing. No mode is started and no flags are touched.
    		default:
    			return;
    	}
    	// If a message is already showing and the bars are not hiding, the text is swapped in
    	// place. Otherwise everything is reset and the bars slide in again.
    	if(altMode && !borderVisible) {
    		setMode(messageId);
    	} else {
    		beginMode(messageId);
    	}
    	dirty4 = true;
    	clearFlags(8192);
    }

}
