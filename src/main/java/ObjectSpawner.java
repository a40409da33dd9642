/**
 * Creates and keeps the game's sprites: addObject builds a Sprite for a numeric type, fills its
 * size, hit points, attack and damage tables from a per-type switch, preloads its resources
 * through GameScreen and appends it to one shared ObjectList. addPrepared only preloads and
 * appends a sprite built elsewhere. Each addObject sprite takes the current loadCount as its id
 * before the counter is bumped, and findIndex maps ids back to list positions. Every type except
 * 8, 9 and 10 also gets a hidden light sprite, which showLight places on its owner and
 * hideFinishedLight hides once its animation has finished.
 */
public final class ObjectSpawner {

    public GameScreen engine;
    public ObjectList objects;
    /**
     * Advanced only by addObject, not by addPrepared, so ids handed out by addObject run 0, 1, 2
     * in call order.
     */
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
		obj.hidden = true;
		obj.resourceIds = new int[] {
			29, 30
		};
		GameScreen.preloadAll(obj.resourceIds);
		return obj;
	}

	public final void addPrepared(Sprite obj) {
		// Unlike addObject, keeps the sprite's own id and hp and does not advance loadCount.
		GameScreen.preloadAll(obj.resourceIds);
		objects.add(obj);
	}

	public static void showLight(Sprite obj, int anim)
	{
		if(obj.light != null)
		{
			obj.light.hidden = false;
			obj.light.copyPosition(obj);
			// Bitwise complement flips the facing value, e.g. 0 becomes -1 and 1 becomes -2.
			obj.light.faceDir = ~obj.faceDir;
			GameScreen.setAnim(obj.light, anim, obj.light.faceDir, true);
		}
	}

	public static void hideFinishedLight(Sprite obj)
	{
		// A light shown by showLight stays visible until its animFinished flag is set.
		if(obj.light != null && !obj.light.hidden && obj.light.animFinished)
			obj.light.hidden = true;
	}

	public static void setCoords(Sprite obj, int i, int j, int k) {
		obj.posX = i;
		obj.posY = j;
		obj.floorY = k;
	}

	/**
	 * Converts tile coordinates to pixels through the scene; setCoords stores pixel values as
	 * given.
	 */
	public final void placeAt(Sprite obj, int i, int j, int k) {
		obj.posX = engine.scene.tileToPixel(i);
		obj.posY = engine.scene.tileToPixel(j);
		obj.floorY = engine.scene.tileToPixel(k);
	}

	public static void setId(Sprite obj, int i) {
		obj.id = i;
	}

	public static void setFacing(Sprite obj, int i) {
		obj.faceDir = i;
	}

	public static void setSpeedScale(Sprite obj, int i) {
		obj.speedScale = i;
	}

	public final void addObject(int i)
	{
		Sprite gameobject = new Sprite();
		gameobject.type = i;
		setId(gameobject, loadCount);
		// Default hit points for any type whose case does not set hp, such as 8, 9, 10 and 40.
		gameobject.hp = 200;
		switch(i)
		{
		case 0:
			gameobject.resourceIds = (new int[] {
				4, 5, 6, 7, 10
			});
			gameobject.width = 18;
			gameobject.height = 32;
			gameobject.depth = 4;
			gameobject.hp = 200;
			gameobject.attacks = (new int[] {
				258, 514, 770
			});
			gameobject.damage = (new int[] {
				10, 20, 30
			});
			gameobject.timer = 0;
			gameobject.light = createLightObject();
			break;

		case 1:
			gameobject.resourceIds = (new int[] {
				4, 7, 8, 9, 11
			});
			gameobject.width = 40;
			gameobject.height = 20;
			gameobject.depth = 4;
			gameobject.hp = 200;
			gameobject.attacks = (new int[] {
				258, 514, 770
			});
			gameobject.damage = (new int[] {
				10, 20, 30
			});
			gameobject.timer = 0;
			gameobject.light = createLightObject();
			break;

		case 3:
			gameobject.resourceIds = (new int[] {
				12, 13, 14, 15
			});
			gameobject.width = 18;
			gameobject.height = 32;
			gameobject.depth = 4;
			gameobject.hp = 80;
			gameobject.attacks = (new int[] {
				258, 514, 770
			});
			gameobject.damage = (new int[] {
				10, 10, 20
			});
			gameobject.light = createLightObject();
			gameobject.index = 1;
			break;

		case 4:
			gameobject.resourceIds = (new int[] {
				16, 13, 14, 17
			});
			gameobject.width = 18;
			gameobject.height = 32;
			gameobject.depth = 4;
			gameobject.hp = 100;
			gameobject.attacks = (new int[] {
				258
			});
			// A one-element array holding 0, so this type's single attack has damage 0.
			gameobject.damage = new int[1];
			gameobject.light = createLightObject();
			gameobject.index = 2;
			break;

		case 5:
			gameobject.resourceIds = (new int[] {
				20, 21, 22, 23
			});
			gameobject.width = 20;
			gameobject.height = 32;
			gameobject.depth = 4;
			gameobject.hp = 200;
			gameobject.attacks = (new int[] {
				258
			});
			gameobject.damage = (new int[] {
				20
			});
			gameobject.timer = 0;
			gameobject.light = createLightObject();
			gameobject.index = 3;
			break;

		case 6:
			gameobject.resourceIds = (new int[] {
				20, 21, 22, 24, 25
			});
			gameobject.width = 20;
			gameobject.height = 32;
			gameobject.depth = 4;
			gameobject.hp = 180;
			gameobject.attacks = (new int[] {
				1026
			});
			gameobject.damage = (new int[] {
				20
			});
			gameobject.timer = 0;
			gameobject.light = createLightObject();
			gameobject.index = 3;
			break;

		case 7:
			gameobject.resourceIds = (new int[] {
				9, 26, 27, 28
			});
			gameobject.width = 40;
			gameobject.height = 20;
			gameobject.depth = 4;
			gameobject.hp = 200;
			gameobject.attacks = (new int[] {
				258
			});
			gameobject.damage = (new int[] {
				60, 20, 30
			});
			gameobject.timer = 0;
			gameobject.light = createLightObject();
			gameobject.index = 0;
			break;

		case 8:
			// Types 8 to 10 set only their resources, keeping the 200 default hp, with no light
			// and no attack or damage tables.
			gameobject.resourceIds = (new int[] {
				47, 31, 29, 48
			});
			break;

		case 9:
			gameobject.resourceIds = (new int[] {
				49, 31, 29, 50
			});
			break;

		case 10:
			gameobject.resourceIds = (new int[] {
				51, 31, 29, 52
			});
			break;

		case 40:
			gameobject.resourceIds = (new int[] {
				18, 19
			});
			gameobject.width = 10;
			gameobject.depth = 10;
			gameobject.attacks = (new int[] {
				258
			});
			gameobject.damage = (new int[] {
				10
			});
			gameobject.light = createLightObject();
			break;

		}
		// Copied after the switch so maxHp matches each type's starting hp, e.g. 80 for type 3.
		gameobject.maxHp = gameobject.hp;
		GameScreen.preloadAll(gameobject.resourceIds);
		gameobject.data = GameScreen.loadSpriteData(gameobject.resourceIds);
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
		// Requires at least one object.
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

	public final int findIndex(int id)
	{
		if(id == 0)
			return 0;
		for(int i = 0; i < getObjectCount(); i++)
			if(getObject(i).id == id)
				return i;

		return -1;
	}
}
