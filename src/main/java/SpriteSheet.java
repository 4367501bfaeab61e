/*
 * Cuts one image into equal frames, row by row, and stores each frame's top-left corner in srcX
 * and srcY. order lists frame numbers in play order, and frameIndex points into order. draw clips
 * to one frame's rectangle at x,y and shifts the whole image so that the chosen frame falls inside
 * the clip. setOrder replaces the play order, and setImage recomputes the frame table only when
 * the frame count changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/**
	 * Once setOrder has been given a non-null array, init and setImage stop overwriting order.
	 * Passing null restores the identity order.
	 */
	private boolean customOrder;  // 默认是false

	public Image image;  // 原图像
	public int frameWidth;  // 单帧的宽度
	public int frameHeight;  // 单帧的高度
	public int frameCount;  // 总帧数目

	public int x;
	public int y;

	public int[] order;  // 帧的播放顺序
	public int frameIndex;  // 当前在播放顺序中的索引值
	public int[] srcX;  // X坐标点
	public int[] srcY;  // Y坐标点

	// 构造函数
	public SpriteSheet(Image image, int frameWidth, int frameHeight)
	{
		// repainting is false, so frameIndex starts at 0 and order starts as the identity
		// 0..frameCount-1.
		init(image, frameWidth, frameHeight, false);
	}

	// 切换到下一帧
	public final void nextFrame()
	{
		// Wraps around: with an order of length 4, index 3 goes back to 0.
		frameIndex = (frameIndex + 1) % order.length;
	}


	// 指向图像顺序数组
	public final void setOrder(int[] order)
	{
		if (order == null)
		{
			frameIndex = 0;

			customOrder = false;

			this.order = new int[frameCount];
			for (int i = 0; i < frameCount; i++)
				this.order[i] = i;
		}
		else
		{
			customOrder = true;

			this.order = new int[order.length];

			// The array is copied, so later changes to the caller's array (such as Player's walk
			// lists) do not alter playback.
			System.arraycopy(order, 0, this.order, 0, order.length);

			frameIndex = 0;
		}
	}

	// 初始化Sprite
	private void init(Image image, int frameWidth, int frameHeight, boolean repainting)
	{
		int w = image.getWidth();  // 原图像的宽度
		int h = image.getHeight();  // 原图像的高度
		int c = 0;

		// Integer division keeps whole frames only: a 96-pixel-wide image with 32-pixel frames
		// gives 3 columns.
		int frameCol = w / frameWidth;  // 每行存在多少帧画面
		int frameRow = h / frameHeight;  // 每列存在多少帧画面

		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		frameCount = frameCol * frameRow;

		srcX = new int[frameCount];
		srcY = new int[frameCount];

		if (!repainting)
			frameIndex = 0;

		if (!customOrder)
			order = new int[frameCount];


		// Frames are numbered row-major. With 2 columns, frame 2 sits at (0, frameHeight) and
		// frame 3 at (frameWidth, frameHeight).
		for (int j = 0; j < h; j += frameHeight)
		{
			// 逻辑分割图像
			for (int i = 0; i < w; i += frameWidth)
			{

				srcX[c] = i;
				srcY[c] = j;

				if (!customOrder)
					order[c] = c;

				c++;
			}

		}

	}

	// 设置图像
	public final void setImage(Image image)
	{
		this.image = image;

		int w = image.getWidth();
		int h = image.getHeight();
		int c = 0;

		int frameCol = w / frameWidth;
		int frameRow = h / frameHeight;

		// An image with the same frame count keeps the old offsets and order. Only frameWidth and
		// frameHeight from construction are used.
		if ((frameCol * frameRow) != frameCount)
		{
			frameCount = frameCol * frameRow;

			srcX = null;
			srcY = null;

			srcX = new int[frameCount];
			srcY = new int[frameCount];

			if (!customOrder)
				order = new int[frameCount];

			// 逻辑分割图像
			for (int j = 0; j < h; j += frameHeight)
			{
				for (int i = 0; i < w; i += frameWidth)
				{

					srcX[c] = i;
					srcY[c] = j;

					if (!customOrder)
						order[c] = c;

					c++;
				}
			}

		}
	}

	// 设定当前位置
	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Picks a frame by its column hframe and row vframe, ignoring order and frameIndex, and then
	 * restores a full-screen clip.
	 */
	public final void drawFrame(Graphics g, int ax, int ay, int screenW, int screenH, int hframe, int vframe)
	{
		g.setClip(ax, ay, frameWidth, frameHeight);
		g.drawImage(image, ax - hframe * frameWidth,
				ay - vframe * frameHeight, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenW, screenH);
	}

	public final void draw(Graphics g, int screenW, int screenH)
	{
		g.setClip(x, y, frameWidth, frameHeight);
		// If the current frame's srcX is 64, the image is drawn at x-64, so its pixel column 64
		// appears at x inside the clip.
		g.drawImage(image, x - srcX[order[frameIndex]],
				y - srcY[order[frameIndex]], Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenW, screenH);
	}
}
