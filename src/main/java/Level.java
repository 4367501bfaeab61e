/**
 * Keeps an 11x11 grid of byte cell codes and builds the Entity array from it. buildEntities makes
 * two passes with the same filter: the first counts the cells that qualify, and the second creates
 * and initialises an Entity for each one. Entities follow row-major order, so their array index is
 * not a grid position.
 */
public final class Level
{
	public boolean ready = true;
	public Entity[] entities;  // 实体对象

	/** 地图格子数据 */

	public byte[][] grid;

	// 构造函数
	public Level()
	{
		grid = new byte[11][11];

	}

	// 创建实体类数组对象
	public final void buildEntities()
	{
		entities = null;
		int count = 0;
		int i,j;

		// 遍历数组
		for (i = 0; i < grid.length; i++)
		{
			// The counting pass and the filling pass must use identical conditions. Otherwise
			// entities is sized wrongly and the second pass overruns it or leaves slots null.
			for (j = 0; (j < grid[i].length); j++)
			{
				// 统计需要生成实体的格子，以下编号不生成实体
				if ((grid[i][j] != 1)
						&& (grid[i][j] != 2)
						&& (grid[i][j] != 3)
						&& (grid[i][j] != 4)
						&& (grid[i][j] != 5)
						&& (grid[i][j] != 6)
						&& (grid[i][j] != 7)
						&& (grid[i][j] != 81)
						&& (grid[i][j] != 82)
						&& (grid[i][j] != 83)
						&& (grid[i][j] != 88)
						&& (grid[i][j] != 89))
				{
					count++;	
				}

			}
		}

		// 创建数组
		entities = new Entity[count];
		int entCount = 0;
		for (i = 0; i < grid.length; i++)
		{
			for (j = 0; (j < grid[i].length); j++)
			{
				if ((grid[i][j] != 1)
						&& (grid[i][j] != 2)
						&& (grid[i][j] != 3)
						&& (grid[i][j] != 4)
						&& (grid[i][j] != 5)
						&& (grid[i][j] != 6)
						&& (grid[i][j] != 7)
						&& (grid[i][j] != 81)
						&& (grid[i][j] != 82)
						&& (grid[i][j] != 83)
						&& (grid[i][j] != 88)
						&& (grid[i][j] != 89))
				{
					entities[entCount] = new Entity();
					// Column j becomes the x position and row i the y position.
					entities[entCount].init(grid[i][j], (byte)j, (byte)i);
					entCount++;
				}

			}
		}
	}


	// 清除实体对象
	public final void removeEntity(int index)
	{
		// Only the slot is nulled, so the array length and the other entities' indices stay
		// unchanged. Callers must allow for null entries.
		entities[index] = null;
	}

}
