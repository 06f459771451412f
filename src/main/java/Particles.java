/*
 * Runs a fixed pool of 100 particles held in parallel arrays indexed by slot. spawn claims the
 * first inactive slot and sets its position, life and starting velocity from a category, and
 * update moves every live particle one tick by its category's rule. A particle is freed when its
 * life runs out or it passes 30 pixels beyond the screen edges, which are read from the
 * PuzzleGame's screenWidth and screenHeight. count tracks the active slots so that update can stop
 * early, and the x, y, type and active arrays are left readable by other code in the package.
 */
import java.util.Random;

public final class Particles {

    /**
     * Eight unit direction offsets going clockwise from up-left, with y growing downward: index 0
     * is (-1,-1), 2 is (1,-1), 4 is (1,1) and 7 is (-1,0).
     */
    private int[] dirY;
    private int[] dirX;
    /**
     * Number of slots currently active; spawn increments it, and remove decrements it only when
     * the slot was active.
     */
    public int count;
    int boardX;
    /**
     * Reference line for spawn, which stores baseY - y0, so a larger y0 places the particle higher
     * on the screen.
     */
    private int baseY;
    GameScreen host;
    PuzzleGame screen;
    private Random random;
    int[] x, y, type;
    private int[] speedX, speedY, life;
    boolean[] active;

    public Particles(int boardX, int boardY, int width, int height, GameScreen owner, PuzzleGame puzzle, Random rnd) {
        x = new int[100];
        y = new int[100];
        speedX = new int[100];
        speedY = new int[100];
        type = new int[100];
        life = new int[100];
        active = new boolean[100];
        this.boardX = boardX;
        baseY = boardY;
        host = owner;
        screen = puzzle;
        random = rnd;
        dirX = new int[] {-1, 0, 1, 1, 1, 0, -1, -1};
        dirY = new int[] {-1, -1, -1, 0, 1, 1, 1, 0};
    }

    /**
     * The active check stops a slot that is removed twice from lowering count twice.
     */
    private void remove(int i) {
        if (active[i]) {
            active[i] = false;
            count--;
        }
    }

    /**
     * Categories 5 to 999 fold to 3 or 4 by their lowest bit (6 becomes 3, 7 becomes 4), and
     * categories of 1000 and above only get a starting upward speed of 5. When all 100 slots are
     * active the request is dropped.
     */
    public final void spawn(int x0, int y0, int cat) {
        if (cat > 4 && cat < 1000) {
            cat = 3 + (1 & cat);
        }
        for (int i = 0; i < 100; i++) {
            if (active[i]) {
                continue;
            }
            // Every particle lives at most 200 ticks, since update lowers this by one each tick.
            life[i] = 0xc8;
            active[i] = true;
            x[i] = x0;
            y[i] = baseY - y0;
            type[i] = cat;
            if (cat >= 1000) {
                speedY[i] = -5;
            } else {
                switch (cat) {
                    case 0:
                        speedX[i] = 0;
                        // Unary minus applies before %, so the result is a vertical speed from -11
                        // to 0.
                        speedY[i] = -Math.abs(random.nextInt()) % 12;
                        break;

                    case 1:
                        int r = Math.abs(random.nextInt()) % 8;
                        // Speed 4 along one of the eight directions; for example r = 2 gives (4,
                        // -4).
                        speedX[i] = 4 * dirX[r];
                        speedY[i] = 4 * dirY[r];
                        break;

                    case 2:
                        // nextInt() % 5 can be negative, so the horizontal speed ranges from -4 to
                        // 4; the vertical speed is -4, -8 or -12.
                        speedX[i] = random.nextInt() % 5;
                        speedY[i] = -(1 + Math.abs(random.nextInt()) % 3) * 4;
                        break;

                    case 3:
                        speedX[i] = 0;
                        speedY[i] = -Math.abs(random.nextInt()) % 12;
                        break;

                    case 4:
                        int r2 = Math.abs(random.nextInt()) % 8;
                        speedX[i] = 4 * dirX[r2];
                        speedY[i] = 4 * dirY[r2];
                        break;

                    case 5:
                        speedX[i] = random.nextInt() % 5;
                        speedY[i] = -(1 + Math.abs(random.nextInt()) % 3) * 4;
                        break;

                    case 6:
                        speedX[i] = 0;
                        speedY[i] = -Math.abs(random.nextInt()) % 12;
                        break;

                    case 7:
                        int r3 = Math.abs(random.nextInt()) % 8;
                        speedX[i] = 4 * dirX[r3];
                        speedY[i] = 4 * dirY[r3];
                        break;
                }
            }
            count++;
            return;
        }
    }

    /**
     * Life values are not reset here; spawn sets a fresh life when it reuses a slot.
     */
    public final void clear() {
        for (int i = 0; i < 100; i++) {
            active[i] = false;
        }
        count = 0;
    }

    /**
     * life is lowered for every slot visited, active or not, but only a value of exactly zero
     * removes a particle; inactive slots drift below zero until spawn resets them. ncount ends the
     * loop once as many active slots have been handled as were counted at the start.
     */
    public final void update() {
        int ncount = count;
        for (int i = 0; i < 100; i++) {
            life[i]--;
            if (life[i] == 0) {
                remove(i);
            } else if (active[i]) {
                // Starts moving up at speed 5, gains 1 each tick, and falls at no more than 5 per
                // tick.
                if (type[i] >= 1000) {
                    y[i] += speedY[i];
                    if (++speedY[i] > 5) {
                        speedY[i] = 5;
                    }
                    if (y[i] > screen.screenHeight + 30) {
                        remove(i);
                    }
                } else {
                    switch (type[i]) {
                        case 0:
                            // Integer division slows the motion: a speed of -11 moves -3 pixels,
                            // and gravity adds 1 per tick.
                            y[i] += speedY[i] / 3;
                            speedY[i]++;
                            if (y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;

                        case 1:
                            x[i] += speedX[i];
                            y[i] += speedY[i];
                            // Moves in a straight line and is removed once it passes 30 pixels
                            // beyond any edge.
                            if (x[i] < -30 || x[i] > screen.screenWidth + 30 || y[i] < -30 || y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;

                        case 2:
                            x[i] += speedX[i];
                            // Moves vertically at a quarter of its speed and has no top bound, so
                            // it can rise off the screen and come back down.
                            y[i] += speedY[i] / 4;
                            speedY[i]++;
                            if (x[i] < -30 || x[i] > screen.screenWidth + 30 || y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;

                        case 3:
                            y[i] += speedY[i] / 3;
                            speedY[i]++;
                            if (y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;

                        case 4:
                            x[i] += speedX[i];
                            y[i] += speedY[i];
                            if (x[i] < -30 || x[i] > screen.screenWidth + 30 || y[i] < -30 || y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;

                        case 5:
                            x[i] += speedX[i];
                            y[i] += speedY[i] / 4;
                            speedY[i]++;
                            if (x[i] < -30 || x[i] > screen.screenWidth + 30 || y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;

                        case 6:
                            x[i] += speedX[i];
                            y[i] += speedY[i];
                            if (x[i] < -30 || x[i] > screen.screenWidth + 30 || y[i] < -30 || y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;

                        case 7:
                            x[i] += speedX[i];
                            y[i] += speedY[i] / 4;
                            speedY[i]++;
                            if (x[i] < -30 || x[i] > screen.screenWidth + 30 || y[i] > screen.screenHeight + 30) {
                                remove(i);
                            }
                            break;
                    }
                }
                // Counts the slot even when it was removed during this tick, because it was active
                // when the tick began.
                if (--ncount == 0) {
                    return;
                }
            }
        }
    }
}
