/*
 * Draws a 9x9 window of an int cell grid, using a tile sheet and optional animated layer images.
 * Codes from 2 up to just below thresholds[0] come from the sheet, and codes inside a threshold
 * range come from a layer image. Negative codes are handles from allocIndex, resolved through
 * indexPool, so setIndex can redirect every cell holding a handle without touching cells. Call
 * setTileImage, then setFrames, then buildLookup before drawing: drawMap reads thresholds, which
 * only those last two create.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	// 图块-原图
	private Image tileImage;

	// 分割图块的宽度
	private int tileWidth;
	// 分割图块的高度
	private int tileHeight;


	/**
	 * stepX and stepY give the size of one layer frame, and frameTotal is the sum of frameCounts.
	 */
	private int tileCount;
	private int stepX;
	private int stepY;
	private int frameTotal;

	// 图块分割的X坐标，Y坐标-数组
	private int[] pixelX;
	private int[] pixelY;

	// 逻辑分割图像的X坐标，Y坐标-数组
	private int[] offsetX;
	private int[] offsetY;

	// 定义图像序号-数组
	private int[] indexPool;

	// 图层图片阈值-图片界限
	private byte[] thresholds;
	// 图层基准值
	private byte baseIndex;

	// 定义地图
	private int[][] cells;

	// 图层图片集
	public Image[] images;
	// 设置图层帧数目-数组
	private byte[] frameCounts;
	// 索引缓存中已使用的数目
	public int imageCount;

	// 原点坐标
	private int originX;
	private int originY;

	public TileMap(int width, int height)
	{
		// Indexed [row][column], which is why setCell takes x and then y and writes cells[y][x].
		cells = new int[height][width];
	}

	// 设置图块
	public final void setTileImage(Image tileImage, int width, int height)
	{
		tileWidth = width;
		tileHeight = height;
		// Counts whole tiles only: a 96x64 sheet with 32x32 tiles gives 3*2 = 6.
		tileCount = tileImage.getWidth() / tileWidth
				* (tileImage.getHeight() / tileHeight);
		this.tileImage = tileImage;
	}

	// 设置图层图片
	public final void setFrames(Image[] images, int stepX, int stepY, byte[] frameCount)
	{
		frameCounts = new byte[frameCount.length];
		frameCounts = frameCount;

		this.images = null;
		this.images = new Image[frameCounts.length];

		thresholds = new byte[frameCounts.length];

		this.images = images;

		for (int i = 0; i < frameCounts.length; i++)
		{
			this.images[i] = images[i];
			frameTotal += frameCounts[i];
		}

		this.stepX = stepX;
		this.stepY = stepY;

	}

	// 设置图块分割画面索引-逻辑
	public final void buildLookup()
	{
		int imageW = this.tileImage.getWidth();
		int imageH = this.tileImage.getHeight();
		// 索引图块的序号，忽略空地图序号-0
		int index = 1;

		// One extra slot because codes start at 1, and code n maps to the n-th tile in row-major
		// order. With 3 columns, code 4 is at (0, tileHeight).
		pixelX = new int[tileCount + 1];
		pixelY = new int[tileCount + 1];

		for (int j = 0; j < imageH; j += tileHeight)
		{

			// 遍历图像分割后的索引值
			for (int i = 0; i < imageW; i += tileWidth)
			{
				pixelX[index] = i;
				pixelY[index] = j;
				index++;
			}
		}

		// After an exact split this equals tileCount+1, the first code past the sheet. Layer codes
		// subtract it to find their offset entry.
		baseIndex = (byte)index;

		// 添加图层动画
		if (images != null)
		{
			int count = 0;
			// 每个图层的总宽度-数组
			int[] layerWidths = new int[images.length];
			// 每个图层的高度-数组
			int[] layerHeights = new int[images.length];

			// Each layer is treated as one row of frameCounts[i] frames, each stepX wide.
			for (int i = 0; i < frameCounts.length; i++)
			{
				layerWidths[i] = frameCounts[i] * stepX;
				layerHeights[i] = stepY;
			}

			offsetX = new int[frameTotal];
			offsetY = new int[frameTotal];

			// 图层图像索引值
			thresholds = new byte[frameCounts.length + 1];

			for (int j = 0; j < frameCounts.length; j++)
			{
				// thresholds[j] is the first index of layer j, which covers frameCounts[j]
				// consecutive indexes; the extra last entry is one past them all. With baseIndex 7
				// and frameCounts {2,3}, thresholds become {7,9,12} and 5 offsets are filled.
				thresholds[j] = (byte)index;

				for (int i1 = 0; i1 < layerHeights[j]; i1 += stepY)
				{
					// originX serves as the loop variable, so buildLookup overwrites any origin
					// already set. Call setOrigin after buildLookup.
					for (originX = 0; originX < layerWidths[j]; originX += stepX,
							index++,
							count++)
					{

						offsetX[count] = originX;
						offsetY[count] = i1;
					}

				}

			}
			thresholds[frameCounts.length] = (byte)index;

		}

	}


	// 分配索引值
	public final int allocIndex(int index)
	{
		// 初始化图块索引数组
		if (indexPool == null)
		{
			// Slot 0 is never used, so handles start at -1 and the first call returns -1.
			indexPool = new int[4];
			this.imageCount = 1;
		}

		// imageCount starts at 1, so the first three calls fill slots 1 to 3 and the fourth call
		// doubles the pool from 4 to 8 slots.
		if (this.imageCount == indexPool.length)
		{
			// 创建一个大数组
			int[] grown = new int[indexPool.length * 2];
			// 将数组复制到大数组中
			System.arraycopy(indexPool, 0, grown, 0, indexPool.length);
			indexPool = grown;
		}

		// 缓存被索引的图像序号
		indexPool[this.imageCount] = index;
		this.imageCount++;

		return -(this.imageCount - 1);
	}

	// 取出缓存的索引值
	public final int lookup(int i)
	{
		// Expects a handle from allocIndex: handle -2 reads slot 2.
		return indexPool[-i];

	}

	// 替换缓存的最新的索引值
	public final void setIndex(int src, int target)
	{
		indexPool[-src] = target;

	}

	// 设置图层数组的位置
	public final void setCell(int x, int y, int index)
	{
		cells[y][x] = index;
	}

	// 设定图像坐标系原点坐标
	public final void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}

	// 渲染图层动画
	public final void drawFrames(Graphics g, int index, int x, int y)
	{
		// 根据图像索引取出原来的索引值
		if (index < 0)
			index = lookup(index);

		// Both bounds are inclusive, so an index equal to thresholds[j+1] draws from images[j+1],
		// and a null image there skips that layer.
		for (int j = 0; j < thresholds.length - 1; j++)
		{

			if ((index >= thresholds[j]) && (index <= thresholds[j + 1]))
			{

				// 获取逻辑分割图块区域
				g.setClip(x,  y, stepX, stepY);

				// 绘制
				if (index == thresholds[j + 1])
				{

					if (images[j + 1] == null)
						continue;

					g.drawImage(images[j + 1], x
							- offsetX[index - baseIndex],
							y - offsetY[index - baseIndex],
							Graphics.LEFT | Graphics.TOP);


				}
				else
				{
					if (images[j] == null)
						continue;

					g.drawImage(images[j],
							x - offsetX[index - baseIndex],
							y - offsetY[index - baseIndex],
							Graphics.LEFT | Graphics.TOP);

				}

			}

		}
	}


	// 渲染地图
	public final void drawMap(Graphics g, int x, int y)
	{
		// 限制视野中心在地图范围内

		if (x < 4)
			x = 4;
		// Keeps the 9-cell window inside an 11-wide map: x=10 becomes 6, so columns 2 to 10 are
		// drawn.
		if (x > 6)
			x = 6;
		if (y < 4)
			y = 4;
		if (y > 6)
			y = 6;

		// 图块索引值
		int index;

		for (int j = y - 4; j < (y + 5); j++)
		{
			for (int i = x - 4; i < (x + 5); i++)
			{

				// 取出图块索引数组的索引值
				index = cells[j][i];

				// A 0 cell draws nothing at all, not even the base tile.
				if (index == 0)
					continue;

				// 是否是负索引值
				if (index < 0)
					index = lookup(index);


				// 标记需要绘制的图块区域
				g.setClip(i * tileWidth + originX, j * tileHeight + originY,
						tileWidth, tileHeight);


				// 绘制图块
				g.drawImage(tileImage, i * tileWidth + originX, j * tileHeight
						+ originY, Graphics.LEFT | Graphics.TOP);


				// 普通图块直接从图块原图中绘制
				if ((index > 1)&&(index < thresholds[0]))
				{
					// The clip works out to the cell rectangle (i*tileWidth, j*tileHeight) plus
					// origin. The sheet is shifted by pixelX and pixelY so that the chosen tile
					// lands in it.
					g.setClip(pixelX[index] + (i * tileWidth - pixelX[index]) + originX,
							pixelY[index] + (j * tileHeight - pixelY[index]) + originY,
							tileWidth, tileHeight);

					g.drawImage(tileImage, i * tileWidth - pixelX[index] + originX,
							j * tileHeight - pixelY[index] + originY,
							Graphics.LEFT | Graphics.TOP);
					continue;
				}


				// 判断是否属于图层图片
				for (int k = 0; k < thresholds.length - 1; k++)
				{

					if ((index < thresholds[k]) || (index > thresholds[k + 1]))
						continue;
					else
					{

						// Layer frames are placed on a stepX by stepY grid, not on the tile grid.
						// The clip again reduces to that cell.
						g.setClip(offsetX[index - baseIndex] + (i * stepX - offsetX[index - baseIndex]) + originX,
								offsetY[index - baseIndex] + (j * stepY - offsetY[index - baseIndex]) + originY,
								stepX, stepY);

						if (index == thresholds[k + 1])
						{

							if (images[k + 1] == null)
								continue;

							g.drawImage(images[k + 1], i * stepX
									- offsetX[index - baseIndex] + originX,
									j * stepY - offsetY[index - baseIndex] + originY,
									Graphics.LEFT | Graphics.TOP);


						}
						else
						{
							if (images[k] == null)
								continue;

							g.drawImage(images[k], i * stepX
									- offsetX[index - baseIndex] + originX,
									j * stepY - offsetY[index - baseIndex] + originY,
									Graphics.LEFT | Graphics.TOP);

						}

					} // end else


				} // k


			} // end for


		} // j

	}


}
