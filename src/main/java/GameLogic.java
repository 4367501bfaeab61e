/*
 * Holds and changes the whole game state for a grid-based role-playing game: hero steps, tile
 * effects, turn-based battles with key-sequence spells, item use, upgrades and saving to a record
 * store. Key handlers such as updateHeroDirection pick a target tile or toggle screens,
 * handleTileStep acts on the tile code there, and a battle runs from startBattle through repeated
 * updateBattleTurn calls to finishBattle. The current screen is the static gameState, which this
 * class changes only through setState so that each screen's images are loaded into or freed from
 * the canvas's imageCache. The fields x, y and handCount carry the tile and entity being dealt
 * with from one method to the next. initGame must run before restartGame or loadGame, since both
 * rely on maps, player and mapView.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameLogic
{

	/**
	 * Static screen code set by setState; 0 is the map screen, from which the key handlers open
	 * other screens and return to it.
	 */
	public static byte gameState = 16;
	/**
	 * Twenty levels indexed by mapIndex; the stair cells move one index forward or back.
	 */
	public Level maps[];
	/**
	 * Target cell of the current step, set before handleTileStep; changeMap and reloadMap also use
	 * it as the cell where the hero arrives.
	 */
	public byte x, y;
	public int attackBeforeBuff;
	public int defenseBeforeBuff;
	public TileMap mapView;
	public GameScreen gameCanvas;
	/**
	 * Scroll direction of the one-tile step being animated (1 up, 2 right, 3 down, 4 left); 0
	 * means the hero stands still and the camera snaps to its tile.
	 */
	public static byte moveDir;
	/**
	 * Counts the 6-pixel scroll steps of a move; four of them cover one 24-pixel tile.
	 */
	public byte animStep;
    public byte shopItems[];
    public byte tileTypes[];
    /**
     * Index into the current map's entity array of the entity being met or fought; battle, pickup
     * and reward code all read it.
     */
    public byte handCount;
    /**
     * Facing used at the last step, so updateHeroDirection reloads the facing sheet only when it
     * changes.
     */
    public byte lastMapDir;
    public byte mapIndex;
    /**
     * +1 or -1, the direction of the last stair taken.
     */
    public byte mapStep;
	public static String hudAttack;
	public static String hudDefense;
	public static String hudLife;
    public static String hudLevel;
    /**
	金币文本
	*/
    public static String hudGold;
    public static String hudExp;
    public static String hudItem1;
    public static String hudItem2;
    public static String hudItem3;
    /**
     * Hero facing with the same codes as moveDir; the sprite file loaded is "hero" followed by
     * this number.
     */
    public byte mapDir;
    public boolean mapChanged;
    public Player player;
    private RecordStore saveId;
    private String storeName;
    /**
     * Battle tint colours; castMagic sets tintColor for attack spells and resetBattleState clears
     * both.
     */
    public static int tintColor;
    public static int enemyDefenseColor;
    /**
     * Spell picked by generateKeySequence; a cast spell equal to it is critical when at least five
     * spells are unlocked.
     */
    public byte bonusSkill;
    /**
     * Six keys, each 1 to 9, to press in order during a battle; writing 0 into the first element
     * is how the code clears it.
     */
    public byte keySequence[];
    public boolean attackRound;
    /**
     * Position of the next key to match in keySequence.
     */
    public byte keySeqPos;
    private Random rand;
    /**
     * True while the key sequence is being entered; checkSequenceKey clears it once all six keys
     * are matched.
     */
    public boolean magicCharging;
    /**
     * Hero attack rounds left before spell effects are undone; updateBattleTurn counts it down.
     */
    public byte skillTurns;
    /**
     * Indices of unlocked spells, built by buildSkillList; skillCount is its length and spells are
     * drawn from it at random.
     */
    public byte availSpells[];
    /**
     * True from the start of a key sequence until the sequence lapses or its spell ends; while
     * set, no new sequence starts.
     */
    public boolean skillActive;
    /**
     * Rounds left to finish the key sequence.
     */
    public byte sequenceTimer;
    /**
     * Attack and enemy defense captured by startBattle, written back by resetBattleState to undo
     * spell changes.
     */
    public int savedAttack;
    public int savedEnemyDefense;
    public byte chosenSkill;
    public byte skillCount;
    /**
     * True once a spell has been cast, until its turns run out.
     */
    public boolean skillUsed;
    /**
     * Doubles spell strength through castMagic's multiplier.
     */
    public boolean critical;
    public boolean enemyParalysed;
    /**
     * Set when all six keys are matched; the next hero round casts a spell and clears it.
     */
    public boolean sequenceDone;
    public boolean enemyAttackCut;
    /**
     * Name or message shown after a pickup.
     */
    public String tipText;
    /**
     * Number of tile ids registered by initMapTiles.
     */
    public byte allocCount;
    /**
     * True during loadGame so reloadMap keeps the restored hero position.
     */
    public boolean loading;


    public GameLogic(GameScreen canvas)
    {
      storeName = "GameData";
      gameCanvas = canvas;
      tintColor = 0;
      keySequence = new byte[6];      
      rand = new Random();
      // The shop list holds nine item indices: 0 to 6, then 8 and 9, leaving out 7.
      shopItems = new byte[9];
      for(int i = 0; i < 7; i++)
      	shopItems[i] = (byte)i;
      shopItems[7] = 8;
      shopItems[8] = 9;
    }

    /**
     * Builds the maps, the tile view and the player only on the first call, so later calls keep
     * them; enemyTrait is cleared every time. The view is sized from map 0's grid width and
     * height, with 24-pixel tiles.
     */
    public final void initGame()
    {
      if(maps == null)
      { 	
        maps = new Level[20];
        for(int i = 0; i < maps.length; i++)
          maps[i] = new Level();        
        tileTypes = new byte[16];
        for(int i = 0; i < tileTypes.length; i++)
          tileTypes[i] = i < 7 ? (byte)10 : 1;
        mapView = new TileMap(maps[0].grid[0].length, maps[0].grid.length);
        mapView.setTileImage(gameCanvas.loadImageResource("/tiled_road"), 24, 24);
        mapView.setFrames(gameCanvas.imageCache, 24, 24, tileTypes);
        mapView.buildLookup();
        initMapTiles();
      }
      if(player == null)
      {       
        player = new Player();         
        player.sprite = new SpriteSheet(gameCanvas.loadImageResource("hero2"), 24, 27);
      }
      enemyTrait = 0;
    }
    /**
     * Trait of the enemy being fought: 0 for none, 1 to 3 set by meetEntity from typeId groups.
     */
    public byte enemyTrait;

    /**
     * Starts a new game: every map is marked ready so its layout is read from the map resource
     * again on first entry, the player is reset, and map 0 is loaded with the hero at (0,5).
     */
    public final void restartGame()
    {
      for(int i = 0; i < maps.length; i++)
        maps[i].ready = true;      
      player.reset();
      mapIndex = 0;      
      changeMap(mapIndex);      
      player.idle();      
      loadHeroSprite("/hero2");      
      buildSkillList();      
      updateHud();
      setState((byte)0);
    }

    /**
     * Loads or frees the images the new screen needs before recording it. State 6 empties the
     * whole image cache and reloads only the hero and equipment sheets, which is why leaving it
     * goes through redrawMap. State 13 redraws the map and reloads its tile images; state 0 frees
     * images 7 and 13, which states 1, 4, 7, 11 and 18 load.
     */
    public final void setState(byte state ) {
  
        switch (state) {
            case 1:
                gameCanvas.loadImage((byte) 7);
                gameCanvas.loadImage((byte) 13);
                break;
            case 4:
                gameCanvas.loadImage((byte) 7);
                break;
            case 6:
                for (int k = 0; k < gameCanvas.imageCache.length; k++) {
                    gameCanvas.imageCache[k] = null;
                }
                loadHeroSprite("hero3");
                loadItemImages(player.weaponId);
                loadItemImages(player.armorId);
                break;
            case 7:
                buildUsableItems();
                gameCanvas.loadImage((byte) 7);
                break;
            case 11:
                gameCanvas.loadImage((byte) 7);
                gameCanvas.loadImage((byte) 13);
                break;
            case 13:
                redrawMap();
                break;
            case 18:
                gameCanvas.loadImage((byte) 7);
                loadHeroSprite("hero5");
                break;
            case 0:
                gameCanvas.releaseImage((byte) 7);
                gameCanvas.releaseImage((byte) 13);
                break;
        }

        gameState = state;
    }

    /**
     * Drops the old sheet before loading the new one and runs the garbage collector, so the old
     * image can be collected before the new one is held.
     */
    private void loadHeroSprite(String name)
    {        
      player.sprite.image = null;       
      player.sprite.setImage(gameCanvas.loadImageResource(name));
      System.gc();
    }

    /**
     * Places the map so the hero's tile sits at pixel (52,52) with 24-pixel tiles: for tileX 3,
     * baseX is -24*3+52 = -20. The hero sprite itself is drawn at (52,47).
     */
    private void setCamera()
    {
      GameScreen.baseX = -24 * player.tileX + 52;
      GameScreen.baseY = -24 * player.tileY + 52;
      GameScreen.heroX = 52;
      GameScreen.heroY = 47;  
    }

    /**
     * With moveDir 0 it snaps the camera to the hero's tile; otherwise it scrolls the map 6 pixels
     * opposite to the hero's direction. Sprite and map are then placed with GameScreen.offsetX and
     * offsetY added, and the sprite animates only on the map screen.
     */
    public final void updateHeroMovement()
    {
        switch (moveDir) {
            case 0:
                setCamera();

                break;
        }
        if(moveDir != 0)
        {
          switch(moveDir)
          {
            default:
              break;

            // Going up (1) moves the map down by raising baseY; the other cases mirror this.
            case 1: // '\001'
              GameScreen.baseY += 6;
              break;

            case 3: // '\003'
              GameScreen.baseY -= 6;
              break;

            case 2: // '\002'
              GameScreen.baseX -= 6;
              break;

            case 4: // '\004'
              GameScreen.baseX += 6;
              break;
          }
          // After the fourth call the map has moved 24 pixels; moveDir 0 then lets the next call
          // snap the camera to the hero's new tile.
          if(++animStep == 4)
          {
            moveDir = 0;
            animStep = 0;
          }
        }       
        player.sprite.setPosition(GameScreen.heroX + GameScreen.offsetX, GameScreen.heroY + GameScreen.offsetY);
        mapView.setOrigin(GameScreen.baseX + GameScreen.offsetX, GameScreen.baseY + GameScreen.offsetY);
        if(gameState == 0)
          player.sprite.nextFrame();
    }

    /**
     * Turns the held key (1 up, 3 down, 2 right, 4 left) into a facing and a target cell in x and
     * y, then lets handleTileStep decide what stepping there does. A step outside 0..10 is
     * refused, but the hero still turns and is set idle.
     */
    public final void updateHeroDirection()
    {
        switch(GameScreen.heldKey)
        {
          case 1: // '\001'
            mapDir = 1;
            x = player.tileX;
            player.idle();
            if(player.tileY > 0) {
            	y = (byte)(player.tileY - 1);
            	handleTileStep(mapDir);
            }
            break;

          case 3: // '\003'
            mapDir = 3;
            x = player.tileX;
            player.idle();
            if(player.tileY < 10) {
    			y = (byte)(player.tileY + 1);
    			handleTileStep(mapDir);
    		}
            break;

          case 2: // '\002'
            mapDir = 2;
            y = player.tileY;
            player.idle();
            if(player.tileX < 10) {
    			x = (byte)(player.tileX + 1);
    			handleTileStep(mapDir);	
            }
            break;

          case 4: // '\004'
            mapDir = 4;
            y = player.tileY;
            player.idle();
            if(player.tileX > 0) {
    			x = (byte)(player.tileX - 1);
    			handleTileStep(mapDir);
    		}
			break;
        }
      // The facing sheet is reloaded only when the facing changes, and only on screens 0 and 10.
      if(mapDir != lastMapDir && (gameState == 0 || gameState == 10))
        loadHeroSprite((new StringBuffer("hero")).append(Integer.toString(mapDir)).toString());
      // poisoned heroes lose hp on every step, but never below 1
      if(player.poisoned)
      {
        player.hp -= 10;
        if(player.hp <= 0)
          player.hp = 1;
      }
      lastMapDir = mapDir;
    }

    /**
     * Toggles between the map (0) and screen 6. setState(6) must come first so buildUsableItems
     * sees state 6 and lists only items from index 3 up. Leaving calls redrawMap because state 6
     * emptied the image cache, and it restores the facing sprite, defaulting to 2 when no step has
     * set a facing.
     */
    public final void confirmAction()
    {
        if(gameState == 0)
        {  	     
          setState((byte)6);          
          buildUsableItems();
          return;
        }
        if(gameState == 6)
        {
          if(mapDir == 0)
            mapDir = 2;
          redrawMap();          
          loadHeroSprite((new StringBuffer("hero")).append(Integer.toString(mapDir)).toString());          
          setState((byte)0);
        }
    }

    /**
     * Works only with the guide item: toggles screen 4 and counts the distinct enemy types on the
     * current map for it.
     */
    public final void onGuideKey()
    {
      if(player.hasGuide)
      {
        if(gameState == 0)
        {
          setState((byte)4);
          countEnemyTypes();
          return;
        }
        if(gameState == 4)
          setState((byte)0);
      }
    }

    /**
     * Works only with the wings item: toggles screen 5.
     */
    public final void onWingsKey()
    {
      if(player.hasWings)
      {
        if(gameState == 0)
        {
          setState((byte)5);
          return;
        }
        if(gameState == 5)
          setState((byte)0);
      }
    }

    /**
     * Works only with the magic map. On leaving screen 3 the canvas offsets are zeroed and
     * updateHeroMovement recomputes the sprite and map positions without them.
     */
    public final void onMagicKey()
    {
      if(player.hasMagicMap)
      {
        if(gameState == 0)
        {
          setState((byte)3);
          return;
        }
        if(gameState == 3)
        {
          GameScreen.offsetX = GameScreen.offsetY = 0;
          updateHeroMovement();
          setState((byte)0);
        }
      }
    }

    /**
     * Screen 18 shows the hero5 sheet; leaving restores the facing sprite, with 2 as the default.
     */
    public final void onStatusKey()
    {
      if(gameState == 0)
      {
        setState((byte)18);
        return;
      }
      if(gameState == 18)
      {
        if(mapDir == 0)
          mapDir = 2;
        loadHeroSprite((new StringBuffer("hero")).append(Integer.toString(mapDir)).toString());
        setState((byte)0);
      }
    }

  
    /**
     * Spends experience on upgrades chosen by index: 0 gives 5 attack, 1 gives 5 defense and 2
     * gives 500 hp, each for 20 exp; 3 levels up for 40+40*level exp (level 2 pays 120) and adds
     * 500 hp, 5 attack and 5 defense; 4 unlocks the canvas's selected spell for GameScreen's exp
     * and gold costs. When the exp is too low, nothing changes. Index 4 also does nothing for a
     * spell that is already unlocked.
     */
    public final void useUpgrade(int itemIndex)
    {
        if (itemIndex == 0) {
            if (player.exp >= 20) {
                if (player.state == 0) {
                    player.addAttack(5);
                } else {
                    // While an item buff is active, restoreStats will copy attackBeforeBuff and
                    // defenseBeforeBuff back into attack and defense at the end of the battle.
                    // The upgrade is therefore added to the saved values so that it survives the
                    // restore.
                    attackBeforeBuff += 5;
                }
                player.exp -= 20;
            }
        } else if (itemIndex == 1) {
            if (player.exp >= 20) {
                if (player.state == 0) {
                    player.addDefense(5);
                } else {
                    defenseBeforeBuff += 5;
                }
                player.exp -= 20;
            }
        } else if (itemIndex == 2) {
            if (player.exp >= 20) {
                player.addHp(500);
                player.exp -= 20;
            }
        } else if (itemIndex == 3) {
            if (player.exp >= 40 + player.level * 40) {
                player.exp -= 40 + player.level * 40;
                player.levelUp();
                player.addHp(500);
                if (player.state == 0) {
                    player.addAttack(5);
                    player.addDefense(5);
                } else {
                    attackBeforeBuff += 5;
                    defenseBeforeBuff += 5;
                }
            }
        } else if (itemIndex == 4 && player.exp >= GameScreen.skillExpCost && player.gold >= GameScreen.skillGoldCost && !player.unlocked[gameCanvas.skillIndex]) {
            player.unlocked[gameCanvas.skillIndex] = true;
            player.exp -= GameScreen.skillExpCost;
            player.gold -= GameScreen.skillGoldCost;
            // The spell list is rebuilt so the new spell can be drawn in battle.
            buildSkillList();
        }
        updateHud();
    }

  
    /**
     * Adds one unit of the item and takes its price, but only when the gold covers it.
     */
    public final void buyItem(int itemIndex)
    {
      if(player.gold >= player.items[itemIndex].price)
      {
        player.items[itemIndex].count++;
        player.gold -= player.items[itemIndex].price;
      }
      updateHud();
    }

 
    /**
     * Gives back the full price for one unit.
     */
    public final void sellItem(int itemIndex)
    {
      player.items[itemIndex].count--;
      player.gold += player.items[itemIndex].price;
      updateHud();
    }

   
    /**
     * Jumps straight to a map without using a stair. Map 0 starts the hero at (0,5). On any other
     * map, if several cells hold 4, the last one in row-by-row order is used. reloadMap then
     * places the hero at x and y on the grid already in memory.
     */
    public final void enterMap(int mapIndex)
    {
      mapStep = 1;
      this.mapIndex = (byte)mapIndex;
      if(this.mapIndex != 0)
      {          
        // the hero arrives on the map's tile 4
        for(int y = 0; y < maps[this.mapIndex].grid.length; y++)
          for(int x = 0; x < maps[this.mapIndex].grid[y].length; x++)
            if(maps[this.mapIndex].grid[y][x] == 4)
            {
              this.x = (byte)x;
              this.y = (byte)y;
            }

      } else
      {
        x = 0;
        y = 5;
      }
      reloadMap();
      setState((byte)0);
    }


    /**
     * Counts each enemy typeId once. Only slot-0 entities count, and typeId -1 marks visited[0],
     * -2 marks visited[1] and so on, so visited must be at least as long as the most negative id.
     */
    private void countEnemyTypes()
    {
      boolean visited[];
      GameScreen.enemyCount = 0;
      visited = new boolean[mapView.imageCount];
      for(int i = 0; i < maps[mapIndex].entities.length; i++)
        if(maps[mapIndex].entities[i] != null && maps[mapIndex].entities[i].slot == 0 && !visited[(-maps[mapIndex].entities[i].typeId) - 1])
        {
          GameScreen.enemyCount++;
          visited[(-maps[mapIndex].entities[i].typeId) - 1] = true;
        }
    }

    private void saveStats()
    {
      // attackBeforeBuff and defenseBeforeBuff hold attack and defense from before an item buff.
      attackBeforeBuff = player.attack;
      defenseBeforeBuff = player.defense;
    }

    /**
     * Ends an item buff: puts back the values kept by saveStats and sets state 0, so another buff
     * item can be used.
     */
    private void restoreStats()
    {
      player.attack = attackBeforeBuff;
      player.defense = defenseBeforeBuff;
      player.state = 0;
    }

    /**
     * Rebuilds the HUD strings from the player. Since nothing here recomputes them otherwise, it
     * must be called after changing stats, gold, exp or the first three item counts.
     */
    public final void updateHud() {
      hudAttack = Integer.toString(player.attack);
      hudDefense = Integer.toString(player.defense);
      hudLife = Integer.toString(player.hp);
      hudLevel = Integer.toString(player.level);
      hudGold = Integer.toString(player.gold);
      hudExp = Integer.toString(player.exp);
      hudItem1 = Integer.toString(player.items[0].count);
      hudItem2 = Integer.toString(player.items[1].count);
      hudItem3 = Integer.toString(player.items[2].count);
    }

    /**
     * Acts on the grid code at the target cell: 2 blocks, 5 to 7 open with an item, 1, 83 and 89
     * can be walked on, 88 is a block that can be pushed, 3 and 4 lead to the next and previous
     * map, and anything else, such as a negative entity id, goes to meetEntity. The grid value is
     * used rather than what the view shows, so hidden cells act even while drawn as something
     * else.
     */
    private void handleTileStep(int dir)
    {
      byte tile = maps[mapIndex].grid[y][x];
      switch(tile)
      {
        default:
          meetEntity(x, y);
          break;

        case 2: // '\002'
          break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
          // Cell 5 needs item 0, 6 needs item 1 and 7 needs item 2. One unit is used and the cell
          // becomes floor, but the hero stays put on this step.
          if(player.items[tile - 5].count > 0)
          {
            player.removeItem(tile - 5);
            setTile(x, y, 1);
          }
          updateHud();
          break;

        case 1: // '\001'
        case 83: // 'S'
        case 89: // 'Y'
          switch(dir)
          {
            case 1: // '\001'
              if(y + 1 > 0)
                player.move(dir);
              break;
            case 2: // '\002'
              if(x - 1 < 10)
                player.move(dir);
              break;
            case 3: // '\003'
              if(y - 1 < 10)
                player.move(dir);
              break;
            case 4: // '\004'
              if(x + 1 > 0)
                player.move(dir);
              break;
          }
          // Setting moveDir starts the four-call scroll in updateHeroMovement.
          moveDir = (byte)dir;
          // Stepping on 83 costs hp. 89, which is 83 with a block pushed onto it, is walked over
          // for free.
          if(tile == 83)
            payForMagicGate();
          break;

        // 88 is a block that can be pushed onto an empty tile (1) or onto tile 83 (becoming 89)
        case 88: // 'X'
          switch(dir)
          {
            // x and y are the block's cell, so the cell beyond it is x-1 when pushing left. Once
            // the first check succeeds, that cell holds 88, so the second check cannot fire as
            // well. The hero does not move into the block's old cell on this step.
            case 4: // '\004'
              if(x - 1 >= 0)
              {
                if(maps[mapIndex].grid[y][x - 1] == 1)
                {
                  setTile(x - 1, y, 88);
                  setTile(x, y, 1);
                }
                if(maps[mapIndex].grid[y][x - 1] == 83)
                {
                  setTile(x - 1, y, 89);
                  setTile(x, y, 1);
                }
              }
              break;

            case 2: // '\002'
              if(x + 1 <= 10)
              {
                if(maps[mapIndex].grid[y][x + 1] == 1)
                {
                  setTile(x + 1, y, 88);
                  setTile(x, y, 1);
                }
                if(maps[mapIndex].grid[y][x + 1] == 83)
                {
                  setTile(x + 1, y, 89);
                  setTile(x, y, 1);
                }
              }
              break;

            case 3: // '\003'
              if(y + 1 <= 10)
              {
                if(maps[mapIndex].grid[y + 1][x] == 1)
                {
                  setTile(x, y + 1, 88);
                  setTile(x, y, 1);
                }
                if(maps[mapIndex].grid[y + 1][x] == 83)
                {
                  setTile(x, y + 1, 89);
                  setTile(x, y, 1);
                }
              }
              break;

            case 1: // '\001'
              if(y - 1 >= 0)
              {
                if(maps[mapIndex].grid[y - 1][x] == 1)
                {
                  setTile(x, y - 1, 88);
                  setTile(x, y, 1);
                }
                if(maps[mapIndex].grid[y - 1][x] == 83)
                {
                  setTile(x, y - 1, 89);
                  setTile(x, y, 1);
                }
              }
              break;
          }
          break;

        case 82: // 'R'
          // Cell 82 opens screen 12 without moving the hero.
          setState((byte)12);
          break;

        case 81: // 'Q'
          // Cell 81 is drawn as 2 until the demon eye is open, yet stepping against it clears it
          // to floor.
          setTile(x, y, 1);
          break;

        case 3: // '\003'
          // The current map's entities are dropped so buildEntities recreates them when the map is
          // entered again. A ready map has not yet been read from the map resource, so changeMap
          // reads it; otherwise reloadMap reuses the grid in memory. Either way the hero keeps the
          // same x and y on the new map.
          maps[mapIndex].entities = null;
          mapStep = 1;
          mapIndex += mapStep;
          if(maps[mapIndex].ready)
          {
            changeMap(mapIndex);
            break;
          } else
          {
            reloadMap();
            break;
          }

        case 4: // '\004'
          // Same as cell 3, but one map back.
          maps[mapIndex].entities = null;
          mapStep = -1;
          mapIndex += mapStep;
          if(maps[mapIndex].ready)
            changeMap(mapIndex);
          else
            reloadMap();
          break;
      }
    }

    /**
     * Undoes spell changes and clears every spell and key-sequence flag, the same clearing
     * finishBattle does, before screen 9.
     */
    public final void gameOver()
    {
      resetBattleState();
      enemyTrait = 0;
      skillActive = false;
      skillUsed = false;
      enemyAttackCut = false;
      magicCharging = false;
      sequenceDone = false;
      skillTurns = 0;
      keySequence[0] = 0;
      sequenceTimer = 0;
      setState((byte)9);
    }

    /**
     * Takes a tenth of hp, rounded down; if fewer than 100 remain, the game goes to screen 9. With
     * hp 1000 the hero keeps 900; with 110 it keeps 99, which ends the game. Otherwise screen 10
     * is shown with screenId 5, and the hero's tile is set to 83 on the view so the gate shows
     * from then on.
     */
    public final void payForMagicGate()
    {
      player.hp -= player.hp / 10;
      if(player.hp < 100)
      {
        setState((byte)9);
        return;
      }
      updateHud();
      GameScreen.screenId = 5;
      gameCanvas.loadTick = 0;
      setState((byte)10);
      mapView.setCell(player.tileX, player.tileY, 83);
    }

    /**
     * Finds the entity on (x,y) and stores its index in handCount; if several match, the last one
     * wins. Slot-0 entities set enemyTrait from their typeId and may start a battle. Slot-5
     * entities are pickups handled by applyEventEffect.
     */
    private void meetEntity(int x, int y)
    {
      for(int j = 0; j < maps[mapIndex].entities.length; j++)
        if(maps[mapIndex].entities[j] != null && x == maps[mapIndex].entities[j].posX && y == maps[mapIndex].entities[j].posY)
          handCount = (byte)j;

      if(maps[mapIndex].entities[handCount] != null)
      {
        switch(maps[mapIndex].entities[handCount].slot)
        {
          default:
            break;

          case 0: // '\0'
            switch(maps[mapIndex].entities[handCount].typeId)
            {
              case -23: 
              case -17: 
              case -14: 
              case -10: 
                enemyTrait = 3;
                break;

              case -21: 
              case -16: 
              case -8: 
              case -5: 
                enemyTrait = 1;
                break;

              case -18: 
              case -13: 
              case -11: 
              case -4: 
                enemyTrait = 2;
                break;
            }
            // While player.hasGuide is set, the battle starts regardless of attack.
            if(!player.hasGuide)
            {
              // Without the guide, an enemy whose defense is at least the hero's attack is not
              // fought. Screen 10 is shown with screenId 7, and enemyTrait is cleared since no
              // battle begins.
              if(player.attack > maps[mapIndex].entities[handCount].defense)
              {
                startBattle();                
                break;
              } else
              {
                enemyTrait = 0;                
                GameScreen.screenId = 7;
                setState((byte)10);
                break;
              }
            } else
            {
              startBattle();
              break;
            }

          case 5: // '\005'
            // Any step animation is stopped before the pickup is applied.
            moveDir = 0;
            animStep = 0;
            applyEventEffect(maps[mapIndex].entities[handCount].typeId);
            break;
        }
      }
    }

    

    private void startBattle()
    {
      // Enemy group 1 sets poisoned, which costs 10 hp per step after the battle. Group 2 strikes
      // first. Group 3 never starts key sequences.
      if(enemyTrait == 1)
        player.poisoned = true;
      // Trait 2 gives the enemy the first round by starting with attackRound false;
      // updateBattleTurn flips it after each round.
      if(enemyTrait == 2)
      {
        attackRound = false;
        player.guardStance();
      } else
      {
        attackRound = true;
        player.attackStance();
      }
      GameScreen.heldKey = 0;
      moveDir = 0;
      animStep = 0;
      // Attack and enemy defense are kept so resetBattleState can undo spell changes when a spell
      // or the battle ends.
      savedAttack = player.attack;
      savedEnemyDefense = maps[mapIndex].entities[handCount].defense;
      // The image cache is emptied and only the enemy sheets and the battle hero sheet are loaded;
      // finishBattle's redrawMap reloads the tile images afterwards.
      for(int i = 0; i < gameCanvas.imageCache.length; i++)
        gameCanvas.imageCache[i] = null;
      loadTileImage(maps[mapIndex].entities[handCount].typeId);
      loadHeroSprite("hero5");      
      System.gc();
      setState((byte)1);
    }

    /**
     * Enemy -25 leads to the story screen 8 and keeps its entity. For any other enemy, its cell
     * becomes floor and the entity is removed before returning to the map.
     */
    public final void afterBattle()
    {
      if(maps[mapIndex].entities[handCount].typeId == -25)
      {
        setState((byte)8);
        gameCanvas.menuScroll = 0;
        gameCanvas.loadStoryText();
        return;
      }
      player.turnCount = 0;
      enemyTrait = 0;
      setTile(maps[mapIndex].entities[handCount].posX, maps[mapIndex].entities[handCount].posY, 1);
      maps[mapIndex].removeEntity(handCount);
      gameCanvas.menuIndex = 0;
      setState((byte)0);
    }
   
    /**
     * Clears all spell state, then either rewards a living hero or calls gameOver. An active item
     * buff ends here through restoreStats, and spell 7, which item 9 locks, is unlocked again.
     */
    public final void finishBattle() {
        resetBattleState();
        skillActive = false;
        skillUsed = false;
        enemyAttackCut = false;
        magicCharging = false;
        sequenceDone = false;
        skillTurns = 0;
        keySequence[0] = 0;
        sequenceTimer = 0;
        if (player.hp > 0) {
            if (player.state != 0) {
                restoreStats();

                player.unlocked[7] = true;

                buildSkillList();
            }
            // Rewards come from the defeated entity's own exp and gold values.
            player.exp += maps[mapIndex].entities[handCount].exp;
            player.gold += maps[mapIndex].entities[handCount].gold;
            updateHud();
            // updateHeroMovement and redrawMap restore the map view and the tile images that
            // startBattle dropped; the result appears on screen 10 with screenId 2.
            updateHeroMovement();
            gameCanvas.skillIconA = null;
            gameCanvas.skillIconB = null;
            redrawMap();
            player.idle();
            loadHeroSprite((new StringBuffer("hero")).append(Integer.toString(mapDir)).toString());
            GameScreen.screenId = 2;
            gameCanvas.loadTick = 0;
            setState((byte) 10);
            return;
        }
        gameOver();
        return;
    }

   
 

    /**
     * Runs one round. It may start a key sequence, ages the running sequence or spell, applies one
     * side's damage, casts a spell if the sequence was finished on a hero round, then gives the
     * next round to the other side. Damage is attack minus defense but at least 1: attack 50
     * against defense 30 deals 20, and against defense 60 it deals 1.
     */
    public final void updateBattleTurn()
    {
        byte status = 0;
		
      if(!skillActive && skillTurns == 0 && enemyTrait != 3)
      {
        // Each free round has a 1 in 6 chance (the absolute value of nextInt mod 6 is 0) to start
        // a sequence. With item 8 in effect (state 8) the roll is skipped, status stays 0, and a
        // sequence always starts.
        if(player.state != 8)
          status = (byte)Math.abs(rand.nextInt() % 6);
        if(status == 0)
        {
          generateKeySequence();
          keySeqPos = 0;
          magicCharging = true;
          skillActive = true;
          // The player has 8 rounds to enter the six keys; the countdown below abandons the
          // sequence when it reaches 0.
          sequenceTimer = 8;
        }
      }
      if(skillUsed)
      {
        // skillTurns counts down only on hero attack rounds. When it reaches 0, the spell effects
        // are undone.
        if(skillTurns == 0)
        {
          skillUsed = false;          
          resetBattleState();
          skillActive = false;
          keySequence[0] = 0;
          sequenceTimer = 0;
        } else
        if(attackRound)
          skillTurns--;
      } else
      if(sequenceTimer > 0)
        sequenceTimer--;
      else
      {
        skillTurns = 0;
        sequenceDone = false;
        magicCharging = false;
        skillActive = false;
        keySequence[0] = 0;
      }
      if(player.hp <= 0)       
        finishBattle();
      if(maps[mapIndex].entities[handCount] != null)
      {
        if(attackRound)
        {
          if(player.attack > maps[mapIndex].entities[handCount].defense)
            maps[mapIndex].entities[handCount].hp -= player.attack - maps[mapIndex].entities[handCount].defense;
          else        
            maps[mapIndex].entities[handCount].hp-- ;
          // After the hero strikes, the hero's stance for the enemy round depends on whether the
          // enemy is paralysed.
          if(!enemyParalysed) player.guardStance();
          else player.frozenStance();
        } else
        {
          if(!enemyParalysed) {
          	if(maps[mapIndex].entities[handCount].attack > player.defense)
              	player.hp -= maps[mapIndex].entities[handCount].attack - player.defense;
				else 
					player.hp-- ;
          }
          player.attackStance();
      	}
      }
      if(sequenceDone && attackRound)
      {
        // Needs at least one unlocked skill, since a skillCount of 0 would divide by zero.
        status = (byte) Math.abs(rand.nextInt() % skillCount);
        chosenSkill = availSpells[status];       
        if(skillCount >= 5)
          critical = chosenSkill == bonusSkill;        
        castMagic();
      }
      attackRound = !attackRound;
      updateHud();
    }

    /**
     * Advances only when the key equals the next expected one; a wrong key is ignored and does not
     * reset the position. Matching all six ends charging and marks the sequence done, so the next
     * hero round casts a spell.
     */
    public final void checkSequenceKey(int key)
    {
      if(keySequence[keySeqPos] == key)
        keySeqPos++;
      if(keySeqPos == keySequence.length)
      {
        magicCharging = false;
        sequenceDone = true;
      }
    }

  
    /**
     * Fills six keys with values 1 to 9 (the absolute value of nextInt mod 9, plus 1) and picks
     * the bonus spell from the unlocked ones, which needs skillCount above 0.
     */
    private void generateKeySequence()
    {
      int num;
      for(int i = 0; i < keySequence.length; i++)
      {
        num = Math.abs(rand.nextInt() % 9) + 1;
        keySequence[i] = (byte)num;
      }
      num = Math.abs(rand.nextInt() % skillCount);
      bonusSkill = availSpells[num];
    }

  
    /**
     * Clears both spell icons, then loads each named one; an empty name leaves that icon unset.
     */
    private void loadSkillImages(String image1, String image2)
    {        
      gameCanvas.skillIconA = gameCanvas.skillIconB = null;      
      if(!image1.equals(""))
        gameCanvas.skillIconA = gameCanvas.loadImageResource(image1);      
      if(!image2.equals(""))
        gameCanvas.skillIconB = gameCanvas.loadImageResource(image2);
    }

    private void buildSkillList()
    {
        availSpells = null;
        int index = 0;
        skillCount = 0;
        // Counts first, then fills, so availSpells holds the unlocked indices in ascending order;
        // with none unlocked it is empty and skillCount is 0.
        for (int base = 0; base < player.unlocked.length; base++) {
            if (player.unlocked[base]) {
                skillCount = (byte) (skillCount + 1);
            }
        }

        availSpells = new byte[skillCount];
        for (int base = 0; base < player.unlocked.length; base++) {

            if (player.unlocked[base]) {
                availSpells[index] = (byte) base;
                index++;
            }
        }
    }

   

  
    /**
     * Undoes spell effects on hero attack and enemy defense using the values taken in startBattle,
     * and clears paralysis and both tints. savedAttack includes whatever attack the hero had when
     * the battle began.
     */
    private void resetBattleState()
    {
      player.attack = savedAttack;
      maps[mapIndex].entities[handCount].defense = savedEnemyDefense;
      updateHud();
      enemyParalysed = false;
      player.attackStance();
      tintColor = 0;
      enemyDefenseColor = 0;
    }

 
    
    /**
     * Applies the chosen spell. Spells 0 to 2 raise attack for skillTurns hero rounds. At level 3
     * without critical, spell 0 adds 45, lasts 3+3/3 = 4 rounds and cuts enemy attack by 15; spell
     * 1 adds 60; spell 2 turns attack 100 into 100*2+450 = 650 for one round. Spells 3 to 7 load
     * their own images and put the hero in a cast stance.
     */
    private void castMagic() {
        skillUsed = true;
        // critical doubles every spell that uses multiplier. It is only set when at least five
        // skills are unlocked and the random spell matches bonusSkill.
        int multiplier = critical ? 2 : 1;
        if (chosenSkill <= 2) {
            switch (chosenSkill) {
                case 0:
                    player.attack += player.level * 15 * multiplier;

                    skillTurns = (byte) (3 + player.level / 3);
                    if (!enemyAttackCut) {
                        // The enemy attack cut applies once per battle, guarded by enemyAttackCut,
                        // and never drops below 1. resetBattleState does not restore it.
                        maps[mapIndex].entities[handCount].attack -= player.level * 5 * multiplier;
                        if (maps[mapIndex].entities[handCount].attack <= 0) {
                            maps[mapIndex].entities[handCount].attack = 1;
                        }
                        enemyAttackCut = true;
                    }
                    break;
                case 1:
                    player.attack += player.level * 20 * multiplier;
                    skillTurns = (byte) (3 + player.level / 3);

                    break;
                case 2:
                    // With critical the factor is 4, so attack 100 at level 3 becomes 400+900 =
                    // 1300.
                    player.attack *= 2 * multiplier;
                    player.attack += player.level * 150 * multiplier;
                    skillTurns = 1;
                    break;
            }
            loadSkillImages("magic1", "");
            tintColor = 0xffd053;
        } else {
            switch (chosenSkill) {
                case 7:
                    loadSkillImages("magic3", "");
                    // Spell 7 hurts the hero below level 10: at level 4 without critical, hp 500
                    // loses 500*(10-4)/100 = 30.
                    if (player.level < 10) {
                        player.hp -= player.hp * (10 * multiplier - player.level) / 100;
                    }
                    break;
                case 3:
                    loadSkillImages("magic3", "magic4");
                    // Cuts enemy defense by (15*multiplier + 5*level) percent: at level 2 without
                    // critical, defense 80 loses 80*25/100 = 20.
                    maps[mapIndex].entities[handCount].defense -= maps[mapIndex].entities[handCount].defense * (15 * multiplier + player.level * 5) / 100;


                    skillTurns = (byte) (3 + player.level / 10);

                    break;
                case 5:
                    loadSkillImages("magic3", "magic6");
                    // Unless item 9 is in effect (state 9), the hero is poisoned and loses
                    // (10-level) percent of hp below level 5, or 5 percent from level 5 on. The
                    // enemy loses (17*multiplier + 3*level) percent of its current hp, which is 32
                    // percent at level 5.
                    if (player.state != 9) {
                        player.poisoned = true;
                        if (player.level < 5) {
                            player.hp -= player.hp * (10 - player.level) / 100;
                        } else {
                            player.hp -= player.hp * 5 / 100;
                        }
                    }
                    maps[mapIndex].entities[handCount].hp -= maps[mapIndex].entities[handCount].hp * (17 * multiplier + player.level * 3) / 100;



                    break;
                case 4:
                    loadSkillImages("magic2", "");
                    // Heals 100 hp per level, doubled on a critical.
                    player.hp += 100 * player.level * multiplier;

                    break;
                case 6:
                    loadSkillImages("magic3", "magic5");
                    enemyParalysed = true;
                    // While enemyParalysed holds, enemy rounds deal no damage to the hero.
                    skillTurns = (byte) ((3 * multiplier) + (player.level / 3));

                    break;
            }
            player.castStance();
        }
        // Clearing sequenceDone stops updateBattleTurn from casting again until a new sequence is
        // completed.
        sequenceDone = false;
    }

    /**
     * Puts the indices of items with a positive count into GameScreen.itemIds, in index order. It
     * counts first so the array fits exactly, and leaves it null when nothing qualifies. On screen
     * 6 only items from index 3 up are listed, and their images are loaded through
     * loadItemImages(i + 58): item 3 maps to 61, in the item1 range.
     */
    public final void buildUsableItems()
    {
      byte itemCnt = 0;
      int idx = 0;
      GameScreen.itemIds = null;
      if(gameState == 6)
      {
        for(int i = 3; i < player.items.length; i++)
          if(player.items[i].count > 0)
            itemCnt++;

      } else
      {
        for(int i = 0; i < player.items.length; i++)
              if(player.items[i].count > 0)
                    itemCnt++;
      }
      if(itemCnt > 0)
      {
        GameScreen.itemIds = new byte[itemCnt];
        if(gameState == 6)
        {
          for(int i = 3; i < player.items.length; i++)
            if(player.items[i].count > 0)
            {
              loadItemImages(i + 58);             
              GameScreen.itemIds[idx] = (byte)i;
              idx++;
            }

        } else
        {
          for(int i = 0; i < player.items.length; i++)
            if(player.items[i].count > 0)
            {
              GameScreen.itemIds[idx] = (byte)i;
              idx++;
            }

        }
      }
    }

    /**
     * With no buff active (state 0), any item can be used and one unit is consumed. Attack and
     * defense are saved first so restoreStats can undo a buff at finishBattle. Items 4, 5, 8, 9
     * and 10 set state to their id; after that only items 3, 6, 7 and 11 work, and only those are
     * consumed.
     */
    public final void useItem(int itemId)
    {
      if(player.state == 0)
      {
        saveStats();
        switch(itemId)
        {
          case 3: // '\003'
            player.addHp(300);
        	
            break;

          case 11: // '\013'
            gameCanvas.loadTick = 0;
            setState((byte)13);

            break;

          case 4: // '\004'
            // Item 4 adds 30 percent, rounded down, so attack 100 becomes 130; item 5 does the
            // same for defense.
            player.addAttack((player.attack * 30) / 100);
            player.state = (byte)itemId;
            break;

          case 5: // '\005'
            player.addDefense((player.defense * 30) / 100);
            player.state = (byte)itemId;
            break;

          case 6: // '\006'
            player.poisoned = false;
            break;

          case 7: // '\007'
            // Item 7 adds an amount equal to the current hp.
            player.addHp(player.hp);
            break;

          case 8: // '\b'
            // Item 8 makes updateBattleTurn start a key sequence whenever none is running.
            player.state = (byte)itemId;
            break;

          case 9: // '\t'
            // Item 9 takes spell 7 out of the castable list and, through state 9, spares the hero
            // spell 5's poison; finishBattle unlocks spell 7 again.
            player.unlocked[7] = false;
            buildSkillList();
            player.state = (byte)itemId;
            break;

          case 10: // '\n'
            // Item 10 adds four times the attack and subtracts all defense: attack 100 gets 400
            // added and defense goes to 0.
            player.addAttack(player.attack * 4);
            player.addDefense(-player.defense);
            player.state = (byte)itemId;
            break;
        }
        player.items[itemId].count--;
      } else
      {
        switch(itemId)
        {
          case 3: // '\003'
            player.addHp(300);
            player.items[itemId].count--;
            break;

          case 6: // '\006'
            player.poisoned = false;
            player.items[itemId].count--;
            break;

          case 7: // '\007'
            player.addHp(player.hp);
            player.items[itemId].count--;
            break;

          case 11: // '\013'
            gameCanvas.loadTick = 0;
            setState((byte)13);
            player.items[itemId].count--;
            break;
        }
      }
      updateHud();
    }

  
    /**
     * Applies a pickup by event id, then clears its cell, removes the entity, and shows screen 10
     * with screenId 6 for event 70 or 3 for any other. Ids 8 to 10 give items 0 to 2 and 61 to 69
     * give items 3 to 11. Weapons 71 to 75 and armour 76 to 80 add the entity's own attack or
     * defense.
     */
    private void applyEventEffect(int eventId)
    {
      switch(eventId)
      {
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
          player.addItem(eventId - 8);
          tipText = player.items[eventId - 8].name;
          break;

        case 61: // '='
        case 62: // '>'
        case 63: // '?'
        case 64: // '\100'
        case 65: // 'A'
        case 66: // 'B'
        case 67: // 'C'
        case 68: // 'D'
        case 69: // 'E'
          player.addItem(eventId - 58);
          tipText = player.items[eventId - 58].name;
          break;

        case 71: // 'G'
        case 72: // 'H'
        case 73: // 'I'
        case 74: // 'J'
        case 75: // 'K'
          player.weaponId = (byte)eventId;
          player.addAttack(maps[mapIndex].entities[handCount].attack);
          // During an item buff the saved value gains it too, so it survives restoreStats.
          if(player.state != 0)
            attackBeforeBuff += maps[mapIndex].entities[handCount].attack;
          tipText = maps[mapIndex].entities[handCount].name;
          break;

        case 76: // 'L'
        case 77: // 'M'
        case 78: // 'N'
        case 79: // 'O'
        case 80: // 'P'
          player.armorId = (byte)eventId;
          player.addDefense(maps[mapIndex].entities[handCount].defense);
          if(player.state != 0)
            defenseBeforeBuff += maps[mapIndex].entities[handCount].defense;
          tipText = maps[mapIndex].entities[handCount].name;
          break;

        case 84: // 'T'
          player.hasMagicMap = true;
          tipText = "\u9B54\u6CD5\u5730\u56FE 9\u952E\u4F7F\u7528";
          break;

        case 85: // 'U'
          player.hasGuide = true;
          tipText = "\u602A\u7269\u56FE\u9274 3\u952E\u4F7F\u7528";
          break;

        case 86: // 'V'
          player.hasWings = true;
          tipText = "\u5929\u4F7F\u4E4B\u7FFC 7\u952E\u4F7F\u7528";
          break;

        case 70: // 'F'
          // Event 70 gives one random item from 1 to 11 plus 100 gold.
          int idx = Math.abs(rand.nextInt() % 11) + 1;
          tipText = player.items[idx].name;
          player.addItem(idx);
          player.gold += 100;
          break;

        case 87: // 'W'
          // reveals the hidden tiles 81 and 83 of the current map
          for(int y = 0; y < maps[mapIndex].grid.length; y++)
            for(int x = 0; x < maps[mapIndex].grid[y].length; x++)
              if(maps[mapIndex].grid[y][x] == 81 || maps[mapIndex].grid[y][x] == 83)
              {
                mapView.setCell(x, y, maps[mapIndex].grid[y][x]);
                loadTileImage(maps[mapIndex].grid[y][x]);
              }
          // demonEyeOpen also makes later redrawMap calls show these cells as they are.
          player.demonEyeOpen = true;
          tipText = "\u5F00\u542F \u6076\u9B54\u4E4B\u773C";
          break;
      }
      updateHud();
      setTile(maps[mapIndex].entities[handCount].posX, maps[mapIndex].entities[handCount].posY, 1);
      maps[mapIndex].removeEntity(handCount);
      GameScreen.heldKey = 0;
      gameCanvas.menuIndex = 0;
      gameCanvas.loadTick = 0;
      GameScreen.screenId = (byte)(eventId == 70 ? 6 : 3);
      setState((byte)10);
    }

   

    /**
     * Loads the sheet for an item id only if its cache slot is empty: 61 to 70 go into slot 5 from
     * item1, and 71 to 80 into slot 6 from item2. Other ids load nothing.
     */
    private void loadItemImages(int index)
    {
      if(index > 60 && index < 71)
      {
        if(gameCanvas.imageCache[5] == null)        
          gameCanvas.imageCache[5] = gameCanvas.loadImageResource("/item1");
      } else        
      if(index > 70 && index < 81 && gameCanvas.imageCache[6] == null)
        gameCanvas.imageCache[6] = gameCanvas.loadImageResource("/item2");
      System.gc();
    }

   
    /**
     * Handles the first entry to a map. It reads the layout from the map resource into
     * maps[mapIndex], so mapIndex must already equal mapId, then clears ready so later visits go
     * through reloadMap. The hero starts at (0,5) on map 0, otherwise at x and y.
     */
    private void changeMap(int mapId)
    {
      if(mapId == 0)
      {
        player.tileX = 0;
        player.tileY = 5;
      } else
      {
        player.tileX = x;
        player.tileY = y;
      }       
      loadMapData((new StringBuffer("map")).append(mapId).toString());
      maps[mapId].ready = false;
      redrawMap();
      maps[mapId].buildEntities();
      moveDir = 0;
      animStep = 0;
      GameScreen.heldKey = 0;
      updateHeroMovement();
      updateHud();
      mapChanged = true;
      System.gc();
    }

    /**
     * Re-enters a map using the grid in memory. While loadGame runs, the restored tile position is
     * kept instead of x and y.
     */
    private void reloadMap()
    {
      maps[mapIndex].buildEntities();
      if(!loading)
      {
        player.tileX = x;
        player.tileY = y;
      }
      redrawMap();
      moveDir = 0;
      animStep = 0;
      GameScreen.heldKey = 0;
      setCamera();
      updateHeroMovement();
      updateHud();
      mapChanged = true;
      System.gc();
    }

   /**
    * Registers the odd tile ids 11, 13, ..., 59 with the view, 25 in all, and counts them in
    * allocCount.
    */
   private void initMapTiles()
    {
      for(int tid = 11; tid <= 59; tid += 2)
      {
        mapView.allocIndex(tid);
        allocCount++;
      }
    }


    /**
     * Changes the game grid and the view together, so a lasting cell change shows at once.
     */
    private void setTile(int x, int y, int tileId)
    {
      maps[mapIndex].grid[y][x] = (byte)tileId;
      mapView.setCell(x, y, tileId);
    }
    /**
     * Empties the image cache, then copies the grid to the view and reloads each cell's images.
     * Until the demon eye is open, 81 is shown as 2 and 83 as 1, and their sheets are not loaded.
     */
    private void redrawMap()
    {
      for(int i = 0; i < gameCanvas.imageCache.length; i++)
        if(gameCanvas.imageCache[i] != null)
          gameCanvas.imageCache[i] = null;

      // tiles 81 and 83 stay hidden until the demon eye is opened
      for(int y = 0; y < maps[mapIndex].grid.length; y++)
          for(int x = 0; x < maps[mapIndex].grid[y].length; x++)
              if(maps[mapIndex].grid[y][x] == 81 && !player.demonEyeOpen)
                mapView.setCell(x, y, 2);
              else
              if(maps[mapIndex].grid[y][x] == 83 && !player.demonEyeOpen)
                mapView.setCell(x, y, 1);
              else
              {
                mapView.setCell(x, y, maps[mapIndex].grid[y][x]);
                loadTileImage(maps[mapIndex].grid[y][x]);
              }
    }

   
    /**
     * Loads the sheet a cell needs into its cache slot, once. Any negative entity id loads all
     * five npc sheets into slots 0 to 4. Ids 61 to 70 use slot 5 and 71 to 80 use slot 6. Ids
     * above 80 use slot id-74 from tiled_map plus id-80, so 81 goes to slot 7 as tiled_map1 and 89
     * to slot 15 as tiled_map9. Ids 0 to 60 need no sheet.
     */
    private void loadTileImage(int tileId)
    {
      if(tileId < 0)
      {
        for(int j = 0; j < 5; j++)
          if(gameCanvas.imageCache[j] == null)            
            gameCanvas.imageCache[j] = gameCanvas.loadImageResource((new StringBuffer("/tiled_npc")).append(Integer.toString(j + 1)).toString());
      } else
      if(tileId > 60 && tileId < 71)
      {
        if(gameCanvas.imageCache[5] == null)
         gameCanvas.imageCache[5] = gameCanvas.loadImageResource("/item1");
      } else
      if(tileId > 70 && tileId < 81)
      {
        if(gameCanvas.imageCache[6] == null)
          gameCanvas.imageCache[6] = gameCanvas.loadImageResource("/item2");
      } else
      if(tileId > 80)
      {
        if(gameCanvas.imageCache[tileId - 74] == null)         
          gameCanvas.imageCache[tileId - 74] = gameCanvas.loadImageResource((new StringBuffer("/tiled_map")).append(Integer.toString(tileId - 80)).toString());
      }
      System.gc();
    }

  
    /**
     * Opens the store, creating it if needed; names over 32 characters are refused, as MIDP record
     * store names are limited to 32. A new store gets one record holding -1, so record 1 exists
     * for saveGame's setRecord and loadGame's check. Any failure returns null.
     */
    private static RecordStore openSaveStore(String name)
    {
      if(name.length() > 32)
        return null;
      RecordStore store = null;
      try{
      store = RecordStore.openRecordStore(name, true);
      
        if(store.getNumRecords() == 0)
        {
          byte buf[] = {
            -1
          };
          store.addRecord(buf, 0, buf.length);
        }
      }
      
      catch (Exception e) {
      	return null;
      	}
      return store;
    }

 
    /**
     * Writes the whole game into record 1 in a fixed order that loadGame reads back field by
     * field, so any change here must be mirrored there. Entities are not written; on load,
     * reloadMap's buildEntities recreates them from the grid.
     */
    public final void saveGame()
    {
      saveId = openSaveStore(storeName);
      if(saveId != null)
      {
        byte data[];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
        // mapIndex comes first, so a real save starts with a map number rather than the -1
        // placeholder.
        dos.writeByte(mapIndex);
        for(int i = 0; i < maps.length; i++)
        {
          dos.writeBoolean(maps[i].ready);
          for(int y = 0; y < maps[i].grid.length; y++)
              for(int x = 0; x < maps[i].grid[y].length; x++)
                  dos.writeByte(maps[i].grid[y][x]);
        }
        dos.writeInt(attackBeforeBuff);
        dos.writeInt(defenseBeforeBuff);
        dos.writeInt(player.level);
        dos.writeInt(player.hp);
        dos.writeInt(player.attack);
        dos.writeInt(player.defense);
        dos.writeInt(player.exp);
        dos.writeInt(player.gold);
        dos.writeByte(player.tileX);
        dos.writeByte(player.tileY);
        dos.writeByte(player.weaponId);
        dos.writeByte(player.armorId);
        dos.writeByte(player.state);
        dos.writeBoolean(player.hasGuide);
        dos.writeBoolean(player.hasWings);
        dos.writeBoolean(player.hasMagicMap);
        dos.writeBoolean(player.demonEyeOpen);
        dos.writeBoolean(player.poisoned);
        for(int i = 0; i < player.items.length; i++)
          dos.writeInt(player.items[i].count);

        for(int i = 0; i < player.unlocked.length; i++)
          dos.writeBoolean(player.unlocked[i]);

        dos.writeByte(mapDir);
        dos.close();
        data = baos.toByteArray();
        saveId.setRecord(1, data, 0, data.length);
        saveId.closeRecordStore();
	}
	
        catch (Exception e) {
          // The store is closed even when writing fails.
          try { saveId.closeRecordStore(); } catch (Exception closed) {}
        	}
      }
    }

   
    /**
     * loading stays true while the saved position is restored, so reloadMap does not replace it
     * with x and y. A store that still holds only the -1 placeholder starts a new game instead.
     */
    public final void loadGame()
    {
      loading = true;
      saveId = openSaveStore(storeName);
      if(saveId != null)
      {
        try
        {
          byte data[] = saveId.getRecord(1);
          saveId.closeRecordStore();
          // an empty store holds the single byte -1
          if(data[0] == -1)
          {
            loading = false;
            restartGame();
            return;
          }
          player.reset();
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
          mapIndex = dis.readByte();
          for(int i = 0; i < maps.length; i++)
          {
            maps[i].ready = dis.readBoolean();
            for(int y = 0; y < maps[i].grid.length; y++)
              for(int x = 0; x < maps[i].grid[y].length; x++)
                maps[i].grid[y][x] = dis.readByte();
          }
          attackBeforeBuff = dis.readInt();
          defenseBeforeBuff = dis.readInt();
          player.level = dis.readInt();
          player.hp = dis.readInt();
          player.attack = dis.readInt();
          player.defense = dis.readInt();
          player.exp = dis.readInt();
          player.gold = dis.readInt();
          player.tileX = dis.readByte();
          player.tileY = dis.readByte();
          player.weaponId = dis.readByte();
          player.armorId = dis.readByte();
          player.state = dis.readByte();
          player.hasGuide = dis.readBoolean();
          player.hasWings = dis.readBoolean();
          player.hasMagicMap = dis.readBoolean();
          player.demonEyeOpen = dis.readBoolean();
          player.poisoned = dis.readBoolean();
          for(int i = 0; i < player.items.length; i++)
            player.items[i].count = dis.readInt();

          for(int i = 0; i < player.unlocked.length; i++)
            player.unlocked[i] = dis.readBoolean();

          mapDir = dis.readByte();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
       
        }
      }      
      // Skills, usable items, the facing sprite and the map view are rebuilt from the restored
      // data; a mapDir of 0 defaults to 2.
      buildSkillList();
      buildUsableItems();
      if(mapDir == 0)
        mapDir = 2;
      loadHeroSprite((new StringBuffer("hero")).append(Integer.toString(mapDir)).toString());
      reloadMap();
      loading = false;
    }

   
    /**
     * Reads bytes up to the delimiter and returns them as text without it, one char per byte.
     * Returns null when the stream ends first or reading fails.
     */
    private static String readUntilDelimiter(InputStream is, byte delimiter)
    {
      StringBuffer sb;
	try{
      sb = new StringBuffer();
      int c;
      while((c = is.read()) != -1) 
        if(c != delimiter)
         sb.append((char)c);
        else
          return sb.toString();
      return null;
      
     }
	    catch(Exception e)
	    {
	    return null;
	    }
     }

    /**
     * Scans the map resource for a '!' (33) followed by a name ending in '~' (126), compared
     * ignoring case, then reads the grid that follows row by row into maps[mapIndex]. Each cell is
     * two characters parsed as a decimal number after trimming spaces.
     */
    private void loadMapData(String mapName)
    {
    try
    {
      InputStream is = null;
      boolean positioned = false;
      is = getClass().getResourceAsStream("/map.cbm");
	
	
      // each map starts with "!name~" followed by two characters per tile
      while(true) {
        int c;
        if((c = is.read()) == -1)
          break;
        if(c == 33 && !positioned)
        {
          String name = readUntilDelimiter(is, (byte)126);
          if(name.toLowerCase().equals(mapName.toLowerCase()))
            positioned = true;
        }
        if(!positioned)         
          continue;
        byte buf[] = new byte[2];
        for(int y = 0; y < maps[mapIndex].grid.length; y++)
          for(int x = 0; x < maps[mapIndex].grid[0].length; x++)
            if((c = is.read(buf)) > 0)
            {
              byte tileId = Byte.parseByte((new String(buf, 0, 2)).trim());
              // Values 11 to 59 become negative entity ids, two codes per id: 11 gives -1, 12 and
              // 13 give -2, and 59 gives -25.
              if(tileId > 10 && tileId < 60)
                tileId = (byte)(-(tileId / 2 - 4));
              maps[mapIndex].grid[y][x] = tileId;
            }
        break;
        }       
      is.close();
        
      }
   
    catch (IOException e) {
    e.printStackTrace();
  }
      
    }
}
