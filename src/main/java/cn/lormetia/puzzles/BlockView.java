package cn.lormetia.puzzles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BlockView extends View 
{
	// The ROWS and COLS for the background grid
	private static final int ROWS = 3;
	private static final int COLS = 3;
	
	
	// The color of the background grid
	private static final int GRID_BG_COLOR = Color.argb(255, 0, 0, 0);
	
	private int delayMillis = 30;
		
	
	private Context context = null;
	
	private boolean solved = false;
	private Resources r = null;
	
	private Paint paint = new Paint();
	
	private Canvas backCanvas = null;
	private Canvas screenCanvas = null;
	
	private boolean running = false;
	private boolean inited = false;
	
	// The width and height of the block (Background image)
	private float _width;
	private float _height;
	
	// The width and height of every block
	private int blockWidth;
	private int blockHeight;
	
	// The x and y offset 
	private int xOffset;
	private int yOffset;

	private int[] blocks;
	
	private int imgsCounts;
	
	private float scale;
	
	private Bitmap screen;
	private Bitmap backImage;
	private Bitmap overImage;

	private Rect bufSrcRect = null;
	private RectF bufTarRect = null;
	
	// four coordinates (startX, startY, stopX, stopY) per grid line
	private int[] gridCols = new int[4 * (COLS + 1)];
	private int[] gridRows = new int[4 * (ROWS + 1)];
	
	
	// callback for outside
	// 外部回调
	GameListener listener = null;
	public void setListener(GameListener listener) {
		this.listener = listener;
	}
	
	// Notify the listener that the game has ended
	// 通知外部游戏结束
	public void restart() {
		// The Handler is bound to the looper of the calling thread and fires onGameEnd once, 2
		// seconds later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
				{
					listener.onGameEnd();
				}
			}
		}, 2000);
	}
	
	boolean isOver = false;
	
    private RefreshHandler mRedrawHandler = new RefreshHandler();
	
	class RefreshHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg) 
        {
       	 	//重绘视图
       	 	BlockView.this.invalidate();
       	 	
       	 	//更新info
            update();
        }

        //往指定的Handler里面发消息，隔一定的时间async
        public void sleep(long delayMillis) 
        {
        	//把之前的消息队列清空
            this.removeMessages(0);
            // Removing the pending message first keeps at most one refresh queued, so repeated
            // calls do not stack frames.
            this.sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }; 
    
	 public BlockView(Context context, AttributeSet attrs) 
	 {
		 super(context, attrs);
		 this.context = context;
	 }

	 public BlockView(Context context, AttributeSet attrs, int defStyle) 
	 {
		 super(context, attrs, defStyle);
		 this.context = context;
	 }
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
   	 // Only the first size change builds the board; later resizes keep the original layout.
   	 if (inited == false)
   	 {
   		 // Resources must be set before init, because init loads the game-over image through them.
   		 r=context.getResources();
   		 
   		 // calculate the block size
   		 // 计算方块大小
   		 this.init(w, h);
   		 
   		 // put the grids into the views
   		 // 把网格放到屏幕上 
	   	 for(int i = 0; i <= COLS; i++)
	   	 {
	   		 this.gridCols[i * 4 + 0] =  i * blockWidth + xOffset;
	   		 this.gridCols[i * 4 + 1] =  yOffset;
	   		 this.gridCols[i * 4 + 2] =  i * blockWidth + xOffset;
	   		 this.gridCols[i * 4 + 3] =  blockHeight * COLS + yOffset;
	   	 }
	   	 
	   	 for(int j = 0; j <= ROWS; j++)
	   	 {
	   		 this.gridRows[j * 4 + 0] =  xOffset;
	   		 this.gridRows[j * 4 + 1] =  j * blockHeight + yOffset;
	   		 this.gridRows[j * 4 + 2] =  blockWidth * ROWS + xOffset;
	   		 this.gridRows[j * 4 + 3] =  j * blockHeight + yOffset;
	   	 }
	   	 
	   	 // The source rect stops at _height, so the swap row below the image is never drawn on
	   	 // screen.
	   	 bufSrcRect = new Rect(0, 0, (int)_width, (int)_height);
	   	 bufTarRect = new RectF(0.0f, 0.0f, _width, _height);
	   	 
   		 inited = true;
   		 
	   	 update();
   	 }
    }
    
    /** 
     * 初始化视图，包括计算网格参数，方块大小，设置每个方块的默认图片等工作
     * @param maxWidth	可视区域的最大宽度		
     * @param maxHeight	可视区域的最大高度
     * */
    public void init(int maxWidth, int maxHeight)
    {
	   	 // get back Ground Drawable instance and calculate the size of the block
	   	 // 从系统相关变量中得到系统提供背景图片对象，计算方块的大小位置
   		 setFocusable(true);
   		 
   		 // The puzzle image is read only here, so a later change of the current drawable takes
   		 // effect only when a view is initialised again.
   		 Drawable bgDrawable = MyApp.getApp().getCurrentDrawable();
		 
    	 // get the origin size, it can change the screen dpi
    	 // 获取原图片的宽度和高度
	   	 this._width = bgDrawable.getMinimumWidth();
		 this._height = bgDrawable.getMinimumHeight();
		 
		 // calculate the scale for every device
		 // 根据当前设备返回比例关系
		 scale = Math.min(maxWidth / _width, maxHeight / _height);
		 _width = (int)(_width * scale);
		 _height = (int)(_height * scale);
		 
		 // calculate the the block's height and width
		 // 计算出当前设备画布支持的padding数值，然后计算出来每个模块的宽度和高度
		 xOffset = (int)((maxWidth - _width) / 2);
		 yOffset = (int)((maxHeight - _height) / 2);
		 // Truncation can leave up to COLS-1 pixels at the right and bottom edges outside every
		 // block.
		 blockWidth = (int)(_width / COLS);
		 blockHeight = (int)(_height / ROWS);
		 
		 getBackImage(MyApp.getApp().getCurrentDrawable());
		 
		 // screenImage
		 getScreenImage();
		 
		 // overImage
		 getOverImage(r.getDrawable(R.drawable.over));
		 
		 // imgsCounts
		 // 给方块所存放的图片的数字编号
		 imgsCounts = ROWS * COLS;
		 
		 // blocks
		 // put the number into blocks, not image
		 blocks = new int[imgsCounts];
		 // blocks[i] holds the tile number shown in cell i. The puzzle is solved when blocks[i] ==
		 // i for every cell.
		 solved = false;
		 for(int i = 0; i < imgsCounts; i++)
		 {
			 blocks[i] = i;
		 }
		 
		 // random the pannel
		 // 随机排列每个格子中的数字编号
		 randomPannel();
    }
    
    /** 
     * 根据Drawable对象，创建一个内存中的Bitmap图片
     * @param bgimg		
     * */
    private void getBackImage(Drawable bgimg)
    {
   	 // create a bitmap into memory, one extra row is used as swap space
   	 // 在内存中创建一个位图图片
	   	 Bitmap buffer = Bitmap.createBitmap(
			   (int)this._width, 
			   (int)this._height + this.blockHeight, 
			   Bitmap.Config.ARGB_8888);
	   	 
	   	 // get a canvas 
	   	 // 创建一个画布
	   	 this.backCanvas = new Canvas();
	   	 this.backCanvas.setBitmap(buffer);
	   	 
	   	 bgimg.setBounds(0, 0, (int)_width, (int)_height);
	   	 bgimg.draw(this.backCanvas);
	   	 
	   	 // 设置背景图片
	   	 this.backImage = buffer;
    }
    
    /** 
     * 加载游戏结束后显示的对话框图片
     * @param overimg		
     * */
    private void getOverImage(Drawable overimg)
    {
     // 创建一个画布，对话框图片
		 Bitmap buffer = Bitmap.createBitmap(
			   (int)this._width, 
			   (int)this._height, 
			   Bitmap.Config.ARGB_8888);
		 
		 Canvas bufferCanvas = new Canvas();
		 bufferCanvas.setBitmap(buffer);
		 
		 overimg.setBounds(0, 0, (int)_width, (int)_height);
		 overimg.draw(bufferCanvas);
		 
		 this.overImage = buffer;
    }
    
    /** 
     * 创建屏幕缓冲图片
     * */
    private void getScreenImage()
    {
	     Bitmap buffer = Bitmap.createBitmap(
			   (int)this._width, 
			   (int)this._height, 
			   Bitmap.Config.ARGB_8888);
	   	 
	    // 创建一个画布
	    this.screenCanvas = new Canvas();
	    this.screenCanvas.setBitmap(buffer);
	   	 this.screen = buffer;
    }
    
    /** 
     * 通过坐标转换公式，转换数字所在的坐标
     * 根据随机乱序数字变成图片坐标
     * */
    private void randomPannel()
    {
 	   	 // The bound gets a new random value on each check, so this runs 9 to 12 swaps. A swap may
 	   	 // pick the same cell twice and do nothing.
 	   	 for(int i =0; i < this.imgsCounts + Math.random() * 3; i++)// 乱序
 	   	 {
 		   	 int u1 = (int)(Math.random() * COLS);
 		   	 int v1 = (int)(Math.random() * ROWS);
 		   	 int u2 = (int)(Math.random() * COLS);
 		   	 int v2 = (int)(Math.random() * ROWS);
	   	 
 		   	 // Row 3 is the extra swap row below the image, so cell (0, 3) is scratch space for a
 		   	 // three-step pixel swap.
 		   	 copyPic(u1, v1, 0, ROWS);
		   	 copyPic(u2, v2, u1, v1);
		   	 copyPic(0, ROWS, u2, v2);
		   	 
		   	// swap the numbers, not images
		   	 int temp = blocks[v1 * COLS + u1];
		   	 blocks[v1 * COLS + u1] = blocks[v2 * COLS + u2];
		   	 blocks[v2 * COLS + u2] = temp;
 	   	 }
    }
    
    private void doBufferedImage()
    {
   	 // draw the background image onto the screen buffer
   	 screenCanvas.drawBitmap(backImage, bufSrcRect, bufTarRect, null);
   	 if (this.solved == true)
   	 {
   		 screenCanvas.drawBitmap(overImage, null, bufTarRect, null);
   		 // The solved overlay is redrawn every frame, but isOver makes sure restart runs only
   		 // once.
   		 if (!isOver)
   		 {
   			 isOver = true;
   			 restart();
   		 }
   	 }
    }
    
    /** 
     * 主要是把网格线给画上去而已
     * */
    @Override
    protected void onDraw(Canvas canvas) 
    {
   	 int tmpOldColor = paint.getColor();
   	 
   	 // The grid coordinates already include the offsets, so the screen buffer is drawn at the same
   	 // offsets to line up.
   	 canvas.drawBitmap(this.screen, xOffset, yOffset, null);
   	 
   	 // 画网格
   	 if (!solved)
   	 {
   		 paint.setColor(GRID_BG_COLOR); 
		 
		 for(int i = 0; i <= COLS; i++)
		 {
			 canvas.drawLine(
					 gridCols[i * 4 + 0], 
					 gridCols[i * 4 + 1], 
					 gridCols[i * 4 + 2], 
					 gridCols[i * 4 + 3], paint); 
		 }
		 
		 for(int j = 0; j <= ROWS; j++)
		 {
			 canvas.drawLine(
					 gridRows[j * 4 + 0], 
					 gridRows[j * 4 + 1], 
					 gridRows[j * 4 + 2], 
					 gridRows[j * 4 + 3], paint); 
		 } 
   	 }
	 
	 paint.setColor(tmpOldColor);
	 
	 super.onDraw(canvas);
    }

    @Override
	 public boolean onTouchEvent(MotionEvent event)
	 {
		 switch(event.getAction())
		 {
		 	case MotionEvent.ACTION_DOWN:
		 	{
				 if (solved)
				 {
					 return true;
				 }

				 int x = (int)((event.getX() - xOffset) / blockWidth);
				 int y = (int)((event.getY() - yOffset) / blockHeight);
		
				 x = (x >= COLS) ? COLS - 1 : Math.max(x, 0);
				 y = (y >= ROWS) ? ROWS - 1 : Math.max(y, 0);
		
				 // A tap swaps the tapped cell with cell (0, 0), using the swap cell at (0, 3).
				 copyPic(0, 0, 0, ROWS); 
				 copyPic(x, y, 0, 0);
				 copyPic(0, ROWS, x, y);
	
				 int temp = blocks[0];
				 blocks[0] = blocks[y * COLS + x];
				 blocks[y * COLS + x] = temp;
				
				 for(int i = 0; i < imgsCounts; i++)
				 {
					 if(blocks[i] != i)
					 {
						 break;
					 }
					 else
					 {
						 // This is reached only when every earlier cell matched, because the first
						 // mismatch breaks out.
						 if(imgsCounts - 1 == i)
						 {
							 // all are right
							 this.solved = true;
						 }
					 }
				 }
			}
			break;
				
			// Other actions are consumed without a redraw; returning true keeps the gesture
			// delivered to this view.
			default:
			return true;
		}
		
		// 界面重绘
		this.invalidate();
		
		return true; 
	}
	   
	// copy the block at (u1, v1) of backImage to the block position (u2, v2)
	void copyPic(int u1, int v1, int u2, int v2)
	{
	   	 // u1*w + (u2-u1)*w reduces to u2*w, so the target is cell (u2, v2). With w = 160, u1 = 2
	   	 // and u2 = 0 this gives 320 - 320 = 0.
	   	 RectF tarRectf = new RectF(
	   		 u1 * blockWidth + (u2 - u1) * blockWidth, 
	   		 v1 * blockHeight + (v2 - v1) * blockHeight, 
	   		 u1 * blockWidth + (u2 - u1) * blockWidth + blockWidth, 
	   		 v1 * blockHeight + (v2 - v1) * blockHeight + blockHeight
	   	 );
	   	 
	   	 try
	   	 {
	   		 // The block is copied out first because the source and target are the same bitmap
	   		 // behind backCanvas.
	   		 Bitmap buffer = Bitmap.createBitmap(this.backImage,
					   u1 * blockWidth, 
					   v1 * blockHeight, 
					   blockWidth, 
					   blockHeight);
	   		 
	   		 this.backCanvas.drawBitmap(buffer, null, tarRectf, null);
	   		 
	   		 buffer.recycle();
	   		 
	   	 }
	   	 catch(OutOfMemoryError e) {}
	}
	    
	public boolean isSolved() {
		return solved;
	}

	public void setSolved(boolean solved) {
		this.solved = solved;
	}

	public void update()
	{
		 // While running, each handled message redraws and calls update again, which gives one
		 // frame every delayMillis ms.
		 if(this.running)
		 {
			 doBufferedImage();
	    	 
			 mRedrawHandler.sleep(delayMillis);
		 }
	}
	
	public void setUpdateRunningAfterInited(boolean isRun)
	{
		 running = isRun;
		   	 
		 // Before init, onSizeChanged starts the first update instead.
		 if(this.inited)
		 {
			 update();//更新一次
		 }
	}
	
	interface GameListener {
		void onGameEnd();
	}
}
