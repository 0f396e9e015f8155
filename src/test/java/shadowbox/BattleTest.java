/*
 * Plays the running game through its own key handler and reads or sets its canvas fields by
 * reflection, each step on the runtime's event thread, then polls until the expected state shows.
 * The tests cover the opening scenes, the move-choice screen, walking and lanes, kicks and combos,
 * waves and the scroll lock, damage and pickups, stage changes, the boss, and the rules for when
 * blows land. All tests share one canvas, so each test first brings the game to the menu or to a
 * fresh stage 1 battle. Timed steps are not waited out: their start-time fields are moved into the
 * past instead.
 */
package shadowbox;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BattleTest {

    /**
     * Traces a new game from the menu through the intro, scenes 0 and 1 and the move-choice screen
     * into stage 1's battle.
     */
    @Test
    void newGameRunsTheIntroBothOpeningScenesAndTheChoiceScreenThenStageOne() {
        Game.menu();
        Game.set("menuIndex", 0);
        Game.press(-5);
        assertTrue(Game.is("inIntro"));
        Game.sleep(300);
        assertTrue(Game.is("inIntro"));
        // Dating the intro's start 4000 ms back lets it end on a later frame without the test
        // waiting for it.
        Game.set("introStartTime", System.currentTimeMillis() - 4000);
        Game.await("scene 0", () -> Game.is("inDialogue") && Game.num("dialogIndex") == 0);
        assertEquals(0, Game.num("chunkIndex"));
        // The dialogue keeps its first chunk for at least 300 ms and moves to the next one once
        // dialogTime is 1500 ms old.
        Game.sleep(300);
        assertEquals(0, Game.num("chunkIndex"));
        Game.set("dialogTime", System.currentTimeMillis() - 1500);
        Game.await("the next twelve characters", () -> Game.num("chunkIndex") == 1);
        // hurry zeroes the game's clocks on every poll, so each timed scene ends on the next
        // frame.
        Game.hurry("scene 1", () -> Game.num("dialogIndex") == 1);
        assertTrue(Game.is("inDialogue"));
        Game.hurry("the move-choice screen", () -> Game.is("inChoice"));
        // Scene 1 has already moved dialogIndex on to 2 by the time the choice screen opens.
        assertEquals(2, Game.num("dialogIndex"));
        Game.press(-7);
        assertTrue(Game.is("inBattle"));
        assertEquals(1, Game.num("stage"));
    }

    /**
     * With one move unlocked, the up key leaves the highlight at 0; after a beaten wave unlocks a
     * second move, the screen opens on the new move.
     */
    @Test
    void theChoiceScreenHighlightsOnlyUnlockedMoves() {
        Game.newGame();
        // 42 is the Canvas star key code; it opens the choice screen over the battle.
        Game.press(42);
        assertTrue(Game.is("inChoice"));
        assertFalse(Game.is("inBattle"));
        Game.press(-1);
        assertEquals(0, Game.num("choiceIndex"));
        Game.press(-7);
        assertTrue(Game.is("inBattle"));

        // A beaten wave that unlocks a move opens the screen once the auto-scroll ends.
        Game.serially(() -> {
            // Both fields change in one event-thread call, so no frame sees one without the other.
            Game.set(Game.canvas(), "pendingScene", 2);
            Game.set(Game.canvas(), "autoScroll", true);
        });
        Game.hurry("the unlocked move", () -> Game.is("inChoice"));
        assertEquals(2, Game.num("choiceCount"));
        // The newest move, index 1 of 2, is highlighted when the screen opens.
        assertEquals(1, Game.num("choiceIndex"));
        Game.press(-1);
        assertEquals(1, Game.num("choiceIndex"));
        Game.press(-2);
        // 56 and 50 are the Canvas codes for keys 8 and 2.
        Game.press(56);
        assertEquals(0, Game.num("choiceIndex"));
        Game.press(50);
        assertEquals(1, Game.num("choiceIndex"));
        Game.press(-7);
        assertTrue(Game.is("inBattle"));
    }

    /**
     * Walking right moves the player up to a margin and then scrolls the world instead, turning
     * starts an auto-scroll, and holding up or down stops at each lane's bound.
     */
    @Test
    void walkingScrollsTheWorldTurningAutoScrollsBackAndLanesStayInBounds() {
        Game.newGame();
        Game.hold(-4);
        assertEquals(1, Game.num("poseIndex"));
        // Right after the key the player is still at x 6; once it reaches x 54 it stays there and
        // the world scrolls.
        assertEquals(6, Game.num("playerX"));
        Game.await("the world to scroll", () -> Game.num("scrollX") < 0);
        assertEquals(54, Game.num("playerX"));
        Game.release(-4);
        assertEquals(0, Game.num("poseIndex"));

        // With the world scrolled to -90, holding -3 turns the player round, seen as facingFlip
        // changing, and then starts an auto-scroll.
        Game.set("scrollX", -90);
        Game.hold(-3);
        Game.await("the turn", () -> Game.num("facingFlip") == 8192);
        Game.await("the auto-scroll", () -> Game.is("autoScroll"));
        Game.await("the auto-scroll back", () -> !Game.is("autoScroll"));
        // The auto-scroll ends with the player at x 122 and scrollX moved from -90 back toward 0.
        assertEquals(122, Game.num("playerX"));
        assertTrue(Game.num("scrollX") > -90);
        Game.release(-3);

        // Each start is 6 px inside its bound, so the hold crosses it: up stops at 128 and down at
        // 178.
        holdToLaneBound(-1, 134, 128);
        holdToLaneBound(-2, 172, 178);
        assertEquals(0, Game.num("poseIndex"));
    }

    /** Holds key from lane start until the lane stops at bound, and a while longer. */
    private static void holdToLaneBound(int key, int start, int bound) {
        Game.set("playerY", start);
        Game.hold(key);
        Game.await("the lane's bound", () -> Game.num("playerY") == bound);
        // The extra 400 ms of holding shows that y rests at the bound rather than only passing
        // through it.
        Game.sleep(400);
        assertEquals(bound, Game.num("playerY"));
        // groundY follows the lane the player stands in.
        assertEquals(bound, Game.num("groundY"));
        Game.release(key);
    }

    /**
     * Key 1 kicks (action 1), key 3 plays action 2 with pose 8, and the 5-6-5 combo plays action 3
     * with pose 15 once a second move is unlocked.
     */
    @Test
    void keysOneAndThreeKickAndUnlockedCombosPlay() {
        Game.newGame();
        // 49 and 51 are the Canvas codes for keys 1 and 3.
        Game.press(49);
        assertEquals(1, Game.num("actionState"));
        Game.await("the kick to end", () -> Game.num("actionState") == 0);
        Game.press(51);
        assertEquals(2, Game.num("actionState"));
        assertEquals(8, Game.num("poseIndex"));
        // choiceCount counts the unlocked moves; a count of 2 lets the 5-6-5 combo play.
        Game.set("choiceCount", 2);
        combo(53, 54, 53);
        assertEquals(3, Game.num("actionState"));
        assertEquals(15, Game.num("poseIndex"));
    }

    /**
     * Each combo plays only once enough moves are unlocked: 6-5-6 needs 3, while 5-6-6 and 6-5-5
     * need 5 and an anger bar of 33, which each of them empties.
     */
    @Test
    void combosNeedTheirUnlockAndAFullAngerBarAndTheBufferClearsAfter700Ms() {
        Game.newGame();
        // With one unlocked move, the 6-5-6 combo leaves the player idle.
        combo(54, 53, 54);
        assertEquals(0, Game.num("actionState"));
        Game.set("choiceCount", 3);
        combo(54, 53, 54);
        assertEquals(4, Game.num("actionState"));

        Game.set("choiceCount", 5);
        // 32 is one short of a full bar, so neither combo plays.
        Game.set("angerLevel", 32);
        combo(53, 54, 54);
        combo(54, 53, 53);
        assertEquals(0, Game.num("actionState"));
        Game.set("angerLevel", 33);
        combo(53, 54, 54);
        assertEquals(6, Game.num("actionState"));
        assertEquals(0, Game.num("angerLevel"));
        Game.set("angerLevel", 33);
        combo(54, 53, 53);
        assertEquals(5, Game.num("actionState"));
        assertEquals(0, Game.num("angerLevel"));

        // One key starts the buffer; dating comboTime 701 ms back makes it 1 ms older than the 700
        // ms limit.
        combo(53);
        Game.set("comboTime", System.currentTimeMillis() - 701);
        Game.press(54);
        // The key that finds the buffer expired empties it and is not kept itself, so only the
        // next key starts a new buffer.
        assertEquals(0, Game.num("comboKey1"));
        assertEquals(0, Game.num("comboKey2"));
        Game.press(53);
        assertEquals(53, Game.num("comboKey1"));
    }

    /** Plays the keys as one combo once the player is free and the buffer is empty. */
    private static void combo(int... keys) {
        // Dating comboTime to 0 makes any leftover keys count as expired, so the wait ends once
        // the buffer reads empty and the player is idle.
        Game.set("comboTime", 0L);
        Game.await("a free player", () -> Game.num("actionState") == 0 && Game.is("canAct")
                && Game.num("comboKey1") == 0);
        for (int key : keys)
            Game.press(key);
    }

    /**
     * A wave at step 0 locks the world at scrollX -108 while its dogs live; two dogs come one
     * after the other, and after the auto-scroll the player can act and walk on.
     */
    @Test
    void aWaveSpawnsLocksTheScrollUntilBeatenThenTheAutoScrollFreesIt() {
        Game.newGame();
        // Scrolling to -108 is enough to set off step 0's wave, which shows one dog.
        Game.set("scrollX", -108);
        Game.await("the first wave", () -> Game.num("stageStep") == 0 && enemies().size() == 1);
        assertTrue(Game.is("waveActive"));
        GameState dog = enemies().get(0);
        assertEquals(0, dog.kind);
        Game.hold(-4);
        // The player walks only as far as the margin at x 54; even 300 ms more of holding leaves
        // the world at -108.
        Game.await("the margin", () -> Game.num("playerX") == 54);
        Game.sleep(300);
        Game.release(-4);
        assertEquals(-108, Game.num("scrollX"));

        kickDown(dog);
        // A second dog takes the first one's place once it is gone.
        Game.await("the second dog", () -> enemies().size() == 1 && enemies().get(0) != dog);
        kickDown(enemies().get(0));
        Game.await("the wave's end", () -> Game.num("countDog0") <= 0);
        // hurry zeroes the clocks so the auto-scroll after the wave ends at once, clearing
        // waveActive.
        Game.hurry("the auto-scroll", () -> !Game.is("waveActive"));
        assertTrue(Game.is("canAct"));
        Game.hold(-4);
        Game.await("the world to scroll on", () -> Game.num("scrollX") < -108);
        Game.release(-4);
    }

    /**
     * A dog's blow takes 4 health (176 to 172), adds 1 to anger and puts the player into action 7;
     * a kind-9 sprite on the player's spot brings health from 150 back to 176.
     */
    @Test
    void enemyBlowsCostHealthAndFillAngerAndADrumstickRestoresHealth() {
        Game.newGame();
        Game.set("scrollX", -108);
        Game.await("the first wave", () -> enemies().size() == 1);
        GameState dog = enemies().get(0);
        Game.serially(() -> {
            // Enemy x is a world coordinate, screen x minus scrollX; this puts the dog 60 px ahead
            // of the player, in the player's lane.
            int screenX = Game.num("playerX") + 60;
            dog.x = screenX - Game.num("scrollX");
            dog.y = dog.laneY = Game.num("playerY");
            // With needsCommand cleared, the dog plays command 1 from part 0 as set here.
            dog.needsCommand = false;
            dog.command = 1;
            dog.part = 0;
        });
        Game.await("the blow", () -> Game.num("playerHp") < 176);
        assertEquals(172, Game.num("playerHp"));
        assertEquals(1, Game.num("angerLevel"));
        assertEquals(7, Game.num("actionState"));

        Game.await("the player to recover", () -> !Game.is("recovering"));
        Game.serially(() -> {
            GameCanvas canvas = Game.canvas();
            Game.set(canvas, "playerHp", 150);
            GameState stick = new GameState();
            stick.kind = 9;
            // The pickup lies on the player's lane and at the player's world x, so the two overlap
            // at once.
            stick.y = stick.laneY = Game.num("groundY");
            stick.x = Game.num("playerX") - Game.num("scrollX");
            stick.anchor = 33;
            sprites().addElement(stick);
        });
        Game.await("the pickup", () -> Game.num("playerHp") == 176);
    }

    /**
     * Step 2 sends one thrower (kind 2); once it is gone, the choice screen opens with 2 moves and
     * the wave is no longer active.
     */
    @Test
    void aStepWithAThrowerOpensTheChoiceScreenOnceBeaten() {
        Game.newGame();
        Game.serially(() -> {
            // Step 1 with the world at -324 leads on into step 2.
            Game.set(Game.canvas(), "stageStep", 1);
            Game.set(Game.canvas(), "scrollX", -324);
        });
        Game.await("the thrower", () -> Game.num("stageStep") == 2 && enemies().size() == 1);
        assertEquals(2, enemies().get(0).kind);
        assertTrue(Game.is("waveActive"));
        // On lane 128 the player does not fight, and the test waits up to 20 s for the thrower to
        // leave the enemy list by itself.
        Game.set("playerY", 128);
        Game.await("the thrower to leave", 20000, () -> enemies().isEmpty());
        Game.hurry("the unlocked move", () -> Game.is("inChoice"));
        assertEquals(2, Game.num("choiceCount"));
        assertFalse(Game.is("waveActive"));
    }

    /**
     * Scene 3 closes the bars onto stage 2 with the scroll reset, scene 4 opens them again and
     * stage 2's battle starts at dialogIndex 5; step 6 brings the boss and scene 5, and a boss at
     * 0 health leads through scene 6 to the success screen.
     */
    @Test
    void stageTwoFollowsSceneThreeAndItsBeatenBossLeadsToSuccess() {
        Game.newGame();
        Game.serially(() -> {
            GameCanvas canvas = Game.canvas();
            Game.set(canvas, "dialogIndex", 3);
            Game.set(canvas, "inBattle", false);
            Game.set(canvas, "inDialogue", true);
        });
        // screenState 1 marks the closed bars; by then stage and scroll are already set for stage
        // 2.
        Game.hurry("the bars to close", () -> Game.num("screenState") == 1);
        assertEquals(2, Game.num("stage"));
        assertEquals(0, Game.num("scrollX"));
        Game.hurry("scene 4", () -> Game.is("inDialogue") && Game.num("dialogIndex") == 4);
        assertEquals(-1, Game.num("screenState"));
        Game.hurry("stage 2's battle", () -> Game.is("inBattle") && Game.num("dialogIndex") == 5);

        Game.serially(() -> {
            // Step 6 with the world at -864 is the boss step.
            Game.set(Game.canvas(), "stageStep", 6);
            Game.set(Game.canvas(), "scrollX", -864);
        });
        Game.hurry("the boss and scene 5", () -> Game.num("dialogIndex") == 6 && Game.is("inBattle"));
        GameState boss = enemies().get(0);
        assertEquals(3, boss.kind);
        Game.serially(() -> {
            // Zero health with command 6 set is enough for the game to count the boss beaten.
            boss.needsCommand = false;
            boss.hp = 0;
            boss.command = 6;
        });
        Game.hurry("scene 6", () -> Game.num("dialogIndex") == 7);
        Game.hurry("the success screen", () -> Game.is("showResult"));
        assertEquals(1, Game.num("resultKind"));
    }

    /**
     * At 0 health the player is knocked out (action 9) and blinks, showing pose 21 on an odd tick,
     * before the failure screen (resultKind -1) ends the battle.
     */
    @Test
    void runningOutOfHealthKnocksThePlayerOutAndShowsTheFailureScreen() {
        Game.newGame();
        Game.set("playerHp", 0);
        Game.await("the knock-out", () -> Game.num("actionState") == 9);
        Game.await("the blinking", () -> Game.num("ticks") % 2 == 1);
        assertEquals(21, Game.num("poseIndex"));
        Game.hurry("the failure screen", () -> Game.is("showResult"));
        assertEquals(-1, Game.num("resultKind"));
        assertFalse(Game.is("inBattle"));
    }

    /**
     * While the boss's wave is out, the boss cannot send another one and stays at command 0 even
     * within reach; with the lock cleared it attacks again.
     */
    @Test
    void theBossWaveLocksFurtherWavesAndLongAttacksUntilItIsGone() {
        GameState boss = stageTwoBoss();
        Game.serially(() -> {
            boss.needsCommand = false;
            boss.command = 5;
            boss.part = 0;
        });
        // Command 5 from part 0 sends one wave, which goes into effects, and sets waveSent.
        Game.await("the wave", () -> boss.waveSent);
        assertEquals(1, effects().size());
        Game.serially(() -> {
            boss.needsCommand = false;
            boss.command = 5;
        });
        // A second command 5 is dropped: the boss moves on to another command and no second wave
        // appears.
        Game.await("the refused wave", () -> boss.command != 5);
        assertEquals(1, effects().size());

        Game.serially(() -> {
            GameCanvas canvas = Game.canvas();
            boss.y = boss.laneY = Game.num("groundY");
            // 76 px ahead of the player and facing it, the boss is close enough to attack once the
            // lock is off.
            boss.x = Game.num("playerX") + 76 - Game.num("scrollX");
            boss.facing = -1;
            // decideAi is called directly, already on the event thread; all 20 decisions made
            // under the lock are command 0.
            for (int i = 0; i < 20; i++) {
                canvas.decideAi(boss);
                assertEquals(0, boss.command);
            }
            boss.waveSent = false;
            boolean attacked = false;
            // Without the lock the choice may vary, so one attack (command 2 or 3) in 20 decisions
            // is enough.
            for (int i = 0; i < 20; i++) {
                canvas.decideAi(boss);
                attacked |= boss.command == 2 || boss.command == 3;
            }
            assertTrue(attacked);
            // The lock and an idle command are put back so that only the shot below can clear
            // them.
            boss.waveSent = true;
            boss.command = -1;
        });
        // A player shot that meets the wave cancels both and frees the lock.
        Game.serially(() -> {
            GameState wave = effects().get(0);
            GameState shot = new GameState();
            shot.kind = 6;
            shot.x = wave.x;
            shot.y = wave.y;
            shot.facing = 1;
            projectiles().addElement(shot);
        });
        Game.await("the cancelled wave", () -> effects().isEmpty() && projectiles().isEmpty());
        Game.await("the lock to free", () -> !boss.waveSent);
    }

    /**
     * The boss special costs 10 health (176 to 166), puts the player into action 8 and lands at
     * part 9 or later.
     */
    @Test
    void theBossSpecialGlowsHitsForTenAndKnocksThePlayerBack() {
        GameState boss = stageTwoBoss();
        // The boss step moves the player to lane 160, the lane that blows are measured on.
        assertEquals(160, Game.num("groundY"));
        Game.serially(() -> {
            boss.needsCommand = false;
            boss.y = boss.laneY = Game.num("playerY");
            // The boss stands 30 px ahead of the player, faces it and starts command 4 from part
            // 0.
            boss.x = Game.num("playerX") + 30 - Game.num("scrollX");
            boss.facing = -1;
            boss.anchor = 40;
            boss.flip = 8192;
            boss.command = 4;
            boss.part = 0;
        });
        Game.await("the special's blow", () -> Game.num("playerHp") < 176);
        assertEquals(166, Game.num("playerHp"));
        assertEquals(8, Game.num("actionState"));
        assertTrue(boss.part >= 9);
    }

    /**
     * Starting action 8 by hand while facing left slides the player from x 60 to 96 within five
     * steps and leaves scrollX at -60.
     */
    @Test
    void aKnockbackAwayFromTheMarginMovesThePlayerAndNotTheWorld() {
        Game.newGame();
        Game.serially(() -> {
            GameCanvas canvas = Game.canvas();
            Game.set(canvas, "scrollX", -60);
            Game.set(canvas, "facingDir", -1);
            Game.set(canvas, "playerX", 60);
            Game.set(canvas, "canAct", false);
            Game.set(canvas, "recovering", true);
            Game.set(canvas, "actionStep", 0);
            // actionTime is set to now so the knockback's steps are timed from this moment.
            Game.set(canvas, "actionTime", System.currentTimeMillis());
            Game.set(canvas, "actionState", 8);
        });
        Game.await("the slide back", () -> Game.num("actionStep") >= 5);
        assertEquals(96, Game.num("playerX"));
        assertEquals(-60, Game.num("scrollX"));
    }

    /**
     * Runs the hit checks directly on built sprites: a kind-1 close blow costs 6 health, a boss
     * special shown outside its hit part or reach costs nothing, and a stunned dog takes no blow.
     */
    @Test
    void blowsLandFromTheAttackShownWithinItsReachAndOncePerStun() {
        Game.newGame();
        Game.serially(() -> {
            GameCanvas canvas = Game.canvas();
            Game.set(canvas, "playerX", 150);
            int y = Game.num("playerY");
            int scroll = Game.num("scrollX");
            // A kind-1 enemy's close blow shows frame 3 in the step that hands it back to the AI.
            GameState brother = new GameState();
            brother.kind = 1;
            // The brother stands 46 px ahead of the player, who is at x 150.
            brother.x = 150 + 46 - scroll;
            brother.y = brother.laneY = y;
            brother.command = 1;
            brother.part = 1;
            Game.call("updateBrother", brother);
            assertEquals(3, brother.frame);
            Game.call("checkHits", brother);
            assertEquals(170, Game.num("playerHp"));
            // Clearing recovering lets any later wrong blow land, so the unchanged 170 below
            // proves that none did.
            Game.set(canvas, "recovering", false);

            // The boss's special shows frame row 8 but is no sequence blow, and its glow reaches
            // 40 px only.
            GameState boss = new GameState();
            boss.kind = 3;
            boss.facing = 1;
            boss.x = 120 - scroll;
            boss.y = boss.laneY = y;
            boss.attack = 4;
            boss.frame = 8;
            boss.part = 3;
            Game.call("checkHits", boss);
            // At screen x 0 the boss is 150 px from the player, far past the glow's 40 px.
            boss.x = -scroll;
            boss.frame = 9;
            boss.part = 10;
            Game.call("checkHits", boss);
            assertEquals(170, Game.num("playerHp"));

            // A stunned dog is not turned round and hit again from behind.
            Game.set(canvas, "facingDir", -1);
            Game.set(canvas, "poseIndex", 7);
            GameState dog = new GameState();
            // The dog stands 20 px left of the player, who faces left in pose 7.
            dog.x = 150 - 20 - scroll;
            dog.y = dog.laneY = Game.num("groundY");
            dog.command = 6;
            Game.call("checkCollisions", dog);
            assertEquals(-1, dog.facing);
            assertEquals(60, dog.hp);
        });
    }

    /** Stands the enemy just ahead of the player, one blow from defeat, and kicks it down. */
    private static void kickDown(GameState enemy) {
        // Waits for an idle player, then puts the enemy 46 px ahead and facing the player, at 2
        // health and with an end time far off, and kicks.
        Game.await("a free player", () -> Game.num("actionState") == 0 && Game.is("canAct"));
        Game.serially(() -> {
            enemy.x = Game.num("playerX") + 46 - Game.num("scrollX");
            enemy.y = enemy.laneY = Game.num("groundY");
            enemy.facing = -1;
            enemy.anchor = 40;
            enemy.flip = 8192;
            enemy.hp = 2;
            enemy.moveSet = 0;
            enemy.endTime = Long.MAX_VALUE / 2;
            enemy.command = -1;
            enemy.frame = 0;
        });
        Game.press(49);
        // hitKind and hitValue both 0 mean the HUD shows the kicked enemy's bar, the sign that the
        // kick landed.
        Game.await("the enemy's bar in the HUD", () -> Game.num("hitKind") == 0
                && Game.num("hitValue") == 0);
        Game.await("the enemy to go", () -> !sprites().contains(enemy));
    }

    /** A new game put at stage 2's boss step, played through the boss's scene. */
    private static GameState stageTwoBoss() {
        // All four fields change in one event-thread call, then hurry plays the boss's scene until
        // the battle resumes at dialogIndex 6.
        Game.newGame();
        Game.serially(() -> {
            Game.set(Game.canvas(), "stage", 2);
            Game.set(Game.canvas(), "stageStep", 6);
            Game.set(Game.canvas(), "scrollX", -864);
            Game.set(Game.canvas(), "dialogIndex", 5);
        });
        Game.hurry("the boss", () -> Game.num("dialogIndex") == 6 && Game.is("inBattle"));
        return enemies().get(0);
    }

    @SuppressWarnings("unchecked")
    static Vector<GameState> sprites() {
        return (Vector<GameState>) Game.get("sprites");
    }

    @SuppressWarnings("unchecked")
    static Vector<GameState> effects() {
        return (Vector<GameState>) Game.get("effects");
    }

    @SuppressWarnings("unchecked")
    static Vector<GameState> projectiles() {
        return (Vector<GameState>) Game.get("projectiles");
    }

    /** The enemies on stage: sprites of a kind below that of the player's stand-in. */
    static Vector<GameState> enemies() {
        Vector<GameState> found = new Vector<>();
        // Copying takes a snapshot of sprites under the Vector's lock, so the event thread can
        // change the list while this loop runs.
        for (GameState sp : new Vector<>(sprites()))
            if (sp.kind < 5)
                found.addElement(sp);
        return found;
    }
}
