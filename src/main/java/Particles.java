import java.util.Random;

public final class Particles {

    private int[] dirY;
    private int[] dirX;
    public int count;
    int boardX;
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
        int _dirX[] = {-1, 0, 1, 1, 1, 0, -1, -1};
        dirX = _dirX;
        int _dirY[] = {-1, -1, -1, 0, 1, 1, 1, 0};
        dirY = _dirY;
    }

    private void remove(int i) {
        if (active[i]) {
            active[i] = false;
            count--;
        }
    }

    public final void spawn(int x0, int y0, int cat) {
        if (cat > 4 && cat < 1000) {
            cat = 3 + (1 & cat);
        }
        for (int i = 0; i < 100; i++) {
            if (active[i]) {
                continue;
            }
            life[i] = 0xc8;
            active[i] = true;
            x[i] = x0;
            y[i] = baseY - y0;
            type[i] = cat;
            if (cat >= 1000) {
                speedY[i] = -5;
            } else {
                switch (cat) {
                    case 0: // '\0'
                        speedX[i] = 0;
                        speedY[i] = -Math.abs(random.nextInt()) % 12;
                        break;

                    case 1: // '\001'
                        int r = Math.abs(random.nextInt()) % 8;
                        speedX[i] = 4 * dirX[r];
                        speedY[i] = 4 * dirY[r];
                        break;

                    case 2: // '\002'
                        speedX[i] = random.nextInt() % 5;
                        speedY[i] = -(1 + Math.abs(random.nextInt()) % 3) * 4;
                        break;

                    case 3: // '\003'
                        speedX[i] = 0;
                        speedY[i] = -Math.abs(random.nextInt()) % 12;
                        break;

                    case 4: // '\004'
                        int r2 = Math.abs(random.nextInt()) % 8;
                        speedX[i] = 4 * dirX[r2];
                        speedY[i] = 4 * dirY[r2];
                        break;

                    case 5: // '\005'
                        speedX[i] = random.nextInt() % 5;
                        speedY[i] = -(1 + Math.abs(random.nextInt()) % 3) * 4;
                        break;

                    case 6: // '\006'
                        speedX[i] = 0;
                        speedY[i] = -Math.abs(random.nextInt()) % 12;
                        break;

                    case 7: // '\007'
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

    public final void clear() {
        for (int i = 0; i < 100; i++) {
            active[i] = false;
        }
        count = 0;
    }

    public final void update() {
        int ncount = count;
        for (int i = 0; i < 100; i++) {
            life[i]--;
            if (life[i] == 0) {
                remove(i);
            } else if (active[i]) {
                int j = i;

                if (type[j] >= 1000) {
                    y[j] += speedY[j];
                    if (++speedY[j] > 5) {
                        speedY[j] = 5;
                    }
                    if (y[j] > screen.screenHeight + 30) {
                        remove(j);
                    }
                } else {
                    switch (type[j]) {
                        case 0: // '\0'
                            y[j] += speedY[j] / 3;
                            speedY[j]++;
                            if (y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;

                        case 1: // '\001'
                            x[j] += speedX[j];
                            y[j] += speedY[j];
                            if (x[j] < -30 || x[j] > screen.screenWidth + 30 || y[j] < -30 || y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;

                        case 2: // '\002'
                            x[j] += speedX[j];
                            y[j] += speedY[j] / 4;
                            speedY[j]++;
                            if (x[j] < -30 || x[j] > screen.screenWidth + 30 || y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;

                        case 3: // '\003'
                            y[j] += speedY[j] / 3;
                            speedY[j]++;
                            if (y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;

                        case 4: // '\004'
                            x[j] += speedX[j];
                            y[j] += speedY[j];
                            if (x[j] < -30 || x[j] > screen.screenWidth + 30 || y[j] < -30 || y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;

                        case 5: // '\005'
                            x[j] += speedX[j];
                            y[j] += speedY[j] / 4;
                            speedY[j]++;
                            if (x[j] < -30 || x[j] > screen.screenWidth + 30 || y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;

                        case 6: // '\006'
                            x[j] += speedX[j];
                            y[j] += speedY[j];
                            if (x[j] < -30 || x[j] > screen.screenWidth + 30 || y[j] < -30 || y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;

                        case 7: // '\007'
                            x[j] += speedX[j];
                            y[j] += speedY[j] / 4;
                            speedY[j]++;
                            if (x[j] < -30 || x[j] > screen.screenWidth + 30 || y[j] > screen.screenHeight + 30) {
                                remove(j);
                            }
                            break;
                    }
                }
                if (--ncount == 0) {
                    return;
                }
            }
        }
    }
}
