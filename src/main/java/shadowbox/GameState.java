package shadowbox;

/**
 * A mutable holder with public fields and no logic. flagW, enabled and gap are package-private,
 * so only shadowbox classes can reach them.
 */
public class GameState {

    public int level;
    public int lastTick = -1;
    public int timer;
    public int count;
    public int rows;
    public int offset;
    public int moves;
    public int delay = 60;
    public boolean paused = false;
    public int frameCounter = 0;
    public int phase = 0;
    public int undoCount = 0;
    public int selection = 0;
    public int lives = 0;
    public boolean dirty = false;
    public int hint = -1;
    public int cursor;
    public int row = 0;
    public int speed = 0;
    public int column = 0;
    public int exitIndex = -1;
    public boolean won = false;
    public long startTime = 0;
    public long endTime = 0;
    boolean flagW = false;
    public boolean active = true;
    boolean enabled = true;
    int gap = 0;
    public int jumps;
    public int bonus;
    public int total;
    public int depth;
    public int kills;
    public int tries = 0;
    public int chars;
    public int xPos = 0;
    public boolean noise = false;
    public int focus = -1;
}
