/**
 * Mutable state for one game object: position, speeds, health, attack data and animation state.
 * posX is horizontal, posY is the vertical position that jumps change, and floorY is the line posY
 * is clamped to. move advances the object one tick. Hit and hurt boxes come from its Data entry
 * for the current base frame, and the range checks measure against floorY.
 */
public final class Sprite {
    public Sprite light = null;
    public int moveDir;
    public int speedScale = 1;
    public int hp;
    public int maxHp = 1;
    public int index = -1;
    public boolean aiDisabled;
    public int moveSteps;
    public int comboStep;
    public int[] attacks;
    public int[] damage;
    public int timer;
	public int attackIndex;
    public Data data;
    public int posX;
    public int posY;
    public int floorY;
    public int targetX;
    public int targetY;
    public int width;
    public int height;
    public int depth = 5;
    public int speedDepth;
    public int speedX;
    public int jumpSpeed;
    public int gravity;
    public int[] resourceIds;
    public int[] animState = new int[4];
    public int type;
    public int id = -1;
    /**
     * This runs at construction, when animState is already allocated and all zero, so loopFrame
     * starts at 0.
     */
    public int loopFrame = animState[0];
    public int fixedFrame = -1;
	public boolean animFinished;
	public boolean animPaused;
    public boolean hidden;
    public int action;
    public int prevAction;
    public int drawLayer = 0;
	public int faceDir = 2;

    public final void copyPosition(Sprite other) {
        this.posX = other.posX;
        this.posY = other.posY;
        this.floorY = other.floorY;
    }

    public final void respawn() {
        hp = maxHp;
    }

    public static int difference(int a, int b) {
        return a - b;
    }

    public final int getActionKind() {
        // Only the low byte of action counts, and it is read as signed.
        return (byte) this.action;
    }

    public final int getPrevActionKind() {
        return (byte) this.prevAction;
    }

    private int getBaseFrame() {
        return this.animState[0];
    }

    public final int getHitBox(int idx) {
        // faceDir 1 reads the unmirrored tables; any other value reads the mirrored ones.
        return this.faceDir == 1 ? this.data.hitBoxes[getBaseFrame()][idx] : this.data.hitBoxesMirrored[getBaseFrame()][idx];
    }

    public final int getHurtBox(int idx) {
        return this.faceDir == 1 ? this.data.hurtBoxes[getBaseFrame()][idx] : this.data.hurtBoxesMirrored[getBaseFrame()][idx];
    }

    public final boolean isNear(Sprite other, int maxDx, int maxDy) {
        return this.isWithinRange(other.posX, other.floorY, maxDx, maxDy);
    }

    public final boolean isWithinRange(int targetX, int targetY, int maxDx, int maxDy) {
        int dx = Math.abs(targetX - this.posX);
        int dy = Math.abs(targetY - this.floorY);
        return dy <= maxDy && dx <= maxDx;
    }

    public final void move() {
        // Gravity changes jumpSpeed before jumpSpeed moves posY, and posY never ends past floorY:
        // floorY 100, posY 98 and jumpSpeed 4 give 102, which is clamped to 100.
        jumpSpeed += gravity;
        posX += speedX;
        posY += jumpSpeed + speedDepth;
        floorY += speedDepth;
        if (posY > floorY) {
            posY = floorY;
        }
    }
}
