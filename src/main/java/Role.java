import javax.microedition.lcdui.Graphics;

public class Character {
	
	private int stepDistance;
	public int state = 0;

	public int speed = 0;

	// global location within the entire map, not just what is
	// currently visible
	public int x;
	public int y;
	// defines how far the sprite moves then it switches direction
	public int range;
	public int width;
	public boolean paused;

	public boolean enabled;

	public int stepCount = 0;
	public int frameCount = 0;

	public int timer= 0;

	public int attackState = 0;
	public AnimatedSprite[] sprites;
	// main direction, left (0) or right (1) for the sprite to be drawn
	public int direction;
	public int spriteIndex= 0;
	
	public int srcX;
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
	public boolean onGround;
	public boolean defeated;
	public boolean hurt;
	public boolean inSpecialState;
	public int secondarySprite;
	public long elapsedMs;
	public long delayMs;
	public int animIndex;
	public int animStep;
	public int hitCount;
	public boolean pendingReverse;
	public byte kind;
	
	public Character(final TileMap map) {
		this.elapsedMs = 0;
		this.delayMs = 0;
		this.stateStartTime = 0;
		this.direction = 0;
		paused = false;
		this.phase = 0;
		this.inSpecialState = false;
		this.onGround = false;
		this.secondarySprite = 2;

		hitCount = 0;
		animIndex = 0;
		animStep = 0;

		pendingReverse = false;
		this.map = map;
	}
	public int hitTest(int x, int y, int width, int height, Graphics g) {
		
		// Player action 19 and pushBack both turn off hit checks, so nothing counts as a hit.
		if (MonkeyGameCanvas.playerAction == 19 || MonkeyGameCanvas.pushBack) {
			return 0;
		}
		int[] bounds = MonkeyGameCanvas.player.getWorldBounds(0);
		if (bounds == null) {
			return 0;
		}
		// Player bounds are in map coordinates and get the map offset added to match the screen
		// coordinates passed in.
		if (MonkeyGameCanvas.rectsOverlap(x, y, width, height, bounds[0]
						+ MonkeyGameCanvas.tileMap.offsetX, bounds[1]
						+ MonkeyGameCanvas.tileMap.offsetY, bounds[2], bounds[3])) {

			return 1;
		}
		return 0;
	}

	// check hit
	public void checkPlayerHit(Graphics g) {
		if (MonkeyGameCanvas.playerAction == 19 || MonkeyGameCanvas.pushBack) {
			return;
		}
		int[] bounds = MonkeyGameCanvas.player.getWorldBounds(0);
		if (bounds == null) {
			return;
		}
		int[] monsterBounds = sprites[animIndex].getHitRect();

		if (monsterBounds == null) {
			return;
		}
		if (direction == 0) {
			monsterBounds[0] += x;
		} else {
			// When facing right, the rect is mirrored around x: a rect at 4 with width 10 ends up
			// starting at x - 14.
			monsterBounds[0] = x - (monsterBounds[0] + monsterBounds[2]);
		}
		monsterBounds[1] += y;

		// on contact with the player, start a fight
		if (MonkeyGameCanvas.rectsOverlap(monsterBounds[0],
				(monsterBounds[1]), monsterBounds[2],
				monsterBounds[3], bounds[0], (bounds[1]),
				bounds[2], bounds[3])) {

			// State 15 contact always sends attack type 2 to launchFight.
			if (state == 15) {
				attackState = 2;
			}
			triggerHit(x, timer);
		}
	}

	public void drawSprite(Graphics g, int spriteId, int x, int y, int srcX, int srcY) {
		sprites[spriteId].draw(g, x + map.offsetX, y
				+ map.offsetY, srcX, srcY, direction);
	}

	public void drawCurrent(Graphics g) {
		sprites[spriteIndex].draw(g, x + map.offsetX, y
				+ map.offsetY, srcX, srcY, direction);
	}

	public void drawSecondary(Graphics g) {
		sprites[secondarySprite].draw(g, x + map.offsetX, y
				+ map.offsetY, 2, 0, direction);

		// While the secondary sprite is still running, the character leaves the ground; states 10,
		// 11 and 12 don't set defeated.
		if (!isSpriteDone(secondarySprite)) {
			onGround = false;
			if (state != 11 && state != 12
					&& state != 10) {
				defeated = true;
			}
		}
	}
	
	public void updateAndDraw(Graphics g) {
		sprites[animIndex].draw(g, x + map.offsetX, y
				+ map.offsetY, animStep, 0, direction);
		checkPlayerHit(g);
		if(state==8){
			MonkeyGameCanvas.toggleShake();
		}
		if(state==7){
			// start walking
			if(animIndex==1){
				// State 7 waits 1 second on animation 1, then walks on animation 2 until
				// moveCounter reaches 40.
				if((System.currentTimeMillis()-stateStartTime)>1000){
					animIndex=2;
					animStep=0;
					startSprite(animIndex);
				}
				
			}
			if(animIndex==2){
				x=(direction==0)?x-(speed+1):x+(speed+1);
				// Counter grows by speed + 2 while x moves by speed + 1; with speed 2 that is 10
				// steps.
				moveCounter+=speed+2;
				if(moveCounter>=40){
					reset();
				}
			}
		}else if(state==17 
				|| state==24){
			// After 1 second the projectile is set up once, 20 px in front and 20 px above, with
			// its direction fixed at launch.
			if((System.currentTimeMillis()-stateStartTime)>1000){
				if(phase==0){
					//set init position
					phase=1;
					spawnDirection=direction;
					if(direction==0){
						projectileX=x-20;
					}else{
						projectileX=x+20;
					}
					projectileY=y-20;
				}
				hurt=false;
				animIndex=0;
			}
			if(phase==1){
				//draw projectile and move it
				sprites[3].draw(g, projectileX + map.offsetX, projectileY + map.offsetY, 0,1, spawnDirection);
				if(spawnDirection==0){
					projectileX-=4;
				}else{
					projectileX+=4;
				}
				// Hit area is a 2 by 30 strip centred on the projectile.
				if(1==hitTest(projectileX+map.offsetX-1,
						projectileY+map.offsetY-15, 2, 30, g)){
					// State 17 projectiles send attack type 2, state 24 ones send type 1.
					attackState=	(state==17)?2:1;
					triggerHit(projectileX,10);
				}
				// A projectile is gone once it passes 10 px beyond either screen edge, which frees
				// the next launch.
				if(projectileX+map.offsetX>186
					|| projectileX+map.offsetX<-10){
					phase=0;
					inSpecialState=false;
				}
			}

		}else if(state==23){
			// Bullet row: [0] active, [1] x, [2] y, [3] horizontal direction, [4] horizontal speed
			// 0 to 4, [5] phase: 0 rising, 1 falling, 2 done.
			for(int i=0;i<bullets.length;i++){
				if(bullets[i][0]==0){
					bullets[i][1]=x;
					bullets[i][2]=y-50;
					bullets[i][3]=MonkeyGameCanvas.randomInt(0, 1);
					bullets[i][4]=MonkeyGameCanvas.randomInt(0, 4);
					bullets[i][5]=0;
					bullets[i][0]=1;
				}
				if(bullets[i][0]==1){
					sprites[3].draw(g, bullets[i][1] + map.offsetX, bullets[i][2] + map.offsetY, 0,0, direction);
					if(1==hitTest(bullets[i][1]+map.offsetX-5,
						bullets[i][2]+map.offsetY-5, 10, 10, g)){
						attackState=1;
						triggerHit(projectileX,10);
					}
					if(bullets[i][5]==0){
						bullets[i][2]-=4;
						// A bullet rises until it is more than 100 px above the character, then
						// falls.
						if(y-bullets[i][2]>100){
							bullets[i][5]=1;
						}
					}else if(bullets[i][5]==1){
						bullets[i][2]+=4;
						// below the screen
						if(bullets[i][2]+map.offsetY>208){
							bullets[i][5]=2;
							bullets[i][0]=0;
							hurt=false;
							inSpecialState=false;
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
		}else if(state==6){
			// State 6 paces back and forth every 40 counter units, and resets after 1 second.
			if((System.currentTimeMillis()-stateStartTime)>1000){
				reset();
			}
			x=(direction==0)?x-speed:x+speed;
			moveCounter+=speed+2;
			if(moveCounter>=40){
				moveCounter=0;
				direction=(direction==0)?1:0;
			}
		}else if(!isSpriteDone(animIndex)){
			reset();
			if(state==8){
				MonkeyGameCanvas.shakeOffset=0;
			}
			if(pendingReverse && state!=5){
				reverseDirection();
			}
		}
		
	}
	//draw action
	public void draw(Graphics g) {
		if (!inSpecialState) {
			drawCurrent(g);
			if (state == 5
					|| state == 13
					|| state == 9
					|| state == 19
					|| state == 15
					|| state == 18
					|| state == 22) {
				timer = 10;
				// state is never 33 here, since the outer test leaves it out, so this branch can't
				// run.
				if(state==33){
					animIndex=1;
				}else if(state==5 && spriteIndex==0){
					animIndex=0;
				}
				checkPlayerHit(g);
			}
		}else{
			updateAndDraw(g);
		}
	}
	
	public void moveAwayFrom(int x) {
		if (x <= this.x && direction == 0) {
			this.x = this.x- speed;
		} else if (x > this.x && direction == 1) {
			this.x = this.x + speed;
		}
	}

	// returns the collision rectangle in map coordinates, or null
	public int[] getWorldBounds(int swap) {
		int[] bounds = sprites[spriteIndex].getBodyRect();
		if (bounds == null) {
			return null;
		}
		bounds[1] += y;
		//swap x rect
		if(swap==1){
			bounds[0] += x;
		}else{
		if (direction == 0) {
			bounds[0] += x;
		} else {
			// When facing right, the body rect is mirrored around x as in checkPlayerHit; swap 1
			// skips the mirror.
			bounds[0] = x - (bounds[0] + bounds[2]);
		}
		}
		return bounds;
		
	}

	public int[] getBounds() {
		int[] bounds = sprites[spriteIndex].getHitRect();
		if (bounds == null) {
			return null;
		}
		bounds[1] += y;
		if (direction == 0) {
			bounds[0] += x;
		} else {
			bounds[0] = x - (bounds[0] + bounds[2]);
		}
		return bounds;
	}

	public boolean isSpriteDone(int spriteId) {
		// The sprite's nextFrame result is passed on; callers treat false as the animation being
		// over.
		return sprites[spriteId].nextFrame();
	}

	public boolean isCurrentDone() {
		return sprites[spriteIndex].nextFrame();
	}

	public void startSprite(int aidx) {
		sprites[aidx].restart();
	}

	protected void configureState() {
		switch (this.state) {
			case 2:
				animIndex = 1;
				delayMs = 100;
				animStep = 2;
				break;
			case 5:
				hitCount++;
				// State 5 alternates between animations 1 and 2 on each entry.
				if (hitCount % 2 == 0) {
					animIndex = 1;
				} else {
					animIndex = 2;
				}
				attackState = 0;
				animStep = 2;
				delayMs = 1000;
				secondarySprite = 3;
				break;
			case 6:
				animIndex = 1;
				animStep = 0;
				secondarySprite = 2;
				attackState = 1;
				delayMs = 700;
				break;
			case 7:
				secondarySprite = 3; 
				animStep = 0;
				delayMs = 700;
				animIndex = 1;
				attackState = 0;
				break;
			case 8:
				animStep = 2;
				animIndex = 1;
				delayMs = 700;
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
				animIndex = 1;
				animStep = 0;
				secondarySprite = 2;
				attackState = 1;
				delayMs = 700;
				break;
			case 18:
				secondarySprite = 2;
				// State 18 places the character back at the canvas start position.
				x = MonkeyGameCanvas.startX;
				y = MonkeyGameCanvas.startY;
				attackState = 1;
				break;
			case 19:
				secondarySprite = 2;
				attackState = 1;
				break;
			case 20:
				animStep = 2;
				animIndex = 1;
				delayMs = 200;
				secondarySprite = 2;
				attackState = 0;
				break;
			case 22:
				secondarySprite = 1;
				break;
			case 23:
				animStep = 0;
				animIndex = 1;
				secondarySprite = 2;
				attackState = 1;
				break;
			case 24:
				animIndex = 1;
				animStep = 2;
				secondarySprite = 2;
				attackState = 0;
				delayMs = 700;
				break;
			case 25:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				animIndex = 1;
				animStep = 2;
				delayMs = 1000;
				secondarySprite = 2;
				attackState = 0;
				// 33 shares the setup above but attacks with type 1.
				if(33==this.state){
					attackState = 1;
				}
				break;
			case 26:
			case 27:
				animStep = 2;
				animIndex = 1;
				delayMs = 700;
				secondarySprite = 2;
				attackState = 0;
				if(27==this.state){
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
	public void setAnimation(final int animId) {
		spriteIndex = animId;
		// In states 18 and 19, animation 1 also makes animIndex 1 so the hit check follows the
		// attack frame.
		if(state==18){
			if(animId == 1){
				animIndex = 1;
			}
		}else if(state==19){
			if(animId == 1){
				animIndex = 1;
			}
		}
		
		startSprite(animId);
	}

	// switch into or out of special mode
	public void setActive(final boolean st) {
		inSpecialState = st;
		if (inSpecialState) {
			configureState();
			startSprite(animIndex);
			pendingReverse = false;
			// States with a time limit or a distance limit start the clock and the counter here.
			if (state == 7 || state==6 || state==17) {
				stateStartTime = System.currentTimeMillis();
				moveCounter = 0;
			}
		}

	}

	// switch into or out of standing mode
	public void setStanding(final boolean st) {
		onGround = st;
		if (onGround) {
			configureState();
			startSprite(this.secondarySprite);
		}
	}

	// starts a fight with the player if possible and marks that the
	// character should turn around once its action ends
	public void triggerHit(int x, int offset) {
		// No fight starts while the player is in actions 4, 10, 11, 12 or 19, or being pushed
		// back; the turn is still marked.
		if (MonkeyGameCanvas.playerAction != 4
				&& MonkeyGameCanvas.playerAction != 12
				&& MonkeyGameCanvas.playerAction != 10 
				&& MonkeyGameCanvas.playerAction != 11
				&& MonkeyGameCanvas.playerAction != 19 
				&& !MonkeyGameCanvas.pushBack ) {

			int reverse = 1;
			// reverse tells launchFight which side the hit came from: 0 when the source is right
			// of the player.
			if (x > MonkeyGameCanvas.player.x) {
				reverse = 0;
			}

			MonkeyGameCanvas.launchFight(attackState, reverse);

			MonkeyGameCanvas.fireballActive = true;
			MonkeyGameCanvas.fireballTimer = offset;

		}

		pendingReverse = true;
	}

	public void reset() {
		inSpecialState = false;
		setAnimation(0);
		hurt = false;
	}

	// reverse the direction
	public void reverseDirection() {
		direction = (direction == 0) ? 1 : 0;
		stepDistance = 0;
	}

	public void patrolStep() {
		// Zero range or speed means the character stands still.
		if (range == 0 || speed == 0) {
			return;
		}
		if (direction == 1) {
			if (stepDistance < range) {
				stepDistance += speed;
				x += speed;
			} else {
				stepDistance = 0;
				direction = 0;
			}
		} else {
			if (stepDistance < range) {
				stepDistance += speed;
				x -= speed;
			} else {
				stepDistance = 0;
				direction = 1;
			}
		}
		
	}
	/**
	 * Ten bullet slots of eight ints, all empty at start.
	 */
	private int [][] bullets=new int[10][8];

}
