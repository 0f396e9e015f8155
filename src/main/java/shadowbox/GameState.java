package shadowbox;

/**
 * A mutable holder with public fields and no logic. waveSent, enabled and gap are package-private,
 * so only shadowbox classes can reach them.
 */
public class GameState {

    public int flip;
    public int facing = -1;
    public int roll;
    public int x;
    public int y;
    public int offset;
    public int laneY;
    public int hp = 60;
    public boolean defeated = false;
    public int frameCounter = 0;
    public int phase = 0;
    public int dx = 0;
    public int dy = 0;
    public int lives = 0;
    public boolean frozen = false;
    public int command = -1;
    public int anchor;
    public int frame = 0;
    public int kind = 0;
    public int column = 0;
    public int exitIndex = -1;
    public boolean won = false;
    public long stepTime = 0;
    public long endTime = 0;
    boolean waveSent = false;
    public boolean needsCommand = true;
    boolean enabled = true;
    int gap = 0;
    public int jumps;
    public int bonus;
    public int total;
    public int depth;
    public int kills;
    public int steps = 0;
    public int part;
    public int moveSet = 0;
    public boolean noise = false;
    public int attack = -1;
}
