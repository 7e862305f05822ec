/**
 * A map exit: where it stands, and the map, level, stage and start point it leads to.
 */
public class Portal {

	public String name;
	public int posX;
	public int posY;
	/**
	 * targetX and targetY give the start point on the destination map named by backgroundName.
	 */
	public int targetX;
	public int targetY;
	public String backgroundName;
	public int level;
	public int stage;
	public String roleFileName;
}
