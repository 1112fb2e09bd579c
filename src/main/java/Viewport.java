/**
 * Holds scene bounds and a buffer as static fields, and picks which anchor the boss moves toward
 * next.
 */
final class Viewport {
	public static int sceneLeft,  sceneTop,  sceneRight,  sceneBottom, sceneScale, sceneOffsetX, sceneOffsetY;
	public static int[] bufferData;
	public static boolean cacheReady;
	
	static void startAnchorMove () {
		
		int direction ;
		
		// At or past one anchor the boss heads to the other; between them the side is random.
		if (DOSMidlet.bossX <= DOSMidlet.leftAnchorX) {
			direction = 1;
		} else
		if (DOSMidlet.bossX >= DOSMidlet.rightAnchorX) {
			direction = 0;
		} else {
			direction = DOSMidlet.randomRange(0, 1);
		}
		if (direction == 0) {
			BossController.startMove (DOSMidlet.leftAnchorX, DOSMidlet.anchorY,  4 << 19, 3);
		} else {
			BossController.startMove (DOSMidlet.rightAnchorX, DOSMidlet.anchorY,  4 << 19, 3);
		}
	}
}
