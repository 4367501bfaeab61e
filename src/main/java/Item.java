/**
 * Names and prices one kind of item, chosen by an index from 0 to 11. Player creates one per index
 * and changes count through addItem and removeItem.
 */
public final class Item
{
	public String name;
	public int count;
	public int price;

	/**
	 * An index outside 0 to 11 leaves name null and price 0. Count always starts at 0, whatever
	 * the index.
	 */
	public Item(int index)
	{
		// 定义一套常量

		// 铁钥匙
		final int YELLOW_KEY = 0;
		// 银钥匙
		final int BLUE_KEY = 1;
		// 金钥匙
		final int RED_KEY = 2;
		// 生命药
		final int HEALTH_POTION = 3;
		// 火龙胆
		final int POWER_POTION = 4;
		// 守护石
		final int EXP_POTION = 5;
		// 解毒剂
		final int RAGA_POTION = 6;
		// 琼浆液
		final int ATKDEF_POTION = 7;
		// 活力药
		final int EVIL_CREST = 8;
		// 幸运药
		final int DIVINE_CREST = 9;
		// 恶魔契
		final int DEVIL_CREST = 10;
		// 神之羽
		final int GOD_FOOT = 11;



		// The local constants equal the array positions Player uses, so items[i] is built with
		// index i.
		switch (index)
		{
			case YELLOW_KEY:
				name = "铁钥匙";
				price = 50;
				break;

			case BLUE_KEY:
				name = "银钥匙";
				price = 100;
				break;

			case RED_KEY:
				name = "金钥匙";
				price = 200;
				break;

			case HEALTH_POTION:
				name = "生命药";
				price = 100;
				break;

			case POWER_POTION:
				name = "火龙胆";
				price = 50;
				break;

			case EXP_POTION:
				name = "守护石";
				price = 50;
				break;

			case RAGA_POTION:
				name = "解毒剂";
				price = 50;
				break;

			case ATKDEF_POTION:
				name = "琼浆液";
				price = 300;
				break;

			case EVIL_CREST:
				name = "活力药";
				price = 30;
				break;

			case DIVINE_CREST:
				name = "幸运药";
				price = 40;
				break;

			case DEVIL_CREST:
				name = "恶魔契";
				price = 200;
				break;

			case GOD_FOOT:
				name = "神之羽";
				price = 100;
				break;

			default:
				break;
		}
	}
}
