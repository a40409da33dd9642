public final class ObjectSpawner {

    public GameScreen engine;
    public ObjectList objects;
    public int loadCount;

	public static final boolean isValidType(int i)
	{
		if(i >= 0 && i <= 19)
			return true;
		return false;
	}

	public ObjectSpawner(GameScreen gamescreen) {
		engine = gamescreen;
		objects = new ObjectList();
	}

	private static Sprite createLightObject()
	{
		Sprite obj = new Sprite();
		System.out.println("ID_OBJ_LIGHT");
		obj.looping = true;
		obj.offsets = new int[] {
			29, 30
		};
		GameScreen.registerOffsets(obj.offsets);
		return obj;
	}

	public final void addPrepared(Sprite obj) {
		GameScreen.registerOffsets(obj.offsets);
		objects.add(obj);
	}

	public static void reverseMode(Sprite obj, int i)
	{
		if(obj.other != null)
		{
			obj.other.looping = false;
			obj.other.copyPosition(obj);
			obj.other.faceDir = ~obj.faceDir;
			GameScreen.setAnim(obj.other, i, obj.other.faceDir, true);
		}
	}

	public static void activateIfReady(Sprite obj)
	{
		if(obj.other != null && !obj.other.looping && obj.other.animFinished)
			obj.other.looping = true;
	}

	public static void setCoords(Sprite obj, int i, int j, int k) {
		obj.posX = i;
		obj.posY = j;
		obj.floorY = k;
	}

	public final void placeAt(Sprite obj, int i, int j, int k) {
		obj.posX = engine.scene.scale(i);
		obj.posY = engine.scene.scale(j);
		obj.floorY = engine.scene.scale(k);
	}

	public static void setTypeId(Sprite obj, int i) {
		obj.targetFrame = i;
	}

	public static void setFlags(Sprite obj, int i) {
		obj.faceDir = i;
	}

	public static void setSlot(Sprite obj, int i) {
		obj.speedScale = i;
	}

	public final void addObject(int i)
	{
		Sprite gameobject = new Sprite();
		gameobject.type = i;
		setTypeId(gameobject, loadCount);
		gameobject.lastFrame = 200;
		switch(i)
		{
		case 0:
			gameobject.offsets = (new int[] {
				4, 5, 6, 7, 10
			});
			gameobject.width = 18;
			gameobject.slotSize = 32;
			gameobject.fallSpeed = 4;
			gameobject.lastFrame = 200;
			gameobject.frames = (new int[] {
				258, 514, 770
			});
			gameobject.sequence = (new int[] {
				10, 20, 30
			});
			gameobject.timer = 0;
			gameobject.other = createLightObject();
			break;

		case 1:
			gameobject.offsets = (new int[] {
				4, 7, 8, 9, 11
			});
			gameobject.width = 40;
			gameobject.slotSize = 20;
			gameobject.fallSpeed = 4;
			gameobject.lastFrame = 200;
			gameobject.frames = (new int[] {
				258, 514, 770
			});
			gameobject.sequence = (new int[] {
				10, 20, 30
			});
			gameobject.timer = 0;
			gameobject.other = createLightObject();
			break;

		case 3:
			gameobject.offsets = (new int[] {
				12, 13, 14, 15
			});
			gameobject.width = 18;
			gameobject.slotSize = 32;
			gameobject.fallSpeed = 4;
			gameobject.lastFrame = 80;
			gameobject.frames = (new int[] {
				258, 514, 770
			});
			gameobject.sequence = (new int[] {
				10, 10, 20
			});
			gameobject.other = createLightObject();
			gameobject.index = 1;
			break;

		case 4:
			gameobject.offsets = (new int[] {
				16, 13, 14, 17
			});
			gameobject.width = 18;
			gameobject.slotSize = 32;
			gameobject.fallSpeed = 4;
			gameobject.lastFrame = 100;
			gameobject.frames = (new int[] {
				258
			});
			gameobject.sequence = new int[1];
			gameobject.other = createLightObject();
			gameobject.index = 2;
			break;

		case 5:
			gameobject.offsets = (new int[] {
				20, 21, 22, 23
			});
			gameobject.width = 20;
			gameobject.slotSize = 32;
			gameobject.fallSpeed = 4;
			gameobject.lastFrame = 200;
			gameobject.frames = (new int[] {
				258
			});
			gameobject.sequence = (new int[] {
				20
			});
			gameobject.timer = 0;
			gameobject.other = createLightObject();
			gameobject.index = 3;
			break;

		case 6:
			gameobject.offsets = (new int[] {
				20, 21, 22, 24, 25
			});
			gameobject.width = 20;
			gameobject.slotSize = 32;
			gameobject.fallSpeed = 4;
			gameobject.lastFrame = 180;
			gameobject.frames = (new int[] {
				1026
			});
			gameobject.sequence = (new int[] {
				20
			});
			gameobject.timer = 0;
			gameobject.other = createLightObject();
			gameobject.index = 3;
			break;

		case 7:
			gameobject.offsets = (new int[] {
				9, 26, 27, 28
			});
			gameobject.width = 40;
			gameobject.slotSize = 20;
			gameobject.fallSpeed = 4;
			gameobject.lastFrame = 200;
			gameobject.frames = (new int[] {
				258
			});
			gameobject.sequence = (new int[] {
				60, 20, 30
			});
			gameobject.timer = 0;
			gameobject.other = createLightObject();
			gameobject.index = 0;
			break;

		case 8:
			gameobject.offsets = (new int[] {
				47, 31, 29, 48
			});
			break;

		case 9:
			gameobject.offsets = (new int[] {
				49, 31, 29, 50
			});
			break;

		case 10:
			gameobject.offsets = (new int[] {
				51, 31, 29, 52
			});
			break;

		case 40:
			gameobject.offsets = (new int[] {
				18, 19
			});
			gameobject.width = 10;
			gameobject.fallSpeed = 10;
			gameobject.frames = (new int[] {
				258
			});
			gameobject.sequence = (new int[] {
				10
			});
			gameobject.other = createLightObject();
			break;

		}
		gameobject.frame = gameobject.lastFrame;
		GameScreen.registerOffsets(gameobject.offsets);
		gameobject.data = GameScreen.loadSpriteData(gameobject.offsets);
		objects.add(gameobject);
		loadCount++;
	}

	public final Sprite getObject(int i)
	{
		return (Sprite)objects.get(i);
	}

	public final int getObjectCount()
	{
		return objects.size;
	}

	public final Sprite lastObject()
	{
		return (Sprite)objects.get(getObjectCount() - 1);
	}

	public final void removeObject(Sprite sprite)
	{
		objects.remove(sprite);
	}

	public final void clearObjects()
	{
		objects.clear();
	}

	public final int findIndex(int typeId)
	{
		if(typeId == 0)
			return 0;
		for(int i = 0; i < getObjectCount(); i++)
			if(getObject(i).targetFrame == typeId)
				return i;

		return -1;
	}
}
