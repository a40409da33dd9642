public final class Sprite {
    public Sprite other = null;
    public int phase;
    public int speedScale = 1;
    public int lastFrame;
    public int frame = 1;
    public int index = -1;
    public boolean active;
    public int state;
    public int counter;
    public int[] frames;
    public int[] sequence;
    public int timer;
	public int delay;
    public ScriptTables data;
    public int posX;
    public int posY;
    public int posZ;
    public int pivotX;
    public int pivotY;
    public int slot;
    public int spare;
    public int fallSpeed = 5;
    public int drift;
    public int velocityX;
    public int velocityY;
    public int gravity;
    public int[] offsets;
    public int[] frameIndices = new int[4];
    public int cursor;
    public int targetFrame = -1;
    public int currentFrame = frameIndices[0];
    public int pendingFrame = -1;
	public boolean flipped;
	public boolean paused;
    public boolean looping;
    public int rawX;
    public int rawY;
    public int layer = 0;
	public int renderMode = 2;

    public final void copyPosition(Sprite other) {
        this.posX = other.posX;
        this.posY = other.posY;
        this.posZ = other.posZ;
    }

    public final void resetFrame() {
        lastFrame = frame;
    }

    public static int difference(int a, int b) {
        return a - b;
    }

    public final int getRawX() {
        return (byte) this.rawX;
    }

    public final int getRawY() {
        return (byte) this.rawY;
    }

    private int getBaseFrame() {
        return this.frameIndices[0];
    }

    public final int getFrameEntryA(int idx) {
        return this.renderMode == 1 ? this.data.byteTableA[getBaseFrame()][idx] : this.data.byteTableC[getBaseFrame()][idx];
    }

    public final int getFrameEntryB(int idx) {
        return this.renderMode == 1 ? this.data.byteTableB[getBaseFrame()][idx] : this.data.byteTableD[getBaseFrame()][idx];
    }

    public final boolean isCollidingWith(Sprite other, int maxDx, int maxDy) {
        return this.isWithinRange(other.posX, other.posZ, maxDx, maxDy);
    }

    public final boolean isWithinRange(int targetX, int targetY, int maxDx, int maxDy) {
        int dx = Math.abs(targetX - this.posX);
        int dy = Math.abs(targetY - this.posZ);
        return dy <= maxDy && dx <= maxDx;
    }

    public final void update() {
        velocityY += gravity;
        posX += velocityX;
        posY += velocityY + drift;
        posZ += drift;
        if (posY > posZ) {
            posY = posZ;
        }
    }
}
