import javax.microedition.lcdui.Graphics;

/**
 * The boss of a boss stage. It stands until activate() (the end of the stage's first talk), then
 * turns to the player, closes in and attacks through Role's own attack and hit code, at most once
 * a second. defeat() raises the canvas's bossHitFlag. Types 14, 15 and 16 stay after their death
 * animation, so that the canvas opens their defeat talk.
 */
public class BossRole extends Role {

	private boolean active;

	public BossRole(TileMap map) {
		super(map);
	}

	public void activate() {
		active = true;
	}

	public void defeat() {
		// Cleared first so that paintRole stops chasing and attacking.
		active = false;
		MonkeyGameCanvas.bossHitFlag = true;
	}

	public void paintRole(Graphics g) {
		if (active && !attacking) {
			Role player = MonkeyGameCanvas.player;
			// 0 faces left, toward a player who is on the boss's left.
			facing = posX > player.posX ? 0 : 1;
			if (Math.abs(posX - player.posX) > range) {
				approach(player.posX);
			} else if (System.currentTimeMillis() - alertTime > 1000) {
				alertTime = System.currentTimeMillis();
				attackStage = 1;
				animStep = 2;
				setAttacking(true);
			}
		}
		super.paintRole(g);
	}

	public void paintDeath(Graphics g) {
		super.paintDeath(g);
		if (type == 14 || type == 15 || type == 16) {
			// Cleared after super.paintDeath, so these types stay in the scene once their death
			// animation ends.
			removed = false;
		}
	}
}
