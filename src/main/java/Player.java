/**
 * Holds the hero's stats, tile position, item counts, unlock flags and sprite frame orders. The
 * constructor allocates the items and unlocked arrays, and reset fills in starting values. The
 * stance methods and idle hand a frame order to sprite, which must be assigned from outside before
 * any of them is called. move and the add/remove methods change fields directly, with no bounds
 * checks.
 */
public final class Player
{
	public int level;
	public int hp;
	public int attack;
	public int defense;
	public int exp;
	public int gold;

	public byte state;
	public byte tileX;
	public byte tileY;
	/**
	 * reset sets mode to 0, and attackStance, castStance and guardStance set it to 1, 2 and 3.
	 */
	public byte mode;

	public byte weaponId;
	public byte armorId;

	/** 已得到魔法地图、怪物图鉴、天使之翼，已开启恶魔之眼 */
	public boolean hasMagicMap;
	public boolean hasGuide;
	public boolean hasWings;
	public boolean demonEyeOpen;

	// 图像数组
	public int[] idleFrames = new int[4];
	public int[] walkLeft = new int[2];
	public int[] walkUp;
	public int[] walkRight = new int[2];
	public int[] walkDown;

	// 玩家精灵对象
	public SpriteSheet sprite;

	// 道具数组
	public Item[] items;

	/**
	 * Eight flags. reset makes entries 0, 1 and 7 true and the rest false.
	 */
	public boolean[] unlocked;

	public boolean poisoned;

	public int turnCount;


	// 构造函数
	public Player()
	{
		walkUp = new int[2];
		walkDown = new int[2];

		// Twelve slots, so slot i holds new Item(i) for every index Item understands.
		items = new Item[12];

		unlocked = new boolean[8];

		for (int i = 0; i < items.length; i++)
		{
			items[i] = new Item(i);
		}

	}

	// 初始化玩家属性
	public final void reset()
	{
		level = 1;
		hp = 800;
		attack = 15;
		defense = 10;
		exp = 0;
		gold = 0;
		weaponId = 0;
		armorId = 0;
		hasGuide = false;
		hasWings = false;
		hasMagicMap = false;
		demonEyeOpen = false;
		state = 0;
		mode = 0;
		poisoned = false;

		// Only the counts are cleared; the Item objects are kept.
		for (int i = 0; i < items.length; i++)
		{
			items[i].count = 0;
		}

		for (int i = 0; i < unlocked.length; i++)
		{
			unlocked[i] = false;
		}


		unlocked[0] = true;
		unlocked[1] = true;
		unlocked[7] = true;

		// 设置玩家每帧图像顺序，原顺序
		// 设置玩家没有移动时的帧数列表
		idleFrames[0] = 0;
		idleFrames[1] = 1;

		idleFrames[2] = 0;
		idleFrames[3] = 2;

		walkLeft[0] = 0;
		walkLeft[1] = 1;
		walkRight[0] = 3;
		walkRight[1] = 3;
		walkUp[0] = 0;
		walkUp[1] = 2;
		walkDown[0] = 1;
		walkDown[1] = 1;

	}

	// 向左走
	public final void attackStance()
	{
		// setOrder copies walkLeft and restarts playback at its first entry.
		sprite.setOrder(walkLeft);
		if (sprite.frameIndex == 1){ sprite.nextFrame(); }
		mode = 1;
	}



	// 向右走
	public final void castStance()
	{
		sprite.setOrder(walkRight);

		if (sprite.frameIndex == 1){ sprite.nextFrame(); }

		mode = 2;
	}

	// 向上走
	public final void guardStance()
	{
		sprite.setOrder(walkUp);

		if (sprite.frameIndex == 1){ sprite.nextFrame(); }

		mode = 3;
	}

	// 向下走
	public final void frozenStance()
	{
		// Unlike the other three stance methods, this one leaves mode as it was.
		sprite.setOrder(walkDown);

		if (sprite.frameIndex == 1){ sprite.nextFrame(); }

	}

	// 玩家的站立图片set
	public final void idle()
	{
		sprite.setOrder(idleFrames);
	}

	// 向该方向移动一格
	public final void move(int direction)
	{
		final int MOVE_UP = 1;
		final int MOVE_DOWN = 3;
		final int MOVE_RIGHT = 2;
		final int MOVE_LEFT = 4;

		// Codes are 1 up, 2 right, 3 down and 4 left, as in GameScreen.heldKey. Up and down change
		// tileY, while right and left change tileX. Both are bytes and wrap past 127 to -128.
		switch (direction)
		{
			// 向上
			case MOVE_UP:
				tileY--;
				break;

				// 向下
			case MOVE_DOWN:
				tileY++;
				break;

				// 向右
			case MOVE_RIGHT:
				tileX++;
				break;

			case MOVE_LEFT:
				tileX--;
				break;

			default:
				break;

		}
	}

	// 升级
	public final void levelUp()
	{
		// Only the counter rises; no stat is changed here.
		level++;
	}

	// 增加生命值
	public final void addHp(int i)
	{
		// A negative argument lowers hp, and nothing clamps the result.
		hp += i;
	}

	// 增加玩家的攻击力
	public final void addAttack(int i)
	{
		attack += i;
	}

	// 增加玩家的防御力
	public final void addDefense(int i)
	{
		defense += i;
	}

	// 添加道具
	public final void addItem(int i)
	{
		// The index must be 0 to 11. removeItem has no lower limit, so a count can go below zero.
		items[i].count++;
	}

	// 移除道具
	public final void removeItem(int i)
	{
		items[i].count--;
	}
}
