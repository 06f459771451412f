import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The board is held twice: per-slot arrays (cellTypes, cellX, cellY) hold each piece with its
 * pixel position, while occupied and pieceGrid are indexed by column and row. Row 0 is the bottom
 * row, cellY counts pixels up from boardY, and falling pieces move toward 0. Both views must
 * change together. pieceCount must equal the number of non-empty cellTypes slots, because several
 * scans stop after seeing that many.
 */
public final class PuzzleGame {

	// ===== player sprite =====
	private TiledImage roleSprite; // role sprite sheet, 9 frames in one row
	private int playerX;
	private int playerY = 262;
	private boolean movingLeft;
	private boolean movingRight;
	private boolean shooting = false;
	private boolean hitFlash; // set when a piece pops; hitAnim is restored once dropTimer runs out

	private int[] moveLeftAnim = {2, 3, 4};
	private int[] moveRightAnim = {6, 7, 8};
	private int[] idleAnim = {0};
	private int[] hitAnim = {5};

	private int[] currentAnim;
	private int animIndex = 0;
	private boolean animDecreasing;
	private boolean animIncreasing;
	private int animDelay = 8;
	private int animCounter = 0;
	private int dropTimer;

	// ===== emitter =====
	private TiledImage emitterSprite; // emitter.png: 2 frames: normal(0)/fire(1)

	// ===== gun/pieces =====
	TiledImage pieceSet; // piece_set.png: 6x2 frames, one per piece type

	// ===== drop speed =====
	private int dropSpeed = 3; // pixels advanced per tick for falling pieces

	// ===== ui panels =====
	private TiledImage interface1;
	private TiledImage interface2;
	private TiledImage ui1; // UI1: drawn along the bottom edge
	private TiledImage ui2; // UI2: drawn at (15, 5)
	private TiledImage ui3; // UI3: drawn at the top-left corner

	// ===== background =====
	private TiledImage background;

	// ===== level/game state display =====
	private TiledImage failSprite; // fail.png: loss banner, flashes on game over
	private TiledImage passSprite; // pass.png: level clear banner
	private TiledImage allPassSprite; // allpass.png: last level clear banner

	// ===== grid dimensions =====
	private int dangerRow; // settling above this row ends the game
	private int rowCount; // number of rows visible in play area
	private int columnCount; // number of columns (always 14)
	private int gridCells; // total grid cells = rowCount * columnCount

	int screenHeight;
	int screenWidth;
	private int cellSize; // pixel size of one grid cell (piece frame width)

	private GameScreen input;

	// ===== grid: tracks which cells are occupied by pieces =====
	private boolean[][] occupied; // [col][row]: true if a piece occupies this cell
	private int[][] pieceGrid; // [col][row]: piece type in this cell; -1 = empty

	private Particles effects;

	// ===== game pieces =====
	private int[] cellTypes; // piece type per cell; -1 = empty, 8 = bomb, 9 = recolor, 10 = flash bomb, 11 = 3x3 blast
	private int[] cellX; // pixel X position of each cell
	private int[] cellY; // pixel Y position of each cell
	private int pieceCount; // number of non-empty cells currently on screen

	// ===== level result =====
	public int level; // current level; 9 = last level

	// ===== fall state =====
	private boolean levelWon; // true once the clear-result animation has finished
	private boolean started; // never read

	// ===== intro/result scroll =====
	private boolean introPlaying; // true during level-start scroll animation
	private int introOffset; // accumulates descent for intro/result scroll animation
	private boolean showingResult; // true during clear-result banner display

	// ===== flood fill / pop =====
	private boolean[] colorPresent; // marks which piece types are on the board
	private int groupSize; // number of cells found in current flood-fill group
	private int groupHead; // read pointer into groupCells for BFS queue
	/**
	 * Row is kept in the low 8 bits, so rowCount must stay below 256; column 3, row 5 is stored as
	 * 773.
	 */
	private int[] groupCells; // BFS queue; encoded as (col<<8)|row
	private boolean[][] floodVisited; // parallel grid to track visited nodes during flood fill
	private boolean[] placed; // parallel to cell array; set when a piece is placed, never read

	private boolean resumed = false; // never used

	private static boolean turbo = true; // if true, scroll and fall effects run twice as fast

	// ===== effects =====
	private boolean running; // true once level assets are loaded and ready to render
	private boolean gameOver; // true when player loses

	// ===== score =====
	private int animTick; // frame counter for game-over fail banner flash animation
	private int boardHeight; // pixel height of the active play area
	private int panelWidth; // pixel width of the board panel
	private int boardX; // left pixel X of the play area (left margin = interface1 width)
	private int boardY; // bottom pixel Y of the play area
	private int comboScore; // points gathered from pops during one update()
	private int comboCount; // number of pieces popped during one update()
	private int playerColumn; // player's current column position on grid (0 to columnCount-1)
	private int currentPiece; // type of piece in the emitter muzzle, awaiting shot
	private int nextPiece; // type of piece queued for the next shot

	// ===== level management =====
	private int bgIndex; // index of the currently loaded background; used to detect level transitions
	private int shotCountdown; // ticks until next automatic shot
	private int dropInterval; // value shotCountdown is reset to after a shot
	private int lockDelay; // ticks before another shot is allowed

	// ===== timing =====
	private int filledRows; // number of rows filled at level start
	int score;
	private int nextPieceX; // pixel position of the next-piece preview
	private int nextPieceY;
	private Random random;
	private int hudX; // pixel X for HUD number drawing
	private int hudY; // pixel Y for HUD number drawing

	// ===== menu =====
	boolean inMenu;
	private boolean helpOpen;
	private int menuIndex;

	// ===== constructor =====
	public PuzzleGame(int level, GameScreen input, int param2, int param3, int param4, int param5, int param6, int param7,
			int startScore) {
		this.colorPresent = new boolean[20];
		this.started = false;
		this.running = true;
		this.animTick = 0;
		this.cellSize = 1;
		this.background = null;
		this.playerColumn = 4;
		this.currentPiece = 0;
		this.nextPiece = 0;
		this.bgIndex = -1;
		this.shotCountdown = 100;
		this.filledRows = 1;
		running = false;

		screenWidth = 240;
		screenHeight = MainCanvas.defaultHeight;
		random = new Random();
		this.input = input;

		nextPieceX = 132;
		nextPieceY = 12;
		hudX = 120;
		hudY = 17;

		// Load assets
		pieceSet = new TiledImage("/pic/piece_set.png", 6, 2, true);
		interface1 = new TiledImage("/pic/interface1.png", 1, 1, true);
		interface2 = new TiledImage("/pic/interface2.png", 1, 1, true);

		background = new TiledImage("/pic/bg1.png", 1, 1, true);
		ui1 = new TiledImage("/pic/UI1.png", 1, 1, true);
		ui2 = new TiledImage("/pic/UI2.png", 1, 1, true);
		ui3 = new TiledImage("/pic/UI3.png", 1, 1, true);
		emitterSprite = new TiledImage("/pic/emitter.png", 2, 1, true);
		failSprite = new TiledImage("/pic/fail.png", 1, 1, true);
		passSprite = new TiledImage("/pic/pass.png", 1, 1, true);
		allPassSprite = new TiledImage("/pic/allpass.png", 1, 1, true);

		// Calculate board position and size (left margin = interface1 width)
		boardX = interface1.frameWidth;
		boardY = screenHeight - interface2.frameHeight - 55;
		panelWidth = interface2.frameWidth;
		boardHeight = background.imageHeight - pieceSet.frameHeight;

		// Particles and every grid array must exist before startLevel runs, because it clears the
		// grid, fills the starting rows and clears the particles.
		effects = new Particles(boardX, boardY, panelWidth, boardHeight, input, this, random);

		cellSize = pieceSet.frameWidth;
		columnCount = 14;
		// Six cell heights of the board are kept out of the grid. The spawn row rowCount - 1
		// equals dangerRow + 1.
		rowCount = boardHeight / cellSize - 6;
		dangerRow = rowCount - 2;
		gridCells = columnCount * rowCount;

		occupied = new boolean[columnCount][rowCount];
		pieceGrid = new int[columnCount][rowCount];
		floodVisited = new boolean[columnCount][rowCount];
		cellTypes = new int[gridCells];
		cellX = new int[gridCells];
		cellY = new int[gridCells];
		groupCells = new int[gridCells];
		placed = new boolean[gridCells];

		// Start level
		levelWon = false;
		this.level = level;
		startLevel(this.level);
		score = startScore;
	}

	// ===== placePiece: slot into grid; returns false if block sits just above danger row =====
	private boolean placePiece(int column, int row, int typeIndex) {
		int cellIdx;
		if ((row == dangerRow + 1) && occupied[column][row - 1]) {
			gameOver = true;
			return false;
		} else {
			// Takes the lowest free slot, and assumes one exists; with every slot in use the scan
			// runs past the array.
			for (cellIdx = 0; cellTypes[cellIdx] != -1; cellIdx++)
				;
			cellTypes[cellIdx] = typeIndex;
			cellX[cellIdx] = column * cellSize;
			cellY[cellIdx] = row * cellSize;
			placed[cellIdx] = true;
			occupied[column][row] = true;
			pieceGrid[column][row] = typeIndex;
			pieceCount++;
			return true;
		}
	}

	/**
	 * Called when a falling piece reaches a grid line with the floor or a piece beneath it; the
	 * landed piece's type decides the effect. A row above dangerRow flags game over, but the
	 * landing is still resolved.
	 */
	private void settleCell(int column, int row) {
		int cellIdx;
		if (row > dangerRow) {
			gameOver = true;
		}
		if (row < 0) {
			return;
		}
		// The emitter goes back to its normal frame once the shot lands.
		shooting = false;
		int pixelX = column * cellSize;
		int pixelY = row * cellSize;
		cellIdx = findCell(pixelX, pixelY);
		if (cellTypes[cellIdx] == 8) { // bomb: clear the connected group it lands on
			popCell(findCell(pixelX, pixelY));
			// On the bottom row there is nothing beneath, so the bomb removes only itself.
			// Otherwise the group below is popped whatever its size.
			if (row != 0) {
				int typeBelow = pieceGrid[column][row - 1];
				floodFill(column, row - 1, typeBelow);
				for (int idx = 0; idx < groupSize; idx++) {
					int fillCol = groupCells[idx] >> 8;
					int fillRow = groupCells[idx] & 255;
					popCell(findCell(fillCol * cellSize, fillRow * cellSize));
				}
			}
			return;
		} else {
			if (cellTypes[cellIdx] == 9) { // recolor: give the group it lands on a different random color
				popCell(findCell(pixelX, pixelY));
				// 999 forces at least one draw. Drawing repeats until an ordinary color (below 8)
				// that differs from the color beneath comes up. When the draw gives the color
				// beneath and the board holds no other ordinary color, the group keeps its color.
				int newColor = 999;
				if (row != 0) {
					int oldColor = pieceGrid[column][row - 1];
					while (true) {
						if (newColor < 8 && newColor != oldColor) {
							break;
						}
						newColor = pickPiece();
						if (newColor == oldColor) {
							// pickPiece has just marked the types on the board in colorPresent.
							int otherColor = 0;
							while (otherColor < 8 && (otherColor == oldColor || !colorPresent[otherColor])) {
								otherColor++;
							}
							if (otherColor == 8) {
								return;
							}
						}
					}
					// The group is recolored in place whatever its size; no match check follows
					// here.
					floodFill(column, row - 1, oldColor);
					for (int idx = 0; idx < groupSize; idx++) {
						int fillCol = groupCells[idx] >> 8;
						int fillRow = groupCells[idx] & 255;
						int fillIdx = findCell(fillCol * cellSize, fillRow * cellSize);
						cellTypes[fillIdx] = newColor;
						pieceGrid[fillCol][fillRow] = newColor;
					}
					return;
				} else {
					return;
				}
			} else if (cellTypes[cellIdx] == 11) { // 3x3 blast: pop 3x3 area
				// popAt skips empty cells and cells off the left, right or bottom edge.
				popAt(column - 1, row - 1);
				popAt(column - 1, row);
				popAt(column - 1, row + 1);
				popAt(column, row - 1);
				popAt(column, row);
				popAt(column, row + 1);
				popAt(column + 1, row - 1);
				popAt(column + 1, row);
				popAt(column + 1, row + 1);
				return;
			} else { // normal piece: flood-fill group clear if 4+ connected
				// The group includes the landed piece itself, so groupSize > 3 means four or more.
				floodFill(column, row, cellTypes[cellIdx]);
				if (groupSize > 3) {
					for (int idx = 0; idx < groupSize; idx++) {
						int fillCol = groupCells[idx] >> 8;
						int fillRow = groupCells[idx] & 255;
						popCell(findCell(fillCol * cellSize, fillRow * cellSize));
					}
				}
				return;
			}
		}
	}

	// ===== reset grid to empty =====
	private void clearGrid() {
		int row = 0;
		while (row < rowCount) {
			for (int col = 0; col < columnCount; col++) {
				occupied[col][row] = false;
				pieceGrid[col][row] = -1;
			}
			row++;
		}
		for (int cell = 0; cell < gridCells; cell++) {
			cellTypes[cell] = -1;
		}
		pieceCount = 0;
	}

	// ===== pop/remove a cell; adds to combo and spawns particle effect =====
	private void popCell(int cellIdx) {
		// Popping an empty slot does nothing. Each piece scores its type + 1, so a type-3 piece
		// adds 4 before update applies the combo multiplier.
		if (cellTypes[cellIdx] != -1) {
			comboScore += 1 + cellTypes[cellIdx];
			comboCount++;
			effects.spawn(cellX[cellIdx] + (pieceSet.frameWidth >> 1), cellY[cellIdx] + (pieceSet.frameHeight >> 1),
					cellTypes[cellIdx]);
			// Any pop stops walking. hitAnim returns once update has counted dropTimer below 0.
			setFrames(idleAnim);
			hitFlash = true;
			dropTimer = 100;
			cellTypes[cellIdx] = -1;
			// Pixel position divided by cellSize floors to the lower row, which is the cell
			// advanceCells reserved when the piece left its line.
			occupied[cellX[cellIdx] / cellSize][cellY[cellIdx] / cellSize] = false;
			pieceGrid[cellX[cellIdx] / cellSize][cellY[cellIdx] / cellSize] = -1;
			pieceCount--;
		}
	}

	// ===== draw all pieces lying below row rowLimit =====
	private void drawPieces(Graphics g, int rowLimit) {
		// rowLimit is compared in pixels; render passes 999 to draw everything.
		int boundary = rowLimit * cellSize;
		int drawn = pieceCount;
		int i = 0;
		while (i < gridCells) {
			if (cellTypes[i] != -1) {
				if (cellY[i] < boundary) {
					// Screen Y grows downward while cellY grows upward, so the piece's bottom edge
					// sits at boardY - cellY.
					pieceSet.drawFrame(g, boardX + cellX[i], boardY - cellY[i] - pieceSet.frameHeight + 1, cellTypes[i]);
				}
				drawn--;
				// Setting i to gridCells ends the loop after the last live slot.
				if (drawn == 0) {
					i = gridCells;
					i++;
				} else {
					i++;
				}
			} else {
				i++;
			}
		}
	}

	// ===== fill rows 0..height-1 with random colors =====
	private void fillRandomRows(int height, int maxTypes) {
		// render uses filledRows to reveal these rows during the intro. Types are 0 to maxTypes -
		// 1.
		filledRows = height;
		for (int col = 0; col < columnCount; col++) {
			for (int r = 0; r < height; r++) {
				placePiece(col, r, Math.abs(random.nextInt()) % maxTypes);
			}
		}
	}

	// ===== flood fill from (startCol, startRow): collect all connected same-color cells =====
	private void floodFill(int startCol, int startRow, int color) {
		// Breadth-first search: groupHead is the read index and groupSize the write index, so
		// groupCells[0..groupSize) ends up holding the group, start cell first. The start cell is
		// included whatever its color. Neighbours are marked visited even when they don't match,
		// so each cell is queued at most once and gridCells entries suffice.
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < columnCount; c++) {
				floodVisited[c][r] = false;
			}
		}
		groupSize = 0;
		groupHead = 0;
		groupCells[groupSize++] = (startCol << 8) + startRow;
		floodVisited[startCol][startRow] = true;
		while (groupSize > groupHead) {
			int col = groupCells[groupHead] >> 8;
			int row = groupCells[groupHead++] & 255;
			if (col > 0) {
				if (!floodVisited[col - 1][row] && pieceGrid[col - 1][row] == color) {
					groupCells[groupSize++] = ((col - 1) << 8) + row;
				}
				floodVisited[col - 1][row] = true;
			}
			if (row > 0) {
				if (!floodVisited[col][row - 1] && pieceGrid[col][row - 1] == color) {
					groupCells[groupSize++] = (col << 8) + (row - 1);
				}
				floodVisited[col][row - 1] = true;
			}
			if (col < columnCount - 1) {
				if (!floodVisited[col + 1][row] && pieceGrid[col + 1][row] == color) {
					groupCells[groupSize++] = ((col + 1) << 8) + row;
				}
				floodVisited[col + 1][row] = true;
			}
			if (!floodVisited[col][row + 1]) {
				if (pieceGrid[col][row + 1] == color) {
					groupCells[groupSize++] = (col << 8) + (row + 1);
				}
				floodVisited[col][row + 1] = true;
			}
		}
	}

	// ===== pick next shot piece: either a special piece or a random present color =====
	private int pickPiece() {
		// Specials are rolled only while the muzzle holds an ordinary color, so update never
		// queues two specials in a row. Checks run in order and the first hit wins. bombChance is
		// a percentage: the level capped at 10, or zero on level 8. Level 5 gives 5% bomb, then 6%
		// recolor, then 5% blast.
		if (currentPiece < 8) {
			int bombChance;
			if (this.level > 10) {
				bombChance = 10;
			} else {
				bombChance = this.level;
			}
			if (this.level == 8) {
				bombChance = 0;
			}
			if (this.level > 0) {
				int r = Math.abs(random.nextInt());
				if (r % 100 < bombChance) {
					return 8;
				}
			}
			if (this.level > 1) {
				int r = Math.abs(random.nextInt());
				if (r % 100 < 6) {
					return 9;
				}
			}
			if (this.level > 6) {
				int r = Math.abs(random.nextInt());
				// Because of <=, the chance is (bombChance + 1) in 400; level 7 gives 8 in 400.
				if ((r % 400) <= bombChance) {
					return 10;
				}
			}
			if (this.level > 4) {
				int r = Math.abs(random.nextInt());
				if (r % 100 < bombChance) {
					return 11;
				}
			}
		}
		// Otherwise a type present on the board is picked uniformly, including specials lying
		// there, by redrawing until a present one comes up. An empty board gives 0.
		for (int c = 0; c < 20; c++) {
			colorPresent[c] = false;
		}
		int remaining = pieceCount;
		for (int idx = 0; idx < gridCells; idx++) {
			if (cellTypes[idx] != -1) {
				colorPresent[cellTypes[idx]] = true;
				remaining--;
				if (remaining == 0) {
					int colorIdx = Math.abs(random.nextInt()) % 20;
					while (!colorPresent[colorIdx]) {
						colorIdx = Math.abs(random.nextInt()) % 20;
					}
					return colorIdx;
				}
			}
		}
		return 0;
	}

	// ===== findCell(x, y): return cell index whose pixel position matches (x, y); -1 if not found =====
	private int findCell(int targetX, int targetY) {
		// Matches exact pixel positions only, and stops once pieceCount live slots have been seen.
		int found = pieceCount;
		for (int idx = 0; idx < gridCells; idx++) {
			if (cellTypes[idx] != -1) {
				if (cellX[idx] == targetX && cellY[idx] == targetY) {
					return idx;
				}
				found--;
				if (found == 0) {
					return -1;
				}
			}
		}
		return -1;
	}

	// ===== main render =====
	public final void render(Graphics g) {
		// Nothing is drawn while startLevel rebuilds the level.
		if (!running) {
			return;
		}
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (inMenu) {
			g.setColor(5, 123, 255);
			g.fillRect(0, 0, 240, MainCanvas.defaultHeight);
			return;
		}

		background.drawAt(g, 0, 0);
		ui1.drawAt(g, 0, MainCanvas.defaultHeight - ui1.imageHeight);
		ui2.drawAt(g, 15, 5);
		ui3.drawAt(g, 0, 0);

		if (introPlaying || showingResult) {
			if (introOffset < 0) {
				introOffset = 0;
			}
			// Only rows below a limit are shown, and the limit grows with introOffset. With
			// filledRows 10, frameHeight 300 and introOffset 150 the limit is 4, so pieces with
			// cellY below 4 cells are drawn.
			drawPieces(g, (filledRows - 1) * introOffset / background.frameHeight);
			if (introPlaying) {
				introOffset += 5;
				if (turbo) {
					introOffset += 5;
				}
				// Snaps to full height within 2 pixels, since steps of 5 or 10 may not hit
				// frameHeight exactly.
				if (background.frameHeight - introOffset <= 2) {
					introOffset = background.frameHeight;
					introPlaying = false;
				}
			} else {
				if (pieceCount > 0) {
					// Leftover pieces are popped for their particles, but the combo is zeroed so
					// they add no score.
					for (int idx = 0; idx < gridCells; idx++) {
						if (cellTypes[idx] != -1) {
							popCell(idx);
							comboScore = 0;
							comboCount = 0;
						}
					}
				}
				// The scroll back starts only after all particles are gone. Reaching 0 sets
				// levelWon, which update turns into the level-cleared return.
				if (effects.count == 0) {
					introOffset -= 5;
					if (turbo) {
						introOffset -= 5;
					}
					if (introOffset <= 0) {
						introOffset = 0;
						showingResult = false;
						levelWon = true;
						running = false;
					}
				}
			}
		} else {
			pieceSet.drawFrame(g, boardX + playerColumn * pieceSet.frameWidth, boardY - rowCount * cellSize - 2, currentPiece);
			int emitterFrame = 0;
			if (shooting) {
				emitterFrame = 1;
			}
			emitterSprite.drawFrame(g, boardX + playerColumn * pieceSet.frameWidth - 3, boardY - rowCount * cellSize - 14, emitterFrame);

			// Move player sprite and animate
			if ((movingLeft && playerX > 0) || (movingRight && playerX < screenWidth - (roleSprite.imageWidth / 9))) {
				animCounter++;
				if (animCounter > animDelay) {
					if (animIndex == currentAnim.length - 1) {
						animDecreasing = true;
						animIncreasing = false;
					} else if (animIndex == 0) {
						animDecreasing = false;
						animIncreasing = true;
					}
					if (animDecreasing) {
						animIndex--;
					} else if (animIncreasing) {
						animIndex++;
					}
					if (movingLeft) {
						playerX--;
					} else if (movingRight) {
						playerX++;
					}
					animCounter = 0;
				}
			}
			roleSprite.drawFrame(g, playerX, playerY, currentAnim[animIndex]);

			pieceSet.drawFrameCentered(g, nextPieceX, nextPieceY, nextPiece);

			drawPieces(g, 999);
		}
		input.drawNumber(g, hudX - screenWidth, hudY - input.charHeights[0] + 4, score, 8);

		// Draw active particles: kinds of 1000 and above show a score number, 0-7 a piece frame
		int remaining = effects.count;
		// Particle storage has 100 slots; the loop stops after count active ones.
		for (int idx = 0; idx < 100; idx++) {
			if (effects.active[idx]) {
				if (effects.type[idx] >= 1000) {
					input.drawNumber(g, -(screenWidth >> 1) + (screenWidth >> 1),
							effects.y[idx], effects.type[idx] - 1000, 2);
				} else {
					switch (effects.type[idx]) {
						case 0:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 0);
							break;
						case 1:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 1);
							break;
						case 2:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 2);
							break;
						case 3:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 3);
							break;
						case 4:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 4);
							break;
						case 5:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 5);
							break;
						case 6:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 6);
							break;
						case 7:
							pieceSet.drawFrameCentered(g, effects.boardX + effects.x[idx], effects.y[idx], 7);
							break;
						default:
							break;
					}
				}
				if (--remaining == 0) {
					break;
				}
			}
		}

		if (!gameOver && showingResult) {
			if (level == 9) {
				allPassSprite.drawAt(g, (240 - allPassSprite.imageWidth) / 2,
						(MainCanvas.defaultHeight - allPassSprite.imageHeight) / 2);
			} else {
				passSprite.drawAt(g, (240 - passSprite.imageWidth) / 2, (MainCanvas.defaultHeight - passSprite.imageHeight) / 2);
			}
		}
		// Tests bit 3 of animTick, so the banner shows for 8 frames and hides for 8.
		if (gameOver && (animTick >> 2 & 2) == 0) {
			failSprite.drawAt(g, (240 - failSprite.imageWidth) / 2, (MainCanvas.defaultHeight - failSprite.imageHeight) / 2);
		}
		animTick++;
	}

	// ===== update: handle input, movement, collision, combo scoring, level check =====
	// Return: 0 = continue, -1 = game over, -5 = quit from menu, 101 + level = level cleared
	public final int update() {
		// While help is open only softKey2 is handled; other keys stay latched.
		if (inMenu && helpOpen) {
			if (input.softKey2Pressed) {
				input.softKey2Pressed = false;
				helpOpen = false;
			}
			return 0;
		}
		// The combo covers only pops made during this call.
		comboScore = 0;
		comboCount = 0;

		if (!inMenu && (input.softKey1Pressed || input.starPressed)) {
			// open the in-game menu
			input.starPressed = false;
			input.softKey1Pressed = false;
			inMenu = true;
			return 0;
		}

		if (inMenu) {
			// menuIndex stays in 0..3: 0 resumes, 1 opens help, 2 toggles music, 3 quits.
			if (input.upPressed || input.digitPressed[2]) {
				input.upPressed = false;
				input.digitPressed[2] = false;
				if (menuIndex > 0)
					menuIndex--;
				return 0;
			}
			if (input.downPressed || input.digitPressed[8]) {
				input.downPressed = false;
				input.digitPressed[8] = false;
				if (menuIndex < 3)
					menuIndex++;
				return 0;
			}
			if (input.softKey2Pressed) {
				input.softKey2Pressed = false;
				inMenu = false;
				return 0;
			}
			if (input.softKey1Pressed || input.starPressed || input.firePressed || input.digitPressed[5]) {
				input.starPressed = false;
				input.digitPressed[5] = false;
				input.softKey1Pressed = false;
				input.firePressed = false;
				if (menuIndex == 3) {
					input.softKey1Pressed = false;
					return -5;
				}
				if (menuIndex == 0) {
					input.softKey2Pressed = false;
					inMenu = false;
				} else if (menuIndex == 1) {
					helpOpen = true;
				} else if (menuIndex == 2) {
					if (input.musicEnabled) {
						input.musicEnabled = false;
						input.stopMusic();
					} else {
						input.musicEnabled = true;
						input.playMusic(0);
					}
				}
			}
			return 0;
		}

		if (gameOver) {
			input.resetKeys();
		}
		effects.update();

		if (!introPlaying && !showingResult) {
			if (input.leftPressed || input.digitPressed[1] || input.digitPressed[4] || input.digitPressed[7]) {
				input.resetKeys();
				movingLeft = true;
				hitFlash = false;
				movingRight = false;
				currentAnim = moveLeftAnim;
				if (playerColumn > 0) {
					playerColumn--;
				}
			}
			if (input.rightPressed || input.digitPressed[3] || input.digitPressed[6] || input.digitPressed[9]) {
				input.resetKeys();
				movingRight = true;
				hitFlash = false;
				movingLeft = false;
				currentAnim = moveRightAnim;
				if (playerColumn < columnCount - 1) {
					playerColumn++;
				}
			}
			lockDelay--;
			// Because || short-circuits, the automatic countdown drops only once lockDelay has run
			// out and no fire key is held.
			if (lockDelay <= 0 && (input.firePressed || input.downPressed || input.digitPressed[2] || input.digitPressed[5] || input.digitPressed[8] || --shotCountdown <= 0)) {
				input.resetKeys();
				shotCountdown = dropInterval;
				shooting = true;
				// Half a cell plus 2 ticks between shots; a cellSize of 16 gives 10.
				lockDelay = cellSize / 2 + 2;
				placePiece(playerColumn, rowCount - 1, currentPiece);
				currentPiece = nextPiece;
				nextPiece = pickPiece();
			}
			advanceCells();
			if (hitFlash) {
				dropTimer--;
				if (dropTimer < 0) {
					setFrames(hitAnim);
					hitFlash = false;
				}
			}
			// The second step doubles the fall speed.
			if (turbo) {
				advanceCells();
			}
			if (comboCount > 0) {
				// Four type-2 pieces popped in one call give 4 * 3 = 12, multiplied by 4 * 10, for
				// 480. The popup appears only for three or more pieces.
				comboScore *= comboCount * 10;
				score += comboScore;
				if (comboCount > 2) {
					effects.spawn(panelWidth >> 1, boardHeight >> 1, 1000 + comboScore);
				}
			}
			if (!levelWon) {
				int topRow = 0;
				int checkIdx = 0;
				while (checkIdx < 20) {
					colorPresent[checkIdx] = false;
					checkIdx++;
				}
				int remaining = pieceCount;
				int idx = 0;
				while (idx < gridCells) {
					// Only pieces resting on a grid line count, so shots in flight don't hold back
					// the check. topRow ends as the highest resting cellY, and an empty board
					// leaves it at 0.
					if (cellTypes[idx] != -1 && cellY[idx] % cellSize == 0) {
						colorPresent[cellTypes[idx]] = true;
						if (cellY[idx] > topRow) {
							topRow = cellY[idx];
						}
						remaining--;
						if (remaining == 0) {
							idx = gridCells;
							idx++;
						} else {
							idx++;
						}
					} else {
						idx++;
					}
				}
				int checkRow = topRow / cellSize;
				boolean passed;
				// The level is cleared when no resting piece is above row 1, or when at most two
				// types remain and none is above row 2.
				if (checkRow < 2) {
					passed = true;
				} else {
					int colorsLeft = 0;
					for (int ci = 0; ci < 20; ci++) {
						if (colorPresent[ci] == true) {
							colorsLeft++;
						}
					}
					if (colorsLeft <= 2 && checkRow < 3) {
						passed = true;
					} else {
						passed = false;
					}
				}
				if (passed) {
					showingResult = true;
					return 0;
				}
			}
			// A game over that arrives together with levelWon takes precedence.
			if (levelWon) {
				levelWon = false;
				if (gameOver) {
					return -1;
				}
				return 101 + level;
			}
			if (gameOver) {
				// The first tick after game over pops every piece; -1 comes only once the board is
				// empty and the particles are gone.
				if (pieceCount == 0) {
					if (effects.count == 0) {
						return -1;
					}
				} else {
					// Clear all remaining pieces before ending the game
					for (int i = 0; i < gridCells; i++) {
						popCell(i);
					}
					pieceCount = 0;
				}
			}
			return 0;
		}
		return 0;
	}

	// ===== advanceCells: each tick, move all in-flight pieces down by dropSpeed; land and settle if occupied =====
	private void advanceCells() {
		// A piece on a grid line moves the occupied mark down a row before it starts falling, so a
		// piece above sees that cell as taken. dropSpeed must divide cellSize, because landing is
		// checked only when the offset reaches exactly 0. With cellSize 15 and speed 3 the offsets
		// run 12, 9, 6, 3, 0.
		int found = pieceCount;
		for (int cellIdx = 0; cellIdx < gridCells; cellIdx++) {
			if (cellTypes[cellIdx] != -1) {
				if (cellY[cellIdx] == 0) {
					if (cellTypes[cellIdx] == 10) { // flash bomb on the bottom row is removed
						popCell(findCell(cellX[cellIdx], cellY[cellIdx]));
					}
				} else {
					int offsetY = cellY[cellIdx] % cellSize;
					if (offsetY == 0) { // exactly on grid line: check if space below is free
						int col = cellX[cellIdx] / cellSize;
						int row = cellY[cellIdx] / cellSize;
						// A flash bomb never stops on a piece: it pops the piece below, keeps
						// falling, and pops itself on the bottom row.
						if (!occupied[col][row - 1] || cellTypes[cellIdx] == 10) {
							occupied[col][row] = false;
							pieceGrid[col][row] = -1;
							if (cellTypes[cellIdx] == 10) { // flash bomb passes through: pop the piece below
								if (occupied[col][row - 1]) {
									popCell(findCell(cellX[cellIdx], (row - 1) * cellSize));
								}
							}
							occupied[col][row - 1] = true;
							cellY[cellIdx] -= dropSpeed;
						}
					} else { // between grid lines: advance by dropSpeed, settle when crossing line
						cellY[cellIdx] -= dropSpeed;
						int afterMove = offsetY - dropSpeed;
						if (afterMove == 0) {
							// Just crossed the grid line: try to settle
							int col = cellX[cellIdx] / cellSize;
							int row = cellY[cellIdx] / cellSize;
							// pieceGrid is written at every line crossed and cleared again when
							// the piece moves on.
							pieceGrid[col][row] = cellTypes[cellIdx];
							if (row == 0) {
								settleCell(col, 0);
							} else if (occupied[col][row - 1]) {
								settleCell(col, row);
							}
						}
					}
				}
				found--;
				if (found == 0) {
					return;
				}
			}
		}
	}

	// ===== popAt(col, row): pop the cell at grid position if occupied (bounds-checked) =====
	private void popAt(int col, int row) {
		int cellIdx;
		// The bounds checks let the 3x3 blast be centered on an edge cell.
		if (col < 0) {
			return;
		}
		if (col > columnCount - 1) {
			return;
		}
		if (row < 0) {
			return;
		}
		if (occupied[col][row]) {
			cellIdx = findCell(col * cellSize, row * cellSize);
			if (cellIdx != -1) {
				popCell(cellIdx);
			}
		}
	}

	// ===== startLevel: load background, set dropInterval, fill starting rows, reset particles =====
	public final void startLevel(int level) {
		// running stays false so render skips the half-built state.
		running = false;
		// The background is reloaded only when the level changes. System.gc gives the old image a
		// chance to be collected before the new one is allocated.
		if (bgIndex != level) {
			bgIndex = level;
			System.gc();
			background = new TiledImage(new StringBuffer().append("/pic/bg").append(level + 1).append(".png").toString(), 1, 1, true);
		}
		// One of role1 to role3 is picked at random for each level.
		roleSprite = new TiledImage(new StringBuffer().append("/pic/role").append(Math.abs(random.nextInt()) % 3 + 1).append(".png").toString(), 9, 1, true);
		introPlaying = true;
		showingResult = false;
		playerX = screenWidth / 2 - (roleSprite.imageWidth / 9) / 2;
		playerY = screenHeight - roleSprite.imageHeight - 10;
		setFrames(hitAnim);
		introOffset = 0;
		gameOver = false;
		clearGrid();
		pieceCount = 0;
		// Level 3 gives 70; from level 9 on the interval is 10. The first shot waits ten
		// intervals, so 700 ticks at level 3.
		dropInterval = 100 - level * 10;
		if (dropInterval < 10) {
			dropInterval = 10;
		}
		shotCountdown = dropInterval * 10;
		// This leaves four empty rows up to the spawn row.
		int fillRows = dangerRow - 2;
		// Starting types run from 0 to palette - 1: three at level 0, capped at 8. Level 7 reaches
		// type 8, and level 9 reaches types 8 and 9.
		int palette = level + 3;
		if (palette > 8) {
			palette = 8;
		}
		if (level == 7) {
			palette = 9;
		}
		if (level == 8) {
			palette = 8;
		}
		if (level == 9) {
			palette = 10;
		}
		fillRandomRows(fillRows, palette);
		effects.clear();
		running = true;
	}

	// ===== setFrames: reset frame pointers and select new animation array =====
	private void setFrames(int[] frames) {
		movingLeft = false;
		movingRight = false;
		animIndex = 0;
		currentAnim = frames;
	}
}
