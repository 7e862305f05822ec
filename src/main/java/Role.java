/*
 * Runs one character on the tile map. Its position is in map coordinates, and every draw adds the
 * map offset, while actions supplies animations indexed by action, attackStage and
 * secondarySprite. Callers switch it between idle drawing through paintRole, an attack mode
 * entered through setAttacking that runs configureState and then updateAndDraw with per-type
 * movement and projectiles, and a death mode through setDying and paintDeath. Contact with
 * MonkeyGameCanvas.player goes through triggerHit, which calls MonkeyGameCanvas.knockBack and sets
 * its poison state.
 */
import javax.microedition.lcdui.Graphics;

public class Role {
	
	/**
	 * Distance walked since the last turn in wander; reverseDirection clears it.
	 */
	private int stepDistance;
	public int type = 0;

	public int speed = 0;

	// global location within the entire map, not just what is
	// currently visible
	public int posX;
	public int posY;
	// defines how far the sprite moves then it switches direction
	public int range;
	public int width;
	public boolean paused;

	public boolean enabled;

	public int stepCount = 0;
	public int frameCount = 0;

	public int power= 0;

	/**
	 * Passed to MonkeyGameCanvas.knockBack as the hit type; it is set per type in configureState
	 * and by the projectile code.
	 */
	public int attackState = 0;
	public Action[] actions;
	// main direction, left (0) or right (1) for the sprite to be drawn
	public int facing;
	public int action= 0;
	
	public int playMode;
	public int srcY;

	// when the animation state started running
	public long stateStartTime;

	
	public long totalTime = 0;

	public int moveCounter = 0;
	public int[] stats;

	protected TileMap map;
	// position of the projectile
	public int projectileX;
	public int projectileY;
	// step 0/1
	public int phase = 0;
	public int spawnDirection;
	public boolean dying;
	public boolean removed;
	public boolean alerted;
	public boolean attacking;
	public int secondarySprite;
	public long alertTime;
	public long alertDelay;
	/**
	 * Index into actions while attacking, used both for drawing in updateAndDraw and for the hit
	 * rectangle in checkPlayerHit.
	 */
	public int attackStage;
	/**
	 * Passed as the playMode argument when the attack action is drawn.
	 */
	public int animStep;
	public int hitCount;
	/**
	 * Set by every triggerHit call; when the attack animation ends, the role turns around unless
	 * its type is 5.
	 */
	public boolean pendingReverse;
	public byte kind;
	public int hp;
	public int defense;
	public byte actionCount;
	public boolean hit;
	public boolean frozen;
	public long frozenTime;
	public int dropCount;
	public int[] dropTable;
	
	public Role(final TileMap map) {
		this.alertTime = 0;
		this.alertDelay = 0;
		this.stateStartTime = 0;
		this.facing = 0;
		paused = false;
		this.phase = 0;
		this.attacking = false;
		this.dying = false;
		this.secondarySprite = 2;

		hitCount = 0;
		attackStage = 0;
		animStep = 0;

		pendingReverse = false;
		this.map = map;
	}
	/**
	 * Takes a rectangle in screen coordinates, so the player's map-coordinate box gets the map
	 * offset added. Returns 1 on overlap and 0 otherwise, including while playerState is 19,
	 * during pushBack, or when the player has no box.
	 */
	public int hitTest(int x, int y, int width, int height, Graphics g) {
		
		if (MonkeyGameCanvas.playerState == 19 || MonkeyGameCanvas.pushBack) {
			return 0;
		}
		int[] bounds = MonkeyGameCanvas.player.getBox(0);
		if (bounds == null) {
			return 0;
		}
		if (MonkeyGameCanvas.intersects(x, y, width, height, bounds[0]
						+ MonkeyGameCanvas.map.offsetX, bounds[1]
						+ MonkeyGameCanvas.map.offsetY, bounds[2], bounds[3])) {

			return 1;
		}
		return 0;
	}

	// check hit
	public void checkPlayerHit(Graphics g) {
		if (MonkeyGameCanvas.playerState == 19 || MonkeyGameCanvas.pushBack) {
			return;
		}
		int[] bounds = MonkeyGameCanvas.player.getBox(0);
		if (bounds == null) {
			return;
		}
		// Hit rectangle of the current attack action, relative to posX/posY.
		int[] monsterBounds = actions[attackStage].getHitRect();

		if (monsterBounds == null) {
			return;
		}
		// Facing 1 mirrors the box around posX: with posX 100, x 10 and width 20, facing 0 covers
		// 110 to 130 and facing 1 covers 70 to 90.
		if (facing == 0) {
			monsterBounds[0] += posX;
		} else {
			monsterBounds[0] = posX - (monsterBounds[0] + monsterBounds[2]);
		}
		monsterBounds[1] += posY;

		// on contact with the player, start a fight
		if (MonkeyGameCanvas.intersects(monsterBounds[0],
				(monsterBounds[1]), monsterBounds[2],
				monsterBounds[3], bounds[0], (bounds[1]),
				bounds[2], bounds[3])) {

			// State 15 contact always sends attack type 2 to knockBack.
			if (type == 15) {
				attackState = 2;
			}
			triggerHit(posX, power);
		}
	}

	public void paintEffect(Graphics g, int spriteId, int x, int y, int playMode, int srcY) {
		actions[spriteId].draw(g, x + map.offsetX, y
				+ map.offsetY, playMode, srcY, facing);
	}

	public void paint(Graphics g) {
		actions[action].draw(g, posX + map.offsetX, posY
				+ map.offsetY, playMode, srcY, facing);
	}

	public void paintDeath(Graphics g) {
		// The death action is always drawn with playMode 2 and srcY 0.
		actions[secondarySprite].draw(g, posX + map.offsetX, posY
				+ map.offsetY, 2, 0, facing);

		// Once the death action has run, the role stops dying; states 10,
		// 11 and 12 don't set removed.
		if (!isEffectPlaying(secondarySprite)) {
			dying = false;
			if (type != 11 && type != 12
					&& type != 10) {
				removed = true;
			}
		}
	}
	
	public void updateAndDraw(Graphics g) {
		actions[attackStage].draw(g, posX + map.offsetX, posY
				+ map.offsetY, animStep, 0, facing);
		checkPlayerHit(g);
		if(type==8){
			MonkeyGameCanvas.shake();
		}
		if(type==7){
			// start walking
			if(attackStage==1){
				// Type 7 waits 1000 ms from setAttacking before switching to stage 2.
				if((System.currentTimeMillis()-stateStartTime)>1000){
					attackStage=2;
					animStep=0;
					startEffect(attackStage);
				}
				
			}
			if(attackStage==2){
				// Stage 2 moves speed + 1 per call while moveCounter grows by speed + 2, so with
				// speed 2 the role covers 30 pixels in 10 calls before reset.
				posX=(facing==0)?posX-(speed+1):posX+(speed+1);
				moveCounter+=speed+2;
				if(moveCounter>=40){
					reset();
				}
			}
		}else if(type==17 
				|| type==24){
			// Once 1000 ms have passed, this block runs on every call. The first time it spawns a
			// projectile 20 pixels ahead and 20 up, and each time it drops back to attackStage 0.
			if((System.currentTimeMillis()-stateStartTime)>1000){
				if(phase==0){
					//set init position
					phase=1;
					spawnDirection=facing;
					if(facing==0){
						projectileX=posX-20;
					}else{
						projectileX=posX+20;
					}
					projectileY=posY-20;
				}
				alerted=false;
				attackStage=0;
			}
			if(phase==1){
				//draw projectile and move it
				actions[3].draw(g, projectileX + map.offsetX, projectileY + map.offsetY, 0,1, spawnDirection);
				if(spawnDirection==0){
					projectileX-=4;
				}else{
					projectileX+=4;
				}
				// The projectile is tested as a 2 by 30 box around its point. Type 17 hits with
				// attackState 2 and type 24 with 1, both with poison 10.
				if(1==hitTest(projectileX+map.offsetX-1,
						projectileY+map.offsetY-15, 2, 30, g)){
					attackState=	(type==17)?2:1;
					triggerHit(projectileX,10);
				}
				// Leaving the screen range from -10 to 186 ends the shot and the attack.
				if(projectileX+map.offsetX>186
					|| projectileX+map.offsetX<-10){
					phase=0;
					attacking=false;
				}
			}

		}else if(type==23){
			// Each bullet row uses slots 0 to 5: active flag, x, y, horizontal direction (0 left),
			// horizontal step, and phase (0 rising, 1 falling, 2 done). An inactive row is
			// refilled at posX, 50 above posY, on the same pass.
			for(int i=0;i<bullets.length;i++){
				if(bullets[i][0]==0){
					bullets[i][1]=posX;
					bullets[i][2]=posY-50;
					bullets[i][3]=MonkeyGameCanvas.randomInt(0, 1);
					bullets[i][4]=MonkeyGameCanvas.randomInt(0, 4);
					bullets[i][5]=0;
					bullets[i][0]=1;
				}
				if(bullets[i][0]==1){
					actions[3].draw(g, bullets[i][1] + map.offsetX, bullets[i][2] + map.offsetY, 0,0, facing);
					if(1==hitTest(bullets[i][1]+map.offsetX-5,
						bullets[i][2]+map.offsetY-5, 10, 10, g)){
						attackState=1;
						triggerHit(bullets[i][1],10);
					}
					if(bullets[i][5]==0){
						bullets[i][2]-=4;
						// A bullet rises 4 per call until it is more than 100 pixels above posY,
						// then falls 4 per call.
						if(posY-bullets[i][2]>100){
							bullets[i][5]=1;
						}
					}else if(bullets[i][5]==1){
						bullets[i][2]+=4;
						// below the screen
						if(bullets[i][2]+map.offsetY>208){
							// Any one bullet landing frees its row and ends the whole attack.
							bullets[i][5]=2;
							bullets[i][0]=0;
							alerted=false;
							attacking=false;
						}
					}
					if(bullets[i][5]!=2){
						if(bullets[i][3]==0){
							bullets[i][1]-=bullets[i][4];
						}else{
							bullets[i][1]+=bullets[i][4];
						}
					}
				}
			}
		}else if(type==6){
			// Type 6 paces back and forth, turning each time moveCounter reaches 40, until 1000 ms
			// after setAttacking.
			if((System.currentTimeMillis()-stateStartTime)>1000){
				reset();
			}
			posX=(facing==0)?posX-speed:posX+speed;
			moveCounter+=speed+2;
			if(moveCounter>=40){
				moveCounter=0;
				facing=(facing==0)?1:0;
			}
		}else if(!isEffectPlaying(attackStage)){
			reset();
			if(type==8){
				MonkeyGameCanvas.shakeOffset=0;
			}
			if(pendingReverse && type!=5){
				reverseDirection();
			}
		}
		
	}
	//draw action
	public void paintRole(Graphics g) {
		// Only the listed types deal contact damage while idle, always with power 10.
		if (!attacking) {
			paint(g);
			if (type == 5
					|| type == 13
					|| type == 9
					|| type == 19
					|| type == 15
					|| type == 18
					|| type == 22) {
				power = 10;
				if(type==33){
					attackStage=1;
				}else if(type==5 && action==0){
					attackStage=0;
				}
				checkPlayerHit(g);
			}
		}else{
			updateAndDraw(g);
		}
	}
	
	public void approach(int x) {
		// Moves toward x only when already facing that side; otherwise the role stays put.
		if (x <= this.posX && facing == 0) {
			this.posX = this.posX- speed;
		} else if (x > this.posX && facing == 1) {
			this.posX = this.posX + speed;
		}
	}

	// returns the collision rectangle in map coordinates, or null
	public int[] getBox(int swap) {
		// swap 1 skips the facing mirror and gives the unmirrored box shifted to posX; any other
		// value mirrors it as checkPlayerHit does. The array from getBodyRect is changed in place.
		int[] bounds = actions[action].getBodyRect();
		if (bounds == null) {
			return null;
		}
		bounds[1] += posY;
		//swap x rect
		if(swap==1){
			bounds[0] += posX;
		}else{
		if (facing == 0) {
			bounds[0] += posX;
		} else {
			bounds[0] = posX - (bounds[0] + bounds[2]);
		}
		}
		return bounds;
		
	}

	public int[] getAttackBox() {
		int[] bounds = actions[action].getHitRect();
		if (bounds == null) {
			return null;
		}
		bounds[1] += posY;
		if (facing == 0) {
			bounds[0] += posX;
		} else {
			bounds[0] = posX - (bounds[0] + bounds[2]);
		}
		return bounds;
	}

	/**
	 * Returns nextFrame of that action; callers treat false as the animation having ended.
	 */
	public boolean isEffectPlaying(int spriteId) {
		return actions[spriteId].nextFrame();
	}

	public boolean isPlaying() {
		return actions[action].nextFrame();
	}

	public void startEffect(int aidx) {
		actions[aidx].restart();
	}

	/**
	 * Sets, per type, the attack action index (attackStage), its playMode (animStep), alertDelay,
	 * the death action (secondarySprite) and the knockBack type (attackState); unlisted types keep
	 * their current values. Both setAttacking and setDying run it.
	 */
	protected void configureState() {
		switch (this.type) {
			case 2:
				attackStage = 1;
				alertDelay = 100;
				animStep = 2;
				break;
			case 5:
				// hitCount starts at 0, so the first call picks stage 2 and the next picks stage
				// 1, alternating; setDying also counts here.
				hitCount++;
				if (hitCount % 2 == 0) {
					attackStage = 1;
				} else {
					attackStage = 2;
				}
				attackState = 0;
				animStep = 2;
				alertDelay = 1000;
				secondarySprite = 3;
				break;
			case 6:
				attackStage = 1;
				animStep = 0;
				secondarySprite = 2;
				attackState = 1;
				alertDelay = 700;
				break;
			case 7:
				secondarySprite = 3; 
				animStep = 0;
				alertDelay = 700;
				attackStage = 1;
				attackState = 0;
				break;
			case 8:
				animStep = 2;
				attackStage = 1;
				alertDelay = 700;
				secondarySprite = 2;
				attackState = 0;
				break;
			case 9:
				secondarySprite = 1;
				attackState = 0;
				break;
			case 10:
				secondarySprite = 1;
				break;
			case 11:
				secondarySprite = 1;
				break;
			case 12:
				secondarySprite = 1;
				break;
			case 17:
				attackStage = 1;
				animStep = 0;
				secondarySprite = 2;
				attackState = 1;
				alertDelay = 700;
				break;
			case 18:
				secondarySprite = 2;
				// Type 18 is also moved to MonkeyGameCanvas.startX/startY.
				posX = MonkeyGameCanvas.startX;
				posY = MonkeyGameCanvas.startY;
				attackState = 1;
				break;
			case 19:
				secondarySprite = 2;
				attackState = 1;
				break;
			case 20:
				animStep = 2;
				attackStage = 1;
				alertDelay = 200;
				secondarySprite = 2;
				attackState = 0;
				break;
			case 22:
				secondarySprite = 1;
				break;
			case 23:
				animStep = 0;
				attackStage = 1;
				secondarySprite = 2;
				attackState = 1;
				break;
			case 24:
				attackStage = 1;
				animStep = 2;
				secondarySprite = 2;
				attackState = 0;
				alertDelay = 700;
				break;
			case 25:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				attackStage = 1;
				animStep = 2;
				alertDelay = 1000;
				secondarySprite = 2;
				attackState = 0;
				if(33==this.type){
					attackState = 1;
				}
				break;
			case 26:
			case 27:
				animStep = 2;
				attackStage = 1;
				alertDelay = 700;
				secondarySprite = 2;
				attackState = 0;
				if(27==this.type){
					attackState = 1;
				}
				break;
			case 28:
				secondarySprite = 1;
				attackState = 1;
				break;
			default:
				break;
		}
	}

	// make attack animation active
	public void setAction(final int animId) {
		action = animId;
		// In states 18 and 19, animation 1 also makes attackStage 1 so the hit check follows the
		// attack frame.
		if(type==18){
			if(animId == 1){
				attackStage = 1;
			}
		}else if(type==19){
			if(animId == 1){
				attackStage = 1;
			}
		}
		
		startEffect(animId);
	}

	// switch into or out of special mode
	public void setAttacking(final boolean st) {
		// Turning the mode off only clears the flag and leaves the animation as it is.
		attacking = st;
		if (attacking) {
			configureState();
			startEffect(attackStage);
			pendingReverse = false;
			// These types time their attack from stateStartTime and moveCounter in updateAndDraw.
			if (type == 7 || type==6 || type==17 || type==24) {
				stateStartTime = System.currentTimeMillis();
				moveCounter = 0;
			}
		}

	}

	// switch into or out of standing mode
	public void setDying(final boolean st) {
		dying = st;
		if (dying) {
			configureState();
			startEffect(this.secondarySprite);
		}
	}

	// starts a fight with the player if possible and marks that the
	// character should turn around once its action ends
	public void triggerHit(int x, int poison) {
		// The player is knocked back only outside the listed playerState values and pushBack;
		// pendingReverse is set either way.
		if (MonkeyGameCanvas.playerState != 4
				&& MonkeyGameCanvas.playerState != 12
				&& MonkeyGameCanvas.playerState != 10 
				&& MonkeyGameCanvas.playerState != 11
				&& MonkeyGameCanvas.playerState != 19 
				&& !MonkeyGameCanvas.pushBack ) {

			int reverse = 1;
			// reverse tells knockBack which side the hit came from: 0 when the source is right
			// of the player.
			if (x > MonkeyGameCanvas.player.posX) {
				reverse = 0;
			}

			MonkeyGameCanvas.knockBack(attackState, reverse);

			MonkeyGameCanvas.poisoned = true;
			// The poison argument becomes the canvas's poisonTicks count.
			MonkeyGameCanvas.poisonTicks = poison;

		}

		pendingReverse = true;
	}

	public void reset() {
		attacking = false;
		// Restarts action 0 through setAction.
		setAction(0);
		alerted = false;
	}

	// reverse the direction
	public void reverseDirection() {
		facing = (facing == 0) ? 1 : 0;
		stepDistance = 0;
	}

	public void wander() {
		// Walks range in steps of speed, then turns on the following call: with range 30 and speed
		// 4 it moves 8 times, 32 pixels, before turning.
		if (range == 0 || speed == 0) {
			return;
		}
		if (facing == 1) {
			if (stepDistance < range) {
				stepDistance += speed;
				posX += speed;
			} else {
				stepDistance = 0;
				facing = 0;
			}
		} else {
			if (stepDistance < range) {
				stepDistance += speed;
				posX -= speed;
			} else {
				stepDistance = 0;
				facing = 1;
			}
		}
		
	}
	/**
	 * Ten bullet rows for type 23, of which only the first six columns are used.
	 */
	private int [][] bullets=new int[10][8];

}
