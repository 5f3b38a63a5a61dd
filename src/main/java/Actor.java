/*
 * Runs the stage bosses and their parts from one static pool of 54 actors. loadStage gives slot c
 * the state number firstStates[stage]+c, and update and draw then branch on that state. Slot 0
 * holds each stage's leading actor, and most other slots read actors[0]'s position to place
 * themselves. Attached pieces follow that position until spawnWave switches them to world
 * coordinates; updateFalling then drops them and awards their counter value. The flag vulnerable
 * works as a shield, and the last stage instead steers trail-laying racers over the shared solid
 * grid, which resetLevel clears.
 */
import javax.microedition.lcdui.Image;

public final class Actor extends GameObject{
	/**
	 * One flag per cell of the 31-wide trail grid, indexed y*31+x; resetLevel makes the border
	 * solid and each racer marks every cell it enters.
	 */
	public static boolean solid[];
	/**
	 * sourceRects holds six bytes per formation piece: source x, y, width and height, then the
	 * piece's x and y offset from actors[0]. formationOffsets holds x,y pairs for states 59-67 and
	 * spawnOffsets x,y pairs for the tree states 139-153.
	 */
	public static byte sourceRects[],formationOffsets[],spawnOffsets[];
	/**
	 * bossRects uses the same six-byte layout as sourceRects for states 206-235; each sequences
	 * table supplies the counter values that updateFalling passes to ScorePopup.spawn.
	 */
	public static byte bossRects[],sequences[][]=new byte[7][];
	public static Actor actors[];
	/**
	 * Starting flags value, kept so draw can pick damage frames from the ratio flags/maxHealth.
	 */
	public int maxHealth;
	/**
	 * Acts as a shield: onHit only removes hit points while this is false.
	 */
	public boolean vulnerable;
	/**
	 * Shared by all actors. loadStage sets it from progress, several states raise or lower it, and
	 * the trail stage reuses it as the slot of the racer in play.
	 */
	public static int difficulty;
	public int state;

	static{
		// 31x25 tile grid of the trail stage
		solid=new boolean[31*25];
		// 54 slots covers the largest stage, whose states 88-138 need 51.
		actors=new Actor[54];
		for(int c=53;c>=0;--c){
			actors[c]=new Actor();
		}
	}

	/**
	 * Each state range below moves the actor either by screen position posX/posY or, once inWorld,
	 * by raw world coordinates; the end of the method converts between the two.
	 */
	public final void update(){
		int c;
		++animTimer;
		if(state==0){
			posX+=velX;
			posY+=velY;
			// The head keeps its entry velocity for 50 ticks; after that c is its place in a
			// 72-tick attack cycle, e.g. animTimer 90 gives c=40, inside the 30-41 firing window.
			if(animTimer>=50){
				c=(animTimer-50)%72;
				// From tick 842 the horizontal speed grows by one unit every 200 ticks, signed
				// toward the player.
				if(animTimer>=842){
					velX=((player.posX<actors[0].posX)?-1:1)*(toFixed(1)*(animTimer-842)/200);
				}
				// pauseTimer is 1 or 3 here and picks the dyTable entry that accelerates velY; the
				// checks below flip it once the speed limit for the current side is passed, so the
				// head swings up and down.
				velY+=dyTable[pauseTimer]*(toFixed(1)>>1);
				if(pauseTimer==3){
					if(((posY>player.posY)||(posY>toFixed(120)))&&(velY>=toFixed(5))||(velY>=toFixed(7))){
						pauseTimer=1;
					}
				}else{
					if(((posY<player.posY)||(posY<toFixed(80)))&&(velY<=-toFixed(5))||(velY<=-toFixed(7))){
						pauseTimer=3;
					}
				}
				if(inRange(30,c,41)||inRange(54,c,71)){
					Shot.spawn(6,rawX,rawY,rawX-toFixed(20),rawY+toFixed(FantasyZone.random(149)-70)/10);
				}
				// The shield is down exactly inside the two firing windows, so hits count only
				// while the head shoots.
				vulnerable=(!inRange(30,c,41)&&!inRange(54,c,71));
			}
		}
		// First-stage pieces sit in a 4-wide grid of 16 by 17 steps; state 6 is column 1, row 1,
		// offset (21, -19) from actors[0].
		if(inRange(1,state,20)){
			if(inWorld){
				updateFalling();
			}else{
				posX=actors[0].posX+toFixed(5)+toFixed(16*((state-1)%4));
				posY=actors[0].posY-toFixed(36)+toFixed(17*((state-1)/4));
			}
		}
		if(state==21){
			posX=actors[0].posX;
			posY=actors[0].posY-toFixed(10);
		}
		if(state==22){
			posX=actors[0].posX;
			posY=actors[0].posY+toFixed(10);
		}
		if(state==23){
			if(animTimer==60){
				velY=0;
			}
			posX+=velX;
			posY+=velY;
			if(animTimer>=1350){
				velX=((player.posX<actors[0].posX)?-1:1)*(toFixed(1)*(animTimer-1350)/200);
				velY=((player.posY<actors[0].posY)?-1:1)*(toFixed(1)*(animTimer-1350)/200);
			}else if((animTimer>=120)&&((animTimer%60)<6)){
				Shot.spawn(7,rawX,rawY-toFixed(40),projector.wrap(toFixed(FantasyZone.random(224)+8)),ScrollLayer.identityValue(toFixed(-40)));
				Shot.spawn(7,rawX,rawY-toFixed(44),projector.wrap(toFixed(FantasyZone.random(224)+8)),ScrollLayer.identityValue(toFixed(-40)));
			}
			// c walks states 50-57, whose slots are c-23 because this stage's slot is state-23;
			// the boss dies only when no slot is active and the loop ends with c=58.
			for(c=50;c<=57;++c){
				if(actors[c-23].active){
					break;
				}
			}
			if((c>57)){
				onDeath();
			}
		}
		if(inRange(42,state,49)){
			if(inWorld){
				updateFalling();
			}else{
				// Eight orbiters 32 angle units apart turn 5 units a tick; their radius shrinks
				// from 840 to 40 over the first 80 ticks, and then they get a 9-unit hitbox.
				int angle=((state-42)*256/8+animTimer*5)%256;
				if(animTimer<80){
					posX=actors[0].posX+cosTable[angle]*(40+10*(80-animTimer));
					posY=actors[0].posY+sineTable[angle]*(40+10*(80-animTimer));
				}else{
					posX=actors[0].posX+cosTable[angle]*40;
					posY=actors[0].posY+sineTable[angle]*40;
					halfWidth=toFixed(9);
					halfHeight=toFixed(9);
				}
			}
		}
		if(inRange(50,state,57)){
			// Eight orbiters turn the other way at 15 units a tick; after 100 ticks they settle at
			// radius 30 and drop their shield.
			int angle=256-(((state-50)*256/8+animTimer*15)%256);
			if(animTimer<100){
				posX=actors[0].posX+cosTable[angle]*(30+10*(100-animTimer));
				posY=actors[0].posY+sineTable[angle]*(30+10*(100-animTimer));
			}else{
				posX=actors[0].posX+cosTable[angle]*30;
				posY=actors[0].posY+sineTable[angle]*30;
				halfWidth=toFixed(8);
				halfHeight=toFixed(8);
				vulnerable=false;
			}
		}
		if(inRange(24,state,41)){
			if(inWorld){
				updateFalling();
			}else{
				// The 18 formation states are two mirrored sets of nine: c picks the six-byte
				// entry, and dxTable[pauseTimer] flips the x offset, pauseTimer being 2 below
				// state 33 and 0 otherwise.
				c=(state-24)%9;
				posX=actors[0].posX+toFixed(sourceRects[6*c+4])*dxTable[pauseTimer];
				posY=actors[0].posY+toFixed(sourceRects[6*c+5]);
			}
		}
		if(state==58){
			posX+=velX;
			posY+=velY;
			// Slides left 4 units a tick for 25 ticks, then drifts down at 5/8 unit a tick,
			// bouncing between rows 45 and 148.
			if(animTimer<25){
				velX=toFixed(-4);
				velY=0;
			}
			if(animTimer==25){
				velX=0;
				velY=toFixed(5)>>3;
			}
			if(animTimer>=1350){
				velX=((player.posX<actors[0].posX)?-1:1)*(toFixed(1)*(animTimer-1350)/200);
			}
			if((posY<toFixed(45))||(posY>toFixed(148))){
				velY=-velY;
			}
			// Same dead-check as state 23: states 59-67 occupy slots 1-9.
			for(c=59;c<=67;++c){
				if(actors[c-58].active){
					break;
				}
			}
			if((c>67)){
				onDeath();
			}
		}
		if(inRange(59,state,67)){
			// Each member shields itself after its first 25 ticks; every 10th tick difficulty is
			// added to animTimer, so higher difficulty runs the cycle faster.
			vulnerable=(animTimer<=25);
			if(!vulnerable){
				if(animTimer%10==0){
					animTimer+=difficulty;
				}
				// c is a ping-pong index 0..8..1 over 16 steps: animTimer 135 gives
				// (100/10)%16=10, folded to 6, so state 65 starts its attack.
				if((c=((animTimer-35)/10)%16)>=9){
					c=16-c;
				}
				// Once started, pauseTimer runs 0 to 7 and wraps to 0; at 3 the position is
				// latched into velX/velY, and steps 3-6 fire from that latched point.
				if((pauseTimer!=0)||((state-59==c)&&((animTimer-35)%10<5))){
					pauseTimer=(pauseTimer+1)%8;
					if(pauseTimer==3){
						velX=posX;
						velY=posY;
					}
					if(inRange(3,pauseTimer,6)){
						Shot.spawn(8,projector.wrap(velX),ScrollLayer.identityValue(velY),projector.wrap(velX)-1,ScrollLayer.identityValue(velY));
					}
				}
			}
			c=state-59;
			// The x pull-back follows pauseTimer as 0,2,4,6,8,6,4,2 units.
			posX=actors[0].posX+toFixed(formationOffsets[c*2+0])-toFixed(((pauseTimer<4)?pauseTimer:8-pauseTimer)*2);
			posY=actors[0].posY+toFixed(formationOffsets[c*2+1]);
		}
		if(inRange(68,state,87)){
			if(inWorld){
				updateFalling();
			}else{
				c=state-68;
				posX=actors[0].posX+toFixed(16)*(c%4)-toFixed(24);
				posY=actors[0].posY+toFixed(17)*(c/4)-toFixed(34);
			}
		}
		if(state==88){
			// Third head: stops horizontally at tick 48, then from tick 112 drifts 1/8 unit a
			// tick, bouncing between rows 80 and 120.
			if(animTimer==48){
				velX=0;
			}
			if(animTimer==112){
				velY=toFixed(1)>>3;
			}
			if((posY<toFixed(80))||(posY>toFixed(120))){
				velY=-velY;
			}
			if(animTimer>=1350){
				velX=((player.posX<actors[0].posX)?-1:1)*(toFixed(1)*(animTimer-1350)/200);
			}
			posX+=velX;
			posY+=velY;
			// Checks flags rather than active because onDeath leaves chain states 119-138 active;
			// they occupy slots 31-50, since this stage's slot is state-88.
			for(c=119;c<=138;++c){
				if(actors[c-88].flags>0){
					break;
				}
			}
			if((c>138)){
				onDeath();
			}
		}
		if((state==119)||(state==129)){
			// Chain heads sit 48 units above or below actors[0]; velX serves as an angle and velY
			// as its per-tick change, set to 12 at tick 48.
			posX=actors[0].posX;
			posY=actors[0].posY+dyTable[pauseTimer]*toFixed(48);
			if(animTimer==48){
				velY=12;
			}
			velX+=velY;
			// When the angle, taken in this chain's direction, passes 80 it gets either a random
			// new rate or a reversal; past -80 it always reverses.
			if(velX*dyTable[pauseTimer]>80){
				if(FantasyZone.random(2)==0){
					velY=-(FantasyZone.random(8)+5)*dyTable[pauseTimer];
				}else{
					velY=-velY;
				}
			}
			if(velX*dyTable[pauseTimer]<-80){
				velY=-velY;
			}
			if(animTimer==112){
				vulnerable=false;
			}
		}
		if(inRange(120,state,128)||inRange(130,state,138)){
			// each segment follows the one before it with a delay
			c=(state-88)-1;
			velX=velY;
			velY=counter;
			counter=actors[c].velX;
			if(animTimer<48){
				posX=actors[c].posX;
				posY=actors[c].posY;
			}else if(animTimer<112){
				posX=actors[c].posX+sineTable[(velX+128)%256]*(animTimer-48>>2);
				posY=actors[c].posY+cosTable[(velX+128)%256]*(animTimer-48>>2);
			}else{
				posX=actors[c].posX+sineTable[(velX+128)%256]*16;
				posY=actors[c].posY+cosTable[(velX+128)%256]*16;
			}
			// Only the two tail links shoot, from tick 128 and while y is within 0-200: every
			// 20/(difficulty+1) ticks (every 4 at difficulty 4) or when the last two delayed
			// angles differ in sign.
			if(((state==128)||(state==138))&&(((animTimer%(20/(difficulty+1)))==0)||(velX*velY<0))&&(animTimer>=128)&&inRange(0,posY,toFixed(200))){
				Shot.spawn(9,rawX,rawY,player.rawX,player.rawY);
			}
			if(animTimer==112){
				vulnerable=false;
			}
		}
		if(inRange(89,state,118)){
			if(inWorld){
				updateFalling();
			}else{
				c=state-89;
				posX=actors[0].posX+toFixed(16*(c%6)-40);
				posY=actors[0].posY+toFixed(15*(c/6)-30);
			}
		}
		if(state==139){
			// Tree root stops at tick 330; after 720 it chases the player at a speed starting near
			// 0.6 units and rising 1/200 unit per tick.
			if(animTimer==330){
				velX=0;
			}
			if(animTimer>720){
				velX=((player.posX<posX)?-1:1)*(toFixed(1)*(animTimer-600)/200);
				velY=((player.posY<posY)?-1:1)*(toFixed(1)*(animTimer-600)/200);
				vulnerable=false;
			}else if(!vulnerable){
				c=(animTimer-1)%24;
				velY=(((state-139)&1)-2)*sineTable[c*256/24]*(4-pauseTimer)+(player.posY>posY?toFixed(1):toFixed(-1));
				c=4-(difficulty>>1);
				if((animTimer%c==0)&&(animTimer%(c<<3)!=0)){
					Shot.spawn(13-pauseTimer,rawX,rawY,player.rawX,player.rawY+toFixed(FantasyZone.random(63)-31));
				}
			}else{
				// While shielded, the shield lasts as long as child slot 1 or 2 is active.
				vulnerable=(actors[1].active||actors[2].active);
			}
			posX+=velX;
			posY+=velY;
		}
		if(inRange(140,state,153)){
			c=(animTimer-1)%24;
			// Odd slots wobble one way and even slots the other.
			velY=(((state-139)&1)*2-1)*sineTable[c*256/24]*(4-pauseTimer);
			if(animTimer==330){
				velX=0;
			}
			if(animTimer>720){
				velX=((player.posX<posX)?-1:1)*(toFixed(1)*(animTimer-600)/200);
				velY=((player.posY<posY)?-1:1)*(toFixed(1)*(animTimer-600)/200);
				vulnerable=false;
			}else if(!vulnerable||(!actors[(state-139)*2+1].active&&!actors[(state-139)*2+2].active)){
				c=8-(difficulty>>1);
				if((animTimer%c==0)&&(animTimer%(c*(5-pauseTimer))!=0)){
					Shot.spawn(13-pauseTimer,rawX,rawY,player.rawX,player.rawY+toFixed(FantasyZone.random(63)-31));
				}
			}
			if(vulnerable){
				// stays shielded while any child on the next level is alive
				vulnerable=false;
				// Level L spans slots 2^L-1 to 2^(L+1)-2, so a level-1 node (pauseTimer 1) checks
				// slots 3-6.
				for(c=(1<<(pauseTimer+1))-1;c<(1<<(pauseTimer+2))-1;++c){
					vulnerable|=actors[c].active;
				}
			}
			posX+=velX;
			posY+=velY;
		}
		if(inRange(154,state,173)){
			if(inWorld){
				updateFalling();
			}else{
				c=state-154;
				posX=actors[0].posX+toFixed(14*(c%4)-21);
				posY=actors[0].posY+toFixed(15*(c/4)-30);
			}
		}
		if(state==174){
			// Moves only in its first 50 ticks. From tick 85 pauseTimer climbs back from the -5
			// set by onHit, and the shield drops at 5, giving ten ticks of immunity after each
			// hit.
			if(animTimer<=50){
				posX+=velX;
			}else if(animTimer>=85){
				++pauseTimer;
				if(pauseTimer>=5){
					vulnerable=false;
				}
				++counter;
				// Every 256 ticks difficulty rises by one, up to 4.
				if(counter==256){
					if(++difficulty>4){
						difficulty=4;
					}
					counter=0;
				}
			}
		}
		if(inRange(175,state,204)){
			if(inWorld){
				updateFalling();
			}else{
				// Thirty orbiters on six spokes of five, at radii 28 to 140; during the first 70
				// ticks an extra 16 units per remaining tick pushes them outward.
				c=28+((state-175)%5)*28;
				if(animTimer<70){
					c+=(16)*(70-animTimer);
				}else if((animTimer>=90)&&(animTimer%4!=0)){
					// From tick 90 the angle advances on three ticks in four by 1+difficulty/2,
					// plus 1 on odd ticks when difficulty is odd; difficulty 3 on tick 91 adds 3.
					pauseTimer=(pauseTimer+1+(difficulty/2)+(difficulty&animTimer&1))%256;
				}
				posX=actors[0].posX+sineTable[pauseTimer]*c;
				posY=actors[0].posY+cosTable[pauseTimer]*c;
			}
		}
		// pauseTimer holds a three-phase cycle. Phase 0 travels, phase 1 opens a 56 by 44 hitbox
		// and is the only phase where hits count, and phase 2 waits without a hitbox, then aims at
		// the player.
		if(state==205){
			posX+=velX;
			posY+=velY;
			switch(pauseTimer){
				case 0:
					if(animTimer==26-difficulty){
						velX=velY=0;
						pauseTimer=1;
						animTimer=0;
					}
				break;
				case 1:
					halfWidth=toFixed(56);
					halfHeight=toFixed(44);
					if(animTimer>10-(difficulty>>2)){
						halfWidth=halfHeight=0;
						pauseTimer=2;
						animTimer=0;
					}
				break;
				case 2:
					if(animTimer>10-(difficulty>>2)){
						if(difficulty<20){
							++difficulty;
						}
						// Dividing the distance by 26-difficulty brings the boss to the player's
						// current spot just as phase 0 ends at animTimer 26-difficulty; the cap of
						// 20 keeps the divisor at least 6.
						velX=(player.posX-posX)/(26-difficulty);
						velY=(player.posY-posY)/(26-difficulty);
						pauseTimer=0;
						animTimer=0;
					}
				break;
			}
			vulnerable=pauseTimer!=1;
		}
		if(inRange(206,state,235)){
			if(inWorld){
				updateFalling();
			}else{
				// Parts scale their bossRects offset by the head's phase, with T=26-difficulty.
				// Phase 0 uses (39-26t/T)/13, from 3 at t=0 down to 1 at t=T; phase 1 uses 1;
				// phase 2 uses (5+10t/T)/5, from 1 back to 3.
				c=(state-206)*6;
				if(actors[0].pauseTimer==0){
					posX=actors[0].posX+toFixed(bossRects[c+4])*(39-26*actors[0].animTimer/(26-difficulty))/13;
					posY=actors[0].posY+toFixed(bossRects[c+5])*(39-26*actors[0].animTimer/(26-difficulty))/13;
				}else if(actors[0].pauseTimer==1){
					posX=actors[0].posX+toFixed(bossRects[c+4]);
					posY=actors[0].posY+toFixed(bossRects[c+5]);
				}else{
					posX=actors[0].posX+toFixed(bossRects[c+4])*(5+10*actors[0].animTimer/(10-(difficulty>>2)))/5;
					posY=actors[0].posY+toFixed(bossRects[c+5])*(5+10*actors[0].animTimer/(10-(difficulty>>2)))/5;
				}
			}
		}
		if(inRange(236,state,241)){
			// A racer waits off the right edge until the next slot is inactive, then slides in 4
			// units a tick, painting its trail into background image 0.
			if(posX>toFixed(240)){
				if(!actors[state-236+1].active){
					posX-=toFixed(4);
					SpriteDrawer.drawTransformed(ScrollLayer.bgImages[0].getGraphics(),ScrollLayer.tileImages[7],48,0,8,8,0,toPixel(posX),toPixel(posY),3);
				}
			}else{
				vulnerable=false;
				if(animTimer>0){
					for(int d=1;d>=0;--d){
						// Two steps a tick of 8, 4 or 2 units for slots 0-1, 2-3 and 4-5; each
						// size divides the 8-unit tile, so positions starting on the tile grid
						// stay aligned.
						c=toFixed(8)>>(state-236)/2;
						posX+=dxTable[pauseTimer]*c;
						posY+=dyTable[pauseTimer]*c;
						// turns are only decided on tile boundaries
						if((posX%toFixed(8)==0)&&(posY%toFixed(8)==0)){
							int direction=pauseTimer;
							// velX/velY now hold the tile column and row used to index solid.
							velX=toPixel(posX)/8;
							velY=toPixel(posY)/8;
							// Slot-specific steering follows. 236 turns toward the player when it
							// would pass them or meet a wall, and 237 does the same vertically but
							// only on walls horizontally. 238 follows a route keyed to its turn
							// counter, and 239-241 zigzag by counting turns.
							if(state==236){
								if(dxTable[pauseTimer]!=0){
									if(((posX-player.posX)*dxTable[pauseTimer]>0)||(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]])){
										pauseTimer=posY>player.posY?1:3;
									}
								}else{
									if((((posY-player.posY)*dyTable[pauseTimer]>0))||(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]])){
										pauseTimer=posX>player.posX?2:0;
									}
								}
							}
							if(state==237){
								if(dxTable[pauseTimer]!=0){
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										pauseTimer=posY>player.posY?1:3;
									}
								}else{
									if(((posY-player.posY)*dyTable[pauseTimer]>=0)||(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]])){
										pauseTimer=posX>player.posX?2:0;
									}
								}
							}
							if(state==238){
								if(counter==0){
									pauseTimer=1;
								}else if(inRange(8,counter,183)){
									switch((counter-8)%44){
										case 0:
										case 22:
											pauseTimer=2;
										break;
										case 3:
											pauseTimer=3;
										break;
										case 25:
											pauseTimer=1;
										break;
									}
								}else if(inRange(184,counter,223)){
									switch(counter-184){
										case 0:
										case 20:
											pauseTimer=2;
										break;
										case 1:
											pauseTimer=3;
										break;
										case 21:
											pauseTimer=1;
										break;
									}
								}else if(inRange(224,counter,266)){
									switch(counter-224){
										case 1:
										case 23:
											pauseTimer=0;
										break;
										case 4:
											pauseTimer=3;
										break;
										case 24:
											pauseTimer=1;
										break;
									}
								}else if(counter<403){
									switch(((counter-266))%44){
										case 1:
										case 25:
											pauseTimer=0;
										break;
										case 6:
											pauseTimer=3;
										break;
										case 26:
											pauseTimer=1;
										break;
									}
								}else if(counter<404){
									pauseTimer=1;
								}else if(counter<431){
									pauseTimer=2;
								}else if(counter<453){
									pauseTimer=3;
								}else if(counter<460){
									pauseTimer=0;
								}else if(counter<461){
									pauseTimer=1;
								}else{
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										pauseTimer=(dxTable[pauseTimer]==0)?0:1;
									}
									if(!solid[(velY-1)*31+velX]){
										pauseTimer=1;
									}
								}
								++counter;
							}
							if(state==239){
								if(counter%3==0){
									pauseTimer=(counter%6==0)?1:0;
									++counter;
								}else if((counter&1)==0){
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										pauseTimer=1;
										++counter;
									}
								}else{
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										pauseTimer=2;
										++counter;
									}
								}
							}
							if(state==240){
								if(counter%6==0){
									pauseTimer=(counter%12==0)?1:3;
									++counter;
								}else if((counter&1)==0){
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										pauseTimer=1;
										++counter;
									}
								}else{
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										pauseTimer=2;
										++counter;
									}
								}
							}
							if(state==241){
								if((counter&1)==0){
									pauseTimer=1;
									++counter;
								}else{
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										pauseTimer=2;
										++counter;
									}
								}
							}
							// The current tile is marked solid. If the next tile is blocked, the
							// racer tries the opposite of its chosen heading, then the heading it
							// arrived with; if all are blocked, it dies through onHit(255).
							solid[velY*31+velX]=true;
							if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
								pauseTimer=(pauseTimer+2)%4;
								if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
									pauseTimer=direction;
									if(solid[(velY+dyTable[pauseTimer])*31+velX+dxTable[pauseTimer]]){
										onHit(255);
										break;
									}
								}
							}
							// On a turn, animTimer=-3 pauses the racer three ticks, since steps
							// need animTimer>0; it then draws the corner tile for the old and new
							// heading and stops stepping this tick.
							if(pauseTimer!=direction){
								animTimer=-3;
								if((pauseTimer==1)&&(direction==2)||(pauseTimer==0)&&(direction==3)){
									c=48;
								}else if((pauseTimer==3)&&(direction==2)||(pauseTimer==0)&&(direction==1)){
									c=56;
								}else if((pauseTimer==2)&&(direction==1)||(pauseTimer==3)&&(direction==0)){
									c=64;
								}else{
									c=72;
								}
								SpriteDrawer.drawTransformed(ScrollLayer.bgImages[0].getGraphics(),ScrollLayer.tileImages[7],c,8,8,8,0,toPixel(posX),toPixel(posY),3);
								break;
							}
							SpriteDrawer.drawTransformed(ScrollLayer.bgImages[0].getGraphics(),ScrollLayer.tileImages[7],(dyTable[pauseTimer]==0)?48:56,0,8,8,0,toPixel(posX),toPixel(posY),3);
						}
					}
				}
			}
		}
		// inWorld actors derive their screen position from raw world coordinates, and attached
		// ones do the reverse, so both pairs agree before updateBounds.
		if(inWorld){
			posX=projector.offset(rawX);
			posY=ScrollLayer.identity(rawY);
		}else{
			rawX=projector.wrap(posX);
			rawY=ScrollLayer.identityValue(posY);
		}
		updateBounds();
	}
	/**
	 * After an 8-tick delay the piece falls under gravity. Below row 184 it shows its counter
	 * value as a score popup and deactivates, but on stage%8==7 stages it falls to row 220 and
	 * vanishes without a popup.
	 */
	private void updateFalling(){
		if(animTimer>8){
			rawX+=velX;
			rawY+=velY;
			velY+=toFixed(6)>>2;
			if(projector.stage%8==7){
				if(rawY>toFixed(220)){
					active=false;
				}
			}else{
				if(rawY>toFixed(184)){
					ScorePopup.spawn(counter,rawX,rawY,velX,velY);
					active=false;
				}
			}
		}
	}
	/**
	 * value is subtracted from flags as hit points. State 174 instead loses one point and raises
	 * its shield for ten ticks, and state 205 ignores the value 255 that crashing racers pass.
	 */
	public final void onHit(int value){
		if(!vulnerable){
			if(state==174){
				--flags;
				pauseTimer=-5;
				vulnerable=true;
			}else if(state==205){
				if(value!=255){
					flags-=value;
				}
			}else{
				flags-=value;
			}
			if(flags<=0){
				flags=0;
				onDeath();
			}
		}
	}
	public static void deactivateAll(){
		for(int c=53;c>=0;--c){
			actors[c].active=false;
		}
	}
	/**
	 * progress 15 gives difficulty (15+1)/8=2, capped at 4.
	 */
	public static void loadStage(int stage,int progress){
		// first actor state of each stage
		int firstStates[]={0,0+23,23+35,58+30,88+51,139+35,174+31,205+31,236+6};
		difficulty=(progress+1)/8;
		if(difficulty>4){
			difficulty=4;
		}
		// Slot 0 must be initialised first because initState copies actors[0]'s position into
		// every later slot.
		for(int c=0;c<firstStates[stage+1]-firstStates[stage];++c){
			actors[c].initState(firstStates[stage]+c);
		}
	}
	private void onDeath(){
		// Chain links 119-138 stay active after dying, so their broken frame still draws and the
		// state-88 check counts them by flags; heads score 10000 through index.
		active=inRange(119,state,138);
		player.addScore(index);
		// Each destroyed member of 59-67 raises difficulty, up to 9.
		if(inRange(59,state,67)&&(difficulty<9)){
			++difficulty;
		}
		// Losing a racer hands play to the previous slot and clears the trail grid.
		if(inRange(236,state,241)){
			--difficulty;
			resetLevel(false);
		}
	}
	public final void draw(){
		Image sprite;
		int c;
		// Stages with stage%8==7 draw from the sheet for the current lane; all others use sheet 1.
		sprite=(projector.stage%8==7)?ScrollLayer.tileImages[projector.lane]:ScrollLayer.tileImages[1];
		if(state==0){
			// Damage frame ((flags-1)*5)/maxHealth is folded so 3 and 4 map back to 1 and 0; full
			// health 20/20 gives 95/20=4, frame 0.
			if((c=((flags-1)*5)/maxHealth)>2){
				c=4-c;
			}
			// Shielded, the three 8-pixel tiles sit flush; unshielded, two tiles split 18 pixels
			// apart.
			if(vulnerable){
				drawSprite(sprite,c*8,86,8,8,0,toPixel(posX),toPixel(posY)-8,3);
				drawSprite(sprite,c*8,86,8,8,0,toPixel(posX),toPixel(posY)+0,3);
				drawSprite(sprite,c*8,86,8,8,0,toPixel(posX),toPixel(posY)+8,3);
			}else{
				drawSprite(sprite,c*8,86,8,8,0,toPixel(posX),toPixel(posY)-9,3);
				drawSprite(sprite,c*8,86,8,8,0,toPixel(posX),toPixel(posY)+9,3);
			}
		}
		if(inRange(1,state,20)){
			drawSprite(sprite,16*((state-1)%4),17*((state-1)/4),19,18,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(42,state,49)){
			drawSprite(sprite,0,72,30,25,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(50,state,57)){
			c=(2-((flags*2)/maxHealth));
			drawSprite(sprite,0,98+19*c,21,19,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(24,state,41)){
			if(inWorld&&(animTimer>8)){
				c=(state-24)%9;
				drawSprite(sprite,sourceRects[6*c+0],sourceRects[6*c+1],sourceRects[6*c+2],sourceRects[6*c+3],(pauseTimer==0)?0:2,toPixel(posX),toPixel(posY),3);
			}else{
				// the intact formation is drawn as one image by two of its members
				if((state!=24)&&(state!=33)){
					return;
				}
				// c shifts the second member's copy 12 pixels left.
				c=0;
				if(state==33){
					c=12;
				}
				drawSprite(sprite,0,0,30,71,(pauseTimer==0)?0:2,toPixel(posX)-8-c,toPixel(posY)-8,20);
				return;
			}
		}
		if(inRange(59,state,67)){
			c=(3-((flags*3)/maxHealth));
			drawSprite(sprite,0+((c/2)&1)*24,87+(c&1)*8,24,8,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(68,state,87)){
			c=state-68;
			drawSprite(sprite,(c%4)*16,(c/4)*17,16,18,0,toPixel(posX),toPixel(posY),3);
		}
		if(((state==128)||(state==138))&&(animTimer>=64)){
			// Frame 0 at full health, 1 when damaged, 2 once dead, because flags/maxHealth equals
			// 1 only at full health.
			c=(flags>0)?1-(flags/maxHealth):2;
			drawSprite(sprite,50+32*stepTable[(animTimer/4)%4],25*c,32,25,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(89,state,118)){
			c=(state-89)%6;
			if(pauseTimer==0){
				c=5-c;
			}
			drawSprite(sprite,c*16,((state-89)/6)*15,16,16,(pauseTimer==2)?0:2,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(119,state,127)||inRange(129,state,137)){
			c=(flags>0)?1-(flags/maxHealth):2;
			drawSprite(sprite,148,25*c+2,24,25,(pauseTimer==1)?0:1,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(140,state,141)){
			c=2-2*(flags)/maxHealth;
			drawSprite(sprite,58+30*(c&1),76+38*((c&2)>>1),30,38,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(142,state,145)){
			c=2-2*(flags)/maxHealth;
			drawSprite(sprite,88+14*(c&1),114+18*((c&2)>>1),14,18,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(146,state,153)){
			c=2-2*(flags)/maxHealth;
			drawSprite(sprite,102,132+9*c,9,9,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(154,state,173)){
			// Pieces show damage from the root actors[0]'s health, not their own.
			c=2-2*(actors[0].flags+1)/(actors[0].maxHealth+1);
			int i=state-154;
			drawSprite(sprite,(c&1)*58+14*(i%4),76*((c&2)>>1)+15*(i/4),15,16,0,toPixel(posX),toPixel(posY),3);
		}
		if(state==174){
			drawSprite(sprite,0,14*(3-(flags*3)/maxHealth),14,14,0,toPixel(posX),toPixel(posY),3);
			// The pupil direction is quantized to 21-unit angle steps with a three-step jitter
			// from animTimer.
			c=(angleTo(posX,posY,player.posX,player.posY)/21)+(animTimer>>1)%3+11;
			c=(c*21)%256;
			drawSprite(sprite,0,136,8,8,0,toPixel(posX+toPixel(sineTable[c]*toFixed(3))),toPixel(posY+toPixel(cosTable[c]*toFixed(2)))+1,3);
			if(vulnerable){
				// During the post-hit shield, pauseTimer -5..4 gives c=|(p+5)/2-2|, running
				// 2,1,0,1,2.
				if((c=(pauseTimer+5)/2-2)<0){
					c=-c;
				}
			}else{
				c=3;
			}
			drawSprite(sprite,14,14*c,14,14,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(175,state,204)){
			drawSprite(sprite,0,56+26*((animTimer>>1)%3),26,26,0,toPixel(posX),toPixel(posY),3);
		}
		if(inRange(206,state,235)){
			c=(state-206)*6;
			// While the head is in phase 1 and parts are attached, only state 206 draws, as one
			// face image chosen by the head's damage.
			if((actors[0].pauseTimer!=1)||(inWorld&&(animTimer>=8))){
				drawSprite(sprite,bossRects[c+0],bossRects[c+1]+106*(3-(3*actors[0].flags)/actors[0].maxHealth),bossRects[c+2],bossRects[c+3],(pauseTimer==2)?0:2,toPixel(posX),toPixel(posY),3);
			}else if(state==206){
				drawSprite(ScrollLayer.faceImages[3-(3*actors[0].flags)/actors[0].maxHealth],0,0,200,100,0,toPixel(posX)-12,toPixel(posY)-12,0);
			}
		}
		if(inRange(236,state,241)){
			drawSprite(sprite,21,4,24,24,(new int[]{5,0,6,3})[pauseTimer],toPixel(posX),toPixel(posY),3);
		}
	}
	/**
	 * Breaks pieces loose in the range picked by projector.lane. Each piece goes inWorld with a
	 * random upward throw and an x speed from its grid column, ((c%4)*2-3)*2 = -6, -2, 2 or 6
	 * before the shift. animTimer resets to 0, so updateFalling waits 8 ticks.
	 */
	public static void spawnWave(){
		switch(projector.lane){
			case 0:
				for(int c=1;c<=20;++c){
					actors[c].inWorld=true;
					actors[c].velX=toFixed(((c%4)*2-3)*2+FantasyZone.random(6)-3)>>1;
					actors[c].velY=-toFixed(14+FantasyZone.random(4)-2)>>1;
					actors[c].animTimer=0;
				}
			break;
			case 1:
				for(int c=24,d=1;c<=49;++c,++d){
					actors[d].inWorld=true;
					actors[d].velX=toFixed(((c%4)*2-3)*2+FantasyZone.random(6)-3)>>2;
					actors[d].velY=-toFixed(14+FantasyZone.random(4)-2)>>1;
					actors[d].animTimer=0;
				}
			break;
			case 2:
				for(int c=68,d=10;c<=87;++c,++d){
					actors[d].inWorld=true;
					actors[d].velX=toFixed(((c%4)*2-3)*2+FantasyZone.random(6)-3)>>2;
					actors[d].velY=-toFixed(14+FantasyZone.random(4)-2)>>1;
					actors[d].animTimer=0;
				}
			break;
			case 3:{
				int c=89,d=1;
				for(;c<119;++c,++d){
					actors[d].inWorld=true;
					actors[d].velX=toFixed(((c%4)*2-3)*2+FantasyZone.random(6)-3)>>2;
					actors[d].velY=-toFixed(14+FantasyZone.random(4)-2)>>1;
					actors[d].animTimer=0;
				}
				// The chain links in slots 31-50 are removed instead of thrown.
				for(;c<=138;++d,++c){
					actors[d].active=false;
				}
			}
			break;
			case 4:{
				int c=139,d=0;
				// The tree nodes in slots 0-14 are removed; only the pieces in slots 15-34 fall.
				for(;c<=153;++c,++d){
					actors[d].active=false;
				}
				for(;c<=173;++c,++d){
					actors[d].inWorld=true;
					actors[d].velX=toFixed(((c%4)*2-3)*2+FantasyZone.random(6)-3)>>1;
					actors[d].velY=-toFixed(14+FantasyZone.random(4)-2)>>1;
					actors[d].animTimer=0;
				}
			}
			break;
			case 5:
				for(int c=175,d=1;c<=204;++c,++d){
					actors[d].inWorld=true;
					// Throws each orbiter outward along its current orbit angle.
					actors[d].velX=-(sineTable[actors[d].pauseTimer])*(8+FantasyZone.random(2));
					actors[d].velY=-(cosTable[actors[d].pauseTimer])*(8+FantasyZone.random(2));
					actors[d].animTimer=0;
				}
			break;
			case 6:
				for(int c=206,d=1;c<=235;++c,++d){
					actors[d].inWorld=true;
					// The x speed follows each part's bossRects offset, so parts scatter away from
					// the centre.
					actors[d].velX=toFixed(bossRects[(actors[d].state-206)*6+4]+FantasyZone.random(4)-2)>>3;
					actors[d].velY=toFixed(-1)*(4+FantasyZone.random(2));
					actors[d].animTimer=0;
				}
			break;
		}
	}
	/**
	 * Clears all shared fields and starts at actors[0]'s position, then applies the state range's
	 * settings. Finally it derives raw coordinates and bounds, so the actor is consistent before
	 * its first update.
	 */
	private void initState(int state){
		posX=actors[0].posX;
		posY=actors[0].posY;
		velX=velY=halfWidth=halfHeight=pauseTimer=flags=index=counter=animTimer=0;
		done=inWorld=false;
		active=true;
		this.state=state;
		vulnerable=true;
		maxHealth=0;
		if(state==0){
			posX=toFixed(320-147);
			posY=toFixed(-120);
			velY=toFixed(4);
			halfWidth=toFixed(4);
			halfHeight=toFixed(5);
			pauseTimer=3;
			flags=20;
			index=10000;
			maxHealth=flags;
		}
		if(inRange(1,state,20)){
			posX=actors[0].posX+toFixed(5)+toFixed(16*((state-1)%4));
			posY=actors[0].posY-toFixed(36)+toFixed(17*((state-1)/4));
			halfWidth=toFixed(6);
			halfHeight=toFixed(8);
			// counter holds the score this piece shows when it falls off.
			counter=sequences[0][state-1];
		}
		if(inRange(21,state,22)){
			halfWidth=toFixed(5);
			halfHeight=toFixed(3);
		}
		if(state==23){
			posX=toFixed(188);
			posY=toFixed(320);
			velY=-toFixed(4);
			pauseTimer=1;
			index=10000;
		}
		if(inRange(50,state,57)){
			flags=10;
			maxHealth=flags;
		}
		if(inRange(42,state,49)){
			counter=sequences[1][state-24];
		}
		if(inRange(24,state,41)){
			halfWidth=toFixed(8);
			halfHeight=toFixed(8);
			pauseTimer=(state<33)?2:0;
			counter=sequences[1][state-24];
		}
		if(state==58){
			posX=toFixed(240+((projector.stage%8==7)?35:60));
			posY=toFixed(100);
			index=10000;
		}
		if(inRange(59,state,67)){
			velX=velY=0;
			halfWidth=toFixed(12);
			halfHeight=toFixed(4);
			pauseTimer=0;
			flags=36;
			maxHealth=flags;
		}
		if(inRange(68,state,87)){
			// Rows 0 and 4, plus states 72 and 80, get an empty hitbox.
			if(((state-68)/4==0)||((state-68)/4==4)||(state==72)||(state==80)){
				halfWidth=halfHeight=0;
			}else{
				halfWidth=toFixed(3);
				halfHeight=toFixed(9);
			}
			counter=sequences[2][state-68];
		}
		if(state==88){
			posX=toFixed(288+6*difficulty);
			posY=toFixed(100);
			velX=toFixed(-2);
			halfWidth=toFixed(32);
			halfHeight=toFixed(38);
			index=10000;
		}
		if(inRange(119,state,138)){
			velX=velY=0;
			halfWidth=halfHeight=toFixed(9);
			pauseTimer=(state<129)?1:3;
			flags=6;
			counter=0;
			maxHealth=flags;
		}
		if(inRange(89,state,118)){
			pauseTimer=((state-89)%6<3)?2:0;
			counter=sequences[3][state-89];
		}
		if(inRange(139,state,153)){
			// tree level: 139 root, 140-141, 142-145, 146-153
			pauseTimer=0;
			if(state>=140){
				++pauseTimer;
			}
			if(state>=142){
				++pauseTimer;
			}
			if(state>=146){
				++pauseTimer;
			}
			posX=toFixed(360+spawnOffsets[(state-139)*2+0]);
			posY=toFixed(100+spawnOffsets[(state-139)*2+1]);
			velX=toFixed(-1)>>1;
			// Each level halves the box, from 24 by 32 at the root to 3 by 4 at the leaves; hit
			// points are 32, 16, 4 and 2 for levels 0-3.
			halfWidth=toFixed(48/(1<<(pauseTimer+1)));
			halfHeight=toFixed(64/(1<<(pauseTimer+1)));
			flags=32/(1<<((pauseTimer>=2)?pauseTimer+1:pauseTimer));
			index=(state==139)?10000:0;
			vulnerable=(state<146);
			maxHealth=flags;
		}
		if(inRange(154,state,173)){
			counter=sequences[4][state-154];
		}
		if(state==174){
			posX=toFixed(-80);
			posY=toFixed(90);
			velX=toFixed(4);
			halfWidth=halfHeight=toFixed(8);
			pauseTimer=0;
			flags=12;
			index=10000;
			counter=0;
			maxHealth=flags;
		}
		if(inRange(175,state,204)){
			halfWidth=toFixed(7);
			halfHeight=toFixed(10);
			// Spoke k=(state-175)/5 starts at angle 64+256k/6; k=3 gives 192.
			pauseTimer=(64+256*((state-175)/5)/6)%256;
			counter=sequences[5][state-175];
		}
		if(state==205){
			posX=player.posX;
			posY=player.posY;
			pauseTimer=0;
			flags=72;
			index=10000;
			active=true;
			this.state=state;
			vulnerable=true;
			maxHealth=flags;
			// Doubles the stage difficulty, so 0-4 becomes 0-8 for the phase timings.
			difficulty<<=1;
		}
		if(inRange(206,state,235)){
			halfWidth=-toFixed(240);
			// Parts with a negative x offset get the other facing.
			pauseTimer=(bossRects[(state-206)*6+4]>=0)?0:2;
			counter=sequences[6][state-206];
			maxHealth=flags;
		}
		if(inRange(236,state,241)){
			// State 241 is the last slot initialised; it makes slot 5 the racer in play and clears
			// the grid.
			if(state==241){
				difficulty=state-236;
				resetLevel(false);
			}
			posX=toFixed(256);
			posY=toFixed(88);
			halfWidth=halfHeight=toFixed(8);
			pauseTimer=2;
			// Hit points fall by 3 per slot: 26, 23, 20, 17, 14, 11.
			flags=26-3*(state-236);
			vulnerable=(state!=241);
			maxHealth=flags;
		}
		rawX=projector.wrap(posX);
		rawY=ScrollLayer.identityValue(posY);
		left=posX-halfWidth;
		top=posY-halfHeight;
		right=posX+halfWidth;
		bottom=posY+halfHeight;
	}
	/**
	 * Rebuilds the grid with only the border solid and redraws bgImage over background image 0 at
	 * top-left, erasing drawn trails; with loadActor, racer actors[difficulty] restarts at (272,
	 * 88) heading pauseTimer 2.
	 */
	public static void resetLevel(boolean loadActor){
		for(int x=30;x>=0;--x){
			for(int y=24;y>=0;--y){
				solid[y*31+x]=((x==0)||(x==30)||(y==0)||(y==24));
			}
		}
		ScrollLayer.bgImages[0].getGraphics().drawImage(ScrollLayer.bgImage,0,0,20);
		if(loadActor){
			actors[difficulty].posX=toFixed(272);
			actors[difficulty].posY=toFixed(88);
			actors[difficulty].velX=0;
			actors[difficulty].velY=0;
			actors[difficulty].pauseTimer=2;
			actors[difficulty].index=0;
			actors[difficulty].counter=0;
			actors[difficulty].inWorld=false;
			actors[difficulty].animTimer=0;
			actors[difficulty].done=false;
			actors[difficulty].active=true;
			actors[difficulty].vulnerable=true;
		}
	}
}
