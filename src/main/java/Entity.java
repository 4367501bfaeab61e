/**
 * Holds one map occupant and fills its stats from a type code. Level.buildEntities creates one
 * Entity per counted grid cell and calls init with the cell's code, its column and its row. Codes
 * -1 to -25 set name, hp, attack, defense, gold and exp. Codes 71 to 80 set a name, slot 5 and
 * either attack or defense. A few other positive codes set only slot, sometimes with a name, and
 * any unlisted code leaves every stat at its default. The constructor sets nothing, so init must
 * run before any field is read.
 */
public final class Entity
{
	// 给玩家看的名字
	public String name;

	// 实体索引值
	public byte typeId;

	// 位置
	public byte posX;
	/**
	 * posX holds the column and posY the row, because Level passes (byte)j as x and (byte)i as y.
	 */
	public byte posY;

	// 实体HP
	public int hp;

	// 实体攻击力
	public int attack;

	// 实体防御力
	public int defense;

	public int gold;
	public int exp;

	/**
	 * Only positive codes assign slot; a fresh Entity given a negative or unlisted code keeps slot
	 * 0.
	 */
	public byte slot;


	/**
	 * Every field stays null or zero until init runs.
	 */
	public Entity() { }

	// 初始化实体
	public final void init(byte type, byte x, byte y)
	{
		typeId = type;
		posX = x;
		posY = y;

		// Each case assigns only the fields it names. Calling init again on a used Entity
		// therefore keeps the other fields: a monster re-initialised as code 71 keeps its old hp
		// and defense.
		switch (typeId)
		{
			case -1:
				name = "侦查眼";
				hp = 50;
				attack = 15;
				defense = 6;
				gold = 1;
				exp = 1;
				break;
			case -2:
				name = "粘怪";
				hp = 70;
				attack = 15;
				defense = 8;
				gold = 1;
				exp = 2;
				break;
			case -3:
				name = "眼怪";
				hp = 100;
				attack = 20;
				defense = 10;
				gold = 2;
				exp = 2;
				break;
			case -4:
				name = "风元素";
				hp = 150;
				attack = 20;
				defense = 15;
				gold = 2;
				exp = 3;
				break;
			case -5:
				name = "夜怨";
				hp = 180;
				attack = 25;
				defense = 15;
				gold = 3;
				exp = 3;
				break;
			case -6:
				name = "海妖";
				hp = 250;
				attack = 30;
				defense = 20;
				gold = 4;
				exp = 4;
				break;
			case -7:
				name = "骨战士";
				hp = 300;
				attack = 35;
				defense = 20;
				gold = 4;
				exp = 5;
				break;
				case -8:
				// 蛇怪
				name = "蛇怪";
				hp = 500;
				attack = 55;
				defense = 30;
				gold = 5;
				exp = 6;
				break;
			case -9:
				name = "石像鬼";
				hp = 600;
				attack = 65;
				defense = 30;
				gold = 15;
				exp = 7;
				break;
			case -10:
				name = "法师";
				hp = 200;
				attack = 150;
				defense = 10;
				gold = 8;
				exp = 8;
				break;
			case -11:
				name = "火元素";
				hp = 800;
				attack = 70;
				defense = 40;
				gold = 8;
				exp = 9;
				break;
			case -12:
				name = "魔战士";
				hp = 900;
				attack = 75;
				defense = 50;
				gold = 9;
				exp = 10;
				break;
				case -13:
				name = "灵弓手";
				hp = 750;
				attack = 90;
				defense = 55;
				gold = 10;
				exp = 11;
				break;
			case -14:
				name = "骨法师";
				hp = 400;
				attack = 250;
				defense = 50;
				gold = 15;
				exp = 12;
				break;
				case -15:
				name = "狂战士";
				hp = 1300;
				attack = 120;
				defense = 55;
				gold = 15;
				exp = 12;
				break;
			case -16:
				name = "蝠翼魔";
				hp = 1500;
				attack = 120;
				defense = 60;
				gold = 17;
				exp = 15;
				break;
			case -17:
				name = "水元素";
				hp = 1800;
				attack = 140;
				defense = 90;
				gold = 18;
				exp = 17;
				break;
				case -18:
				name = "刺客";
				hp = 1000;
				attack = 400;
				defense = 70;
				gold = 20;
				exp = 18;
				break;
				
			case -19:
				name = "斗士";
				hp = 2200;
				attack = 300;
				defense = 150;
				gold = 20;
				exp = 20;
				break;
				case -20:
				name = "重甲兵";
				hp = 3000;
				attack = 350;
				defense = 220;
				gold = 25;
				exp = 22;
				break;
			case -21:
				name = "灵武士";
				hp = 3000;
				attack = 500;
				defense = 260;
				gold = 25;
				exp = 25;
				break;
			case -22:
				name = "土元素";
				hp = 5000;
				attack = 400;
				defense = 600;
				gold = 25;
				exp = 30;
				break;
			case -23:
				name = "元素使";
				hp = 2500;
				attack = 1000;
				defense = 200;
				gold = 30;
				exp = 35;
				break;
				case -24:
				name = "牛魔王";
				hp = 4000;
				attack = 800;
				defense = 500;
				gold = 40;
				exp = 45;
				break;
				case -25:
				name = "堕天使";
				hp = 50000;
				attack = 1200;
				defense = 800;
				gold = 100;
				exp = 100;
				break;

			// These codes set slot 5 and nothing else, so on a fresh Entity the name stays null.
			case 8:
			case 9:
			case 10:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
				slot = 5;
				break;

			// Codes 71 to 75 set only attack (20, 50, 80, 120, 170), and codes 76 to 80 set only
			// defense with the same five steps.
			case 71:
				name = "精钢剑";
				attack = 20;
				slot = 5;
				break;

			case 72:
				name = "青锋剑";
				attack = 50;
				slot = 5;
				break;

			case 73:
				name = "斩魔剑";
				attack = 80;
				slot = 5;
				break;

			case 74:
				name = "雷电剑";
				attack = 120;
				slot = 5;
				break;

			case 75:
				name = "天使圣剑";
				attack = 170;
				slot = 5;
				break;

			case 76:
				name = "木盾";
				defense = 25;
				slot = 5;
				break;

			case 77:
				name = "塔盾";
				defense = 50;
				slot = 5;
				break;

			case 78:
				name = "龙纹盾";
				defense = 80;
				slot = 5;
				break;

			case 79:
				name = "魔皮盾";
				defense = 120;
				slot = 5;
				break;

			case 80:
				name = "地狱魔盾";
				defense = 170;
				slot = 5;
				break;

			// Codes 81, 82, 83, 88 and 89 set slot to 8, 9, 6, 7 and 10 with no name.
			// Level.buildEntities excludes these codes, so only a direct init call produces them.
			case 81:
				slot = 8;
				break;

			case 82:
				slot = 9;
				break;

			case 83:
				slot = 6;
				break;

			case 84:
				name = "魔法地图";
				slot = 5;
				break;

			case 85:
				name = "怪物图鉴";
				slot = 5;
				break;

			case 86:
				name = "天使之翼";
				slot = 5;
				break;

			case 87:
				name = "恶魔之眼";
				slot = 5;
				break;

			case 88:
				slot = 7;
				break;

			case 89:
				slot = 10;
				break;

			// Code 0 lands here, and Level does not exclude 0, so every 0 cell yields an Entity
			// with zero stats and a null name.
			default:
				break;
		}
	}
}
