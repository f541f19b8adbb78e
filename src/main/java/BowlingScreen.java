import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The lane game that GameScreen wraps: frames and scoring for one or two players, the saved game,
 * and the play. The game type comes from the bits of GameData.gameType (1 solo, 2 multiplayer,
 * 4 single game, 8 tournament, 16 spare challenge, 32 shared device).
 *
 * frameScores[p][f] holds player p's running total through frame f once that frame's score is
 * known (-1 before), so frameScores[p][9] is the game total. frameRollTotals[p][f] holds the pins
 * of each ball in frame f, four bits a ball (15 = not bowled), which drawFrameCell turns into marks.
 */
public class BowlingScreen implements ApolloStudio, StateListener, Runnable {
    public int[][] frameScores = new int[2][10];
    public int[][] frameRollTotals = new int[2][10];
    /**
     * The pins of a full rack: a ball that downs this many on a fresh rack is a strike.
     */
    public int pinCount = 10;
    /**
     * Set while the game waits on another screen: the ball chooser (72), whose handler clears it, or the scorecard (60).
     */
    public boolean waitingOnScreen;

    static final int FULL_RACK = 0x3FF;
    static Random random = new Random();

    // Game type, from GameData.gameType
    int players;
    boolean proOpponent;
    boolean spareChallenge;

    // Pins of every ball bowled, per player
    byte[][] rolls = new byte[2][21];
    int[] rollCounts = new int[2];
    // The player to bowl, the pins standing (bit i is pin i + 1)
    int player;
    int standing = FULL_RACK;
    // Spare challenge: each frame's pin layout and its pattern (pinPatternNames)
    int[] spareMasks = new int[10];
    byte[] sparePatterns = new byte[10];
    boolean gameOver;
    boolean ballChosen;
    boolean oilShown = true;

    // Set by nextFrame: the ball within that frame, and whether it meets a fresh rack
    int rollInFrame;
    boolean freshRack;

    public BowlingScreen() {
        players = (GameData.gameType & 0x11) == 0x11 ? 1 : 2;
        proOpponent = (GameData.gameType & 1) != 0 && (GameData.gameType & 0x10) == 0;
        spareChallenge = (GameData.gameType & 0x10) != 0;
        for (int p = 0; p < 2; p++) {
            score(p);
        }
        startTurn(0);
    }

    ////////////////////////////////////////
    // Frames and scoring

    /**
     * Recomputes player p's frameScores and frameRollTotals from the balls bowled.
     */
    void score(int p) {
        byte[] r = rolls[p];
        int n = rollCounts[p];
        int i = 0;
        int total = 0;
        boolean known = true;
        for (int f = 0; f < 10; f++) {
            int a = i < n ? r[i] : -1;
            int b = i + 1 < n ? r[i + 1] : -1;
            int c = i + 2 < n ? r[i + 2] : -1;
            int value = -1;
            if (a < 0) {
                b = c = -1;
            } else if (spareChallenge) {
                // The first ball is the set-up (the pins not in the layout); a converted spare
                // scores the full rack, a miss the pins downed.
                c = -1;
                if (b >= 0) {
                    value = a + b == pinCount ? pinCount : b;
                }
                i += 2;
            } else if (f == 9) {
                // The tenth frame: a strike or a spare earns a third ball, no more.
                if (c >= 0 || (b >= 0 && a + b < pinCount)) {
                    value = a + b + (c > 0 ? c : 0);
                }
                i = n;
            } else if (a == pinCount) {
                value = c >= 0 ? a + b + c : -1;
                b = c = -1;
                i++;
            } else {
                if (b >= 0) {
                    value = a + b == pinCount ? (c >= 0 ? pinCount + c : -1) : a + b;
                }
                c = -1;
                i += 2;
            }
            frameRollTotals[p][f] = (a < 0 ? 15 : a) | (b < 0 ? 15 : b) << 4 | (c < 0 ? 15 : c) << 8;
            known &= value >= 0;
            total += value;
            frameScores[p][f] = known ? total : -1;
        }
    }

    /**
     * Frame (0-9) of player p's next ball, or -1 when p has bowled the whole game. Sets
     * rollInFrame and freshRack for that ball.
     */
    int nextFrame(int p) {
        byte[] r = rolls[p];
        int n = rollCounts[p];
        int i = 0;
        freshRack = false;
        for (int f = 0; f < 9; f++) {
            if (i >= n) {
                rollInFrame = 0;
                freshRack = true;
                return f;
            }
            if (!spareChallenge && r[i] == pinCount) {
                i++;
                continue;
            }
            if (i + 1 >= n) {
                rollInFrame = 1;
                return f;
            }
            i += 2;
        }
        rollInFrame = n - i;
        if (rollInFrame == 0) {
            freshRack = true;
            return 9;
        }
        if (rollInFrame == 1) {
            freshRack = !spareChallenge && r[i] == pinCount;
            return 9;
        }
        if (rollInFrame == 2 && !spareChallenge && r[i] + r[i + 1] >= pinCount) {
            // After a strike the third ball meets a fresh rack only if the second was a strike.
            freshRack = r[i] != pinCount || r[i + 1] == pinCount;
            return 9;
        }
        return -1;
    }

    /**
     * Records a ball that downed the pins in the mask, then sets up the next ball: the same
     * player's next ball in the frame, or the next player's turn.
     */
    void finishRoll(int downed) {
        downed &= standing;
        standing &= ~downed;
        addRoll(player, bitCount(downed));
        if (nextFrame(player) >= 0 && rollInFrame != 0) {
            if (freshRack) {
                standing = FULL_RACK;
            }
            return;
        }
        int other = players == 2 ? 1 - player : player;
        if (nextFrame(other) >= 0) {
            startTurn(other);
        } else if (nextFrame(player) >= 0) {
            startTurn(player);
        } else {
            gameOver = true;
        }
    }

    void addRoll(int p, int pins) {
        rolls[p][rollCounts[p]++] = (byte) pins;
        score(p);
    }

    /**
     * Starts player p's frame on a fresh rack; in the spare challenge, on the frame's pin layout,
     * whose missing pins stand as the frame's first ball.
     */
    void startTurn(int p) {
        player = p;
        standing = FULL_RACK;
        int f = nextFrame(p);
        if (spareChallenge && f >= 0) {
            if (spareMasks[f] == 0) {
                pickSpare(f);
            }
            standing = spareMasks[f];
            addRoll(p, pinCount - bitCount(standing));
        }
    }

    /**
     * Picks frame f's layout: a pattern from pinGroups[f], then one of its layouts. A first entry
     * above 100 means that many pins at random from the pins listed after it.
     */
    void pickSpare(int f) {
        byte[] group = ConcreteApplication.pinGroups[f];
        int pattern = group[Math.abs(random.nextInt() % group.length)];
        byte[][] layouts = ConcreteApplication.spareSetups[pattern];
        byte[] layout = layouts[Math.abs(random.nextInt() % layouts.length)];
        int mask = 0;
        if (layout[0] > 100) {
            int count = layout[0] - 100;
            while (bitCount(mask) < count) {
                mask |= 1 << (layout[1 + Math.abs(random.nextInt() % (layout.length - 1))] - 1);
            }
        } else {
            for (int i = 0; i < layout.length; i++) {
                mask |= 1 << (layout[i] - 1);
            }
        }
        spareMasks[f] = mask;
        sparePatterns[f] = (byte) pattern;
    }

    static int bitCount(int mask) {
        int n = 0;
        for (; mask != 0; mask &= mask - 1) {
            n++;
        }
        return n;
    }

    ////////////////////////////////////////
    // The saved game (GameData.loadFrom / saveTo)

    /**
     * Reads the game written by writeState from offset; returns the offset past it, or -1 when
     * the data holds no game to resume (none, unreadable, or a finished game).
     */
    public int readState(byte[] data, int offset) {
        try {
            if (data[offset++] != 1 || data[offset++] != 0) {
                return -1;
            }
            GameData.gameType = GameData.readInt(data, offset);
            offset += 4;
            GameData.specialBallsAllowed = GameData.readBoolean(data, offset++);
            GameData.opponent = data[offset++];
            GameData.laneType = data[offset++];
            GameData.location = data[offset++];
            GameData.level = data[offset++];
            GameData.tournamentScore = GameData.readInt(data, offset);
            offset += 4;
            GameData.chosenBall = data[offset++];
            players = (GameData.gameType & 0x11) == 0x11 ? 1 : 2;
            proOpponent = (GameData.gameType & 1) != 0 && (GameData.gameType & 0x10) == 0;
            spareChallenge = (GameData.gameType & 0x10) != 0;
            ballChosen = GameData.readBoolean(data, offset++);
            oilShown = GameData.readBoolean(data, offset++);
            player = data[offset++];
            standing = GameData.readInt(data, offset);
            offset += 4;
            for (int f = 0; f < 10; f++) {
                spareMasks[f] = GameData.readInt(data, offset);
                offset += 4;
                sparePatterns[f] = data[offset++];
            }
            for (int p = 0; p < 2; p++) {
                rollCounts[p] = data[offset++];
                System.arraycopy(data, offset, rolls[p], 0, rollCounts[p]);
                offset += rollCounts[p];
                score(p);
            }
        } catch (RuntimeException e) {
            return -1;
        }
        return offset;
    }

    /**
     * Writes the game from offset (see readState); returns the offset past it.
     */
    public int writeState(byte[][] data, int offset) {
        offset += GameData.writeByte(1, data, offset);
        offset += GameData.writeBoolean(gameOver, data, offset);
        offset += GameData.writeInt(GameData.gameType, data, offset);
        offset += GameData.writeBoolean(GameData.specialBallsAllowed, data, offset);
        offset += GameData.writeByte(GameData.opponent, data, offset);
        offset += GameData.writeByte(GameData.laneType, data, offset);
        offset += GameData.writeByte(GameData.location, data, offset);
        offset += GameData.writeByte(GameData.level, data, offset);
        offset += GameData.writeInt(GameData.tournamentScore, data, offset);
        offset += GameData.writeByte(GameData.chosenBall, data, offset);
        offset += GameData.writeBoolean(ballChosen, data, offset);
        offset += GameData.writeBoolean(oilShown, data, offset);
        offset += GameData.writeByte(player, data, offset);
        offset += GameData.writeInt(standing, data, offset);
        for (int f = 0; f < 10; f++) {
            offset += GameData.writeInt(spareMasks[f], data, offset);
            offset += GameData.writeByte(sparePatterns[f], data, offset);
        }
        for (int p = 0; p < 2; p++) {
            offset += GameData.writeByte(rollCounts[p], data, offset);
            for (int i = 0; i < rollCounts[p]; i++) {
                offset += GameData.writeByte(rolls[p][i], data, offset);
            }
        }
        return offset;
    }

    ////////////////////////////////////////
    // Scorecard cells

    /**
     * Draws one frame's cell: rect holds a box per ball (three in the tenth frame's layout) and
     * the total box last. Flags 1, 2 and 4 draw the balls' boxes, 8 the total.
     */
    public static void drawFrameCell(Graphics g, short[][] rect, int frameScore, int rollTotal, int pinCount, boolean tenth, int flags) {
        BowlingCanvas c = ConcreteApplication.gameView;
        int boxes = rect.length - 1;
        int a = rollTotal & 15;
        int b = rollTotal >> 4 & 15;
        for (int k = 0; k < boxes && k < 3; k++) {
            int v = rollTotal >> 4 * k & 15;
            if ((flags & 1 << k) == 0 || v == 15) {
                continue;
            }
            // The pins this ball met: a fresh rack, or what the frame's previous ball left.
            boolean fresh = k == 0 || (tenth && (k == 1 ? a == pinCount : a == pinCount ? b == pinCount : a + b == pinCount));
            int prev = k == 0 ? 0 : (rollTotal >> 4 * (k - 1) & 15);
            int[] mark = null;
            if (fresh && v == pinCount) {
                mark = BowlingCanvas.strikeMarkRect;
            } else if (!fresh && prev + v == pinCount) {
                mark = BowlingCanvas.spareMarkRect;
            }
            short[] box = rect[k];
            if (mark != null) {
                c.drawImageAligned(g, box[0] + box[2] / 2, box[1] + box[3] / 2, mark[0], mark[1], mark[2], mark[3], c.loadImage(mark[4]), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                c.drawTextAt(g, v == 0 ? "-" : String.valueOf(v), box[0] + box[2] / 2, box[1] + 2, Graphics.TOP | Graphics.HCENTER, (byte) 0);
            }
        }
        if ((flags & 8) != 0 && frameScore >= 0) {
            short[] box = rect[boxes];
            c.drawTextAt(g, String.valueOf(frameScore), box[0] + box[2] / 2, box[1] + 2, Graphics.TOP | Graphics.HCENTER, (byte) 0);
        }
    }

    ////////////////////////////////////////
    // The play

    static final byte CHOOSE_BALL = 0;
    static final byte POSITION = 1;
    static final byte ANGLE = 2;
    static final byte POWER = 3;
    static final byte ROLLING = 4;
    static final byte RESULT = 5;
    static final byte OVER = 6;
    static final byte SWING = 7;

    // Special abilities (GameData.ballSpecials, ConcreteApplication.ballAbilityNames)
    static final int MASSIVE = 1;
    static final int ELASTIC = 2;
    static final int HYPER = 3;
    static final int BUMPER = 4;
    static final int BOMB = 5;
    static final int SPINNER = 6;
    static final int CATAPULT = 7;

    // Lane geometry in metres (16.16): x across the lane, y down it from the foul line, z up. The
    // play happens in the plane of the ball's centre, where a pin is a circle a little wider than
    // its belly (60 mm), for the reach of a pin tipping over.
    static final int LANE_HALF = mm(527);
    static final int GUTTER_X = mm(640);
    static final int KICKBACK_X = mm(780);
    static final int HEAD_PIN_Y = mm(18288);
    static final int PIT_Y = mm(19900);
    static final int START_Y = mm(300);
    static final int BALL_R = mm(109);
    static final int PIN_R = mm(72);
    static final int CENTRE_Z = mm(110);
    static final int DOWN_DISTANCE = mm(50);
    static final int MAX_SLOPE = mm(40);
    static final int[] SPOT_X = { 0, -152, 152, -305, 0, 305, -457, -152, 152, 457 };
    static final int[] SPOT_ROW = { 0, 1, 1, 2, 2, 2, 3, 3, 3, 3 };
    // Oil patterns (GameData.laneType, as laneTypeNames/laneTypeDetails): oil length in mm, and
    // the hook on the dry lane past it (16.16). On oil a ball keeps a little of its hook.
    static final int[] OIL_LENGTH = { 13400, 10100, 11900, 12800, 11300 };
    static final int[] DRY_HOOK = { 65536, 52429, 65536, 91750, 117965 };
    static final int OIL_HOOK = 9830;

    byte state;
    boolean askedBall;
    World world;
    PhysicsWorld physics;
    Camera camera;
    HopEntity lane;
    HopEntity ballBody;
    Ball ball;
    HopEntity[] pins = new HopEntity[10];
    FigureNode[] pinFigures = new FigureNode[10];
    FigureNode rake;
    FigureNode markWhole;
    FigureNode markExplode;
    // The chosen ball's special ability and mass (kg); special is the ability of the ball rolling.
    int ability;
    int ballMass;
    int special;
    // Controls: ball position (m), angle as the sideways slope, power (0..1), spin (m/s/s)
    int aimX;
    // Each player's ball position at his last throw, where his next ball starts
    int[] aims = new int[2];
    int aimSlope;
    int power;
    int spin;
    int sweep;
    int moveDir;
    int timer;
    boolean inGutter;
    boolean hitPins;
    boolean exploded;
    // The result shown after a ball: 1 strike, 2 spare, 3 split, 4 turkey, 5 hambone
    int mark;
    // Each player's strikes in a row
    int[] streak = new int[2];
    // Camera motion: the camera watches for the swing; the screen flashes (ms left) when it is ready
    boolean watching;
    int flash;
    Vec3 eye = new Vec3();
    Vec3 look = new Vec3();
    Vec3 v = new Vec3();
    Matrix3 lying = new Matrix3();

    static int mm(int millimetres) {
        return Fixed.toFixedDigits(millimetres);
    }

    public void toggleOilPattern() {
        oilShown = !oilShown;
    }

    /**
     * GameScreen.onEnter: puts the game's scene back into the world, building it the first time.
     */
    public void resume() {
        if (world == null && ConcreteApplication.instance != null) {
            world = ConcreteApplication.instance.world;
        }
        if (world == null) {
            return;
        }
        if (physics == null) {
            buildScene();
        }
        world.setScene(physics);
        if (ball != null) {
            ball.activate();
        }
        if (state == CHOOSE_BALL && ballChosen) {
            setupBall();
            startBall();
        }
        if (watching && (motion() == null || !motion().isReady())) {
            // Back from the camera's notice (77) without a camera: OK starts watching again.
            watching = false;
        }
        if (gameOver) {
            state = OVER;
        }
    }

    public void pause() {
        moveDir = 0;
        if (ball != null) {
            ball.deactivate();
        }
        if (world != null && world.getScene() == physics) {
            world.setScene(null);
        }
    }

    public void release() {
        if (physics != null) {
            SceneRenderer shown = world.getScene();
            world.setScene(physics);
            physics.remove();
            world.setScene(shown == physics ? null : shown);
            physics = null;
        }
    }

    void buildScene() {
        physics = new PhysicsWorld(world);
        physics.setShift(9);
        world.setScene(physics);
        physics.setListener(this);
        physics.setGravity(Fixed.zero);
        physics.setStepSize(20);
        camera = new Camera(world);
        camera.setLimits(Fixed.scaleAngle(Fixed.fromInt(45)), 65536, mm(100), Fixed.fromInt(40));
        camera.setViewport(0, 0, BowlingCanvas.backgroundRect[2], BowlingCanvas.backgroundRect[3]);
        physics.addChild(camera);
        LightNode light = new LightNode(world);
        light.setDirection(new Vec3(-65536, 65536, -65536));
        light.setColor(0xFFFFFF);
        physics.addChild(light);
        physics.setAmbientColor(0x404040);

        // The lane is a static body: its parts are the bed, the kickbacks beside the pin deck and
        // the pit's back cushion. The gutters are the lane's sides, past LANE_HALF.
        lane = new HopEntity(world);
        lane.makeStatic();
        lane.setGravityScale(0);
        lane.setRestitution(0);
        lane.addPart(new Attachment(new BoundingBox(-KICKBACK_X, 0, -mm(100), KICKBACK_X, PIT_Y, 0)));
        lane.addPart(new Attachment(new BoundingBox(-KICKBACK_X - mm(100), HEAD_PIN_Y - mm(1200), 0, -KICKBACK_X, PIT_Y, mm(500))));
        lane.addPart(new Attachment(new BoundingBox(KICKBACK_X, HEAD_PIN_Y - mm(1200), 0, KICKBACK_X + mm(100), PIT_Y, mm(500))));
        lane.addPart(new Attachment(new BoundingBox(-KICKBACK_X, PIT_Y, 0, KICKBACK_X, PIT_Y + mm(100), mm(500))));
        physics.addChild(lane);
        figure("/lane-mascot", lane);
        FigureNode sign = figure("/sign", lane);
        if (sign != null) {
            sign.setPositionXyz(0, PIT_Y, mm(1200));
        }
        rake = figure("/rake-setter", null);
        if (rake != null) {
            rake.setPositionXyz(0, HEAD_PIN_Y - mm(300), 0);
        }

        ballBody = body(BALL_R);
        ballBody.setLocked(true);
        ballBody.setListener(this);
        try {
            ball = new Ball(world);
            ballBody.addChild(ball);
        } catch (RuntimeException e) {
            ball = null;
        }
        physics.addChild(ballBody);
        Fixed.rotateX(lying, Fixed.scaleAngle(Fixed.fromInt(90)));
        for (int i = 0; i < 10; i++) {
            pins[i] = body(PIN_R);
            pins[i].setMass(mm(1530));
            pins[i].setRestitution(39322);
            pins[i].drag = mm(4500);
            pinFigures[i] = figure("/pin_38", pins[i]);
            if (pinFigures[i] != null) {
                pinFigures[i].setPositionXyz(0, 0, -CENTRE_Z);
            }
        }
        placePins(standing);
    }

    HopEntity body(int radius) {
        HopEntity b = new HopEntity(world);
        b.addPart(new Attachment(new Pose(radius)));
        b.setGravityScale(0);
        b.setDamping(0);
        b.setFriction(0);
        return b;
    }

    /**
     * A figure node for a loaded model, or null when the model is not loaded.
     */
    FigureNode figure(String name, SpriteGroup parent) {
        FigureNode f = new FigureNode(world);
        try {
            f.setFigure(name);
        } catch (RuntimeException e) {
            f.remove();
            return null;
        }
        if (parent != null) {
            parent.addChild(f);
        }
        return f;
    }

    /**
     * The chosen ball (GameData.chosenBall): its weight (GameData.ballWeights, pounds) and its special
     * ability (GameData.ballSpecials).
     */
    void setupBall() {
        int i = GameData.chosenBall;
        if (i < 0 || i >= GameData.ballCount) {
            i = 0;
        }
        int pounds = GameData.ballCount > i ? GameData.ballWeights[i] : 10;
        ability = GameData.ballCount > i ? GameData.ballSpecials[i] : 0;
        ballMass = mm(pounds * 454);
        if (ability == MASSIVE) {
            ballMass *= 4;
        }
        if (ball != null) {
            ball.setBallIndex(i);
        }
    }

    /**
     * The rake and setter: the pins in the mask stand on their spots, the others are swept away.
     */
    void placePins(int mask) {
        for (int i = 0; i < 10; i++) {
            HopEntity pin = pins[i];
            if ((mask >> i & 1) != 0) {
                if (pin.parent != physics) {
                    physics.addChild(pin);
                }
                v.set(mm(SPOT_X[i]), HEAD_PIN_Y + mm(264 * SPOT_ROW[i]), CENTRE_Z);
                pin.setPosition(v);
                pin.setVelocity(Fixed.zero);
                if (pinFigures[i] != null) {
                    pinFigures[i].setRotation(Fixed.identity);
                }
            } else if (pin.parent == physics) {
                physics.removeChild(pin);
            }
        }
    }

    boolean pinDown(int i) {
        HopEntity pin = pins[i];
        if (pin.parent != physics) {
            return true;
        }
        int dx = pin.basePos.x - mm(SPOT_X[i]);
        int dy = pin.basePos.y - HEAD_PIN_Y - mm(264 * SPOT_ROW[i]);
        return Fixed.mul(dx, dx) + Fixed.mul(dy, dy) > Fixed.mul(DOWN_DISTANCE, DOWN_DISTANCE);
    }

    /**
     * Readies the next ball: the ball back at the foul line, the controls at the start.
     */
    void startBall() {
        state = POSITION;
        sweep = 0;
        timer = 0;
        spin = 0;
        moveDir = 0;
        inGutter = false;
        aimX = aims[player];
        if (ballBody != null) {
            v.set(aimX, START_Y, CENTRE_Z);
            ballBody.setPosition(v);
            ballBody.setVelocity(Fixed.zero);
            if (ball != null) {
                ball.setPositionXyz(0, 0, 0);
            }
        }
    }

    /**
     * Throws the ball from aimX along aimSlope at the power set (by the keys, the camera's swing or
     * the pro).
     */
    void throwBall() {
        // The pro bowls his own 15 pound ball, without special abilities.
        boolean pro = proOpponent && player == 1;
        aims[player] = aimX;
        special = pro ? 0 : ability;
        int mass = pro ? mm(15 * 454) : ballMass;
        int speed = mm(4500) + Fixed.mul(power, mm(5000));
        if (special == HYPER) {
            speed += speed >> 1;
        }
        v.set(aimX, special == CATAPULT ? mm(11000) : START_Y, CENTRE_Z);
        ballBody.setPosition(v);
        v.set(Fixed.mul(speed, aimSlope), speed, 0);
        ballBody.setVelocity(v);
        ballBody.setMass(mass);
        ballBody.setRestitution(special == ELASTIC ? 65536 : 26214);
        ballBody.drag = Fixed.mul(mass, mm(30));
        spin = 0;
        timer = 0;
        inGutter = false;
        hitPins = false;
        exploded = false;
        state = ROLLING;
        sound(2);
    }

    /**
     * The pro's ball: at the pocket on a full rack, else at the middle of the pins left, missing
     * by up to the Difficulty setting's margin (GameData.proAimError: 350 easy to 75 hard).
     */
    void proThrow() {
        int n = 0;
        int gx = 0;
        int gy = 0;
        for (int i = 0; i < 10; i++) {
            if ((standing >> i & 1) != 0) {
                n++;
                gx += SPOT_X[i];
                gy += 264 * SPOT_ROW[i];
            }
        }
        gx = standing == FULL_RACK ? 60 : gx / Math.max(n, 1);
        gy = n > 0 ? gy / n : 0;
        gx += random.nextInt() % (GameData.proAimError * 6 / 10 + 1);
        aimX = mm(random.nextInt() % 200);
        aimSlope = Fixed.div(mm(gx) - aimX, HEAD_PIN_Y + mm(gy) - START_Y);
        power = mm(750 + random.nextInt() % 150);
        throwBall();
    }

    public void update(int ms) {
        // The first tick carries the clock reading; a long pause must not run the lane ahead.
        if (ms > 100 || ms < 0) {
            ms = 100;
        }
        if (state == CHOOSE_BALL && !ballChosen) {
            if (waitingOnScreen || !askedBall) {
                // The ball chooser (72) clears waitingOnScreen and resumes the game.
                askedBall = true;
                waitingOnScreen = true;
                open((byte) 72);
            } else {
                ballChosen = true;
                setupBall();
                startBall();
            }
            return;
        }
        if (physics == null) {
            return;
        }
        // Another screen's scene (the ball chooser's) may have replaced the lane's.
        world.setScene(physics);
        boolean pro = proOpponent && player == 1;
        switch (state) {
        case POSITION:
            timer += ms;
            if (pro) {
                if (timer > BowlingCanvas.delayMs[1]) {
                    proThrow();
                }
                break;
            }
            aimX += moveDir * (mm(ms) >> 1);
            aimX = Math.max(-LANE_HALF + BALL_R, Math.min(LANE_HALF - BALL_R, aimX));
            v.set(aimX, START_Y, CENTRE_Z);
            ballBody.setPosition(v);
            break;
        case ANGLE:
            sweep += ms;
            aimSlope = Fixed.mul(wave(sweep), MAX_SLOPE);
            break;
        case POWER:
            sweep += ms;
            power = (wave(sweep) + 65536) >> 1;
            break;
        case SWING:
            Session swing = motion();
            if (swing == null) {
                state = ANGLE;
            } else if (watching && swing.getPower() > 0) {
                power = swing.getPower() * 65536 / 100;
                swing.reset();
                watching = false;
                throwBall();
            } else if (watching && flash == 0 && swing.isReady()) {
                flash = 300;
                vibrate(200);
            }
            break;
        case ROLLING:
            // The pins get BowlingCanvas.timeoutMs to fall from when the ball reaches them; the
            // clock keeps running after, even for a ball that bounces back up the lane.
            if (timer > 0 || hitPins || ballBody.basePos.y > HEAD_PIN_Y - mm(500)) {
                timer += ms;
            }
            break;
        case RESULT:
            timer += ms;
            if (markExplode != null && markExplode.parent == null && timer > BowlingCanvas.delayMs[0] / 2) {
                // The mark bursts halfway through.
                markWhole.remove();
                markWhole = null;
                physics.addChild(markExplode);
            }
            if (timer > BowlingCanvas.delayMs[0]) {
                nextBall();
            }
            break;
        case OVER:
            if (!waitingOnScreen) {
                waitingOnScreen = true;
                GameData.saveTo(this);
                open((byte) 60);
            }
            return;
        }
        flash = flash > ms ? flash - ms : flash > 0 ? -1 : flash;
        physics.advanceTime(ms);
        if (state == ROLLING && rollDone()) {
            endRoll();
        }
    }

    /**
     * The camera-motion Session when the Camera Motion setting (GameData.cameraMotionOn) is on.
     */
    static Session motion() {
        ConcreteApplication app = ConcreteApplication.instance;
        return app != null && GameData.cameraMotionOn ? app.camera : null;
    }

    /**
     * While the camera's notice (77) shows: back to the game once the camera is ready.
     */
    public void run() {
        final ConcreteApplication app = ConcreteApplication.instance;
        Session swing = motion();
        while (swing != null && app.currentScreenId == 77 && !swing.isReady()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (swing != null && swing.isReady()) {
            app.display.callSerially(new Runnable() {
                public void run() {
                    if (app.currentScreenId == 77) {
                        app.startGame(true);
                    }
                }
            });
        }
    }

    /**
     * -1..1 and back over GameData.sweepPeriod ms (the Difficulty setting: 1800 easy to 1200 hard).
     */
    static int wave(int t) {
        int period = GameData.sweepPeriod > 0 ? GameData.sweepPeriod : 1500;
        int phase = Fixed.div(Fixed.fromInt(t % period), Fixed.fromInt(period));
        return phase < 32768 ? 4 * phase - 65536 : 196608 - 4 * phase;
    }

    /**
     * The ball has stopped or reached the pit and the pins lie still, or their time is up.
     */
    boolean rollDone() {
        boolean still = !ballBody.awake || ballBody.basePos.y > PIT_Y - BALL_R - mm(20);
        for (int i = 0; i < 10; i++) {
            still &= pins[i].parent != physics || !pins[i].awake;
        }
        return still || timer > BowlingCanvas.timeoutMs[0];
    }

    /**
     * Counts the pins down, scores them and shows the result.
     */
    void endRoll() {
        int downed = 0;
        for (int i = 0; i < 10; i++) {
            if ((standing >> i & 1) != 0 && pinDown(i)) {
                downed |= 1 << i;
            }
        }
        nextFrame(player);
        boolean fresh = freshRack && !spareChallenge;
        int left = standing & ~downed;
        mark = left == 0 ? (fresh ? 1 : 2) : (fresh && isSplit(left) ? 3 : 0);
        int n = bitCount(downed);
        sound(mark == 1 ? 5 : mark == 2 ? 3 : n > 0 ? 4 : -1);
        if (mark == 1 || mark == 2) {
            vibrate(300);
            markWhole = figure(mark == 1 ? "/strike-whole" : "/spare-whole", physics);
            markExplode = figure(mark == 1 ? "/strike-explode" : "/spare-explode", null);
            place(markWhole);
            place(markExplode);
        }
        // The third strike in a row is a turkey, the fourth a hambone: a player at the keys unlocks them.
        streak[player] = mark == 1 ? streak[player] + 1 : 0;
        if (streak[player] == 3 || streak[player] == 4) {
            mark = streak[player] + 1;
            if (!(proOpponent && player == 1)) {
                ConcreteApplication.unlock(0x80 << streak[player] - 3);
            }
        }
        finishRoll(downed);
        if (rake != null) {
            physics.addChild(rake);
            rake.startMotion(0, false, 65536, true);
        }
        state = RESULT;
        timer = 0;
    }

    void place(FigureNode f) {
        if (f != null) {
            f.setPositionXyz(0, HEAD_PIN_Y, mm(600));
            f.startMotion(0, false, 65536, true);
        }
    }

    /**
     * A split: the head pin down and the pins left in two groups with no pin between them.
     */
    static boolean isSplit(int left) {
        if ((left & 1) != 0 || bitCount(left) < 2) {
            return false;
        }
        // Grow one group from the lowest pin left through neighbouring pins.
        int group = left & -left;
        for (int grown = 0; grown != group;) {
            grown = group;
            for (int i = 0; i < 10; i++) {
                if ((group >> i & 1) != 0) {
                    group |= left & NEIGHBOURS[i];
                }
            }
        }
        return group != left;
    }

    // Pins that keep a leave together: diagonal neighbours in the next row and the pin straight
    // behind (2-8 is a sleeper); pins side by side in a row (4-5) stand apart.
    static final int[] NEIGHBOURS = { 0x16, 0x99, 0x131, 0xC2, 0x187, 0x304, 0x8, 0x1A, 0x34, 0x20 };

    /**
     * After the result: the scorecard at the end of the game, else the setter sets the next rack
     * and the next ball is readied.
     */
    void nextBall() {
        if (markWhole != null) {
            markWhole.remove();
        }
        if (markExplode != null) {
            markExplode.remove();
        }
        markWhole = markExplode = null;
        if (rake != null && rake.parent != null) {
            physics.removeChild(rake);
        }
        mark = 0;
        if (gameOver) {
            state = OVER;
            return;
        }
        placePins(standing);
        startBall();
    }

    public void onKeyPressed(int key) {
        if (proOpponent && player == 1) {
            return;
        }
        if (state == POSITION) {
            if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                moveDir = key == Canvas.LEFT ? -1 : 1;
            } else if (key == Canvas.FIRE) {
                moveDir = 0;
                state = motion() != null ? SWING : ANGLE;
                sweep = 0;
            }
        } else if (state == SWING && key == Canvas.FIRE && !watching && motion() != null) {
            // Camera motion: the camera watches while its notice (77) shows, the game comes back
            // when it is ready, and the swing throws the ball straight.
            watching = true;
            flash = 0;
            aimSlope = 0;
            motion().watch();
            open((byte) 77);
            new Thread(this).start();
        } else if (state == ANGLE && key == Canvas.FIRE) {
            state = POWER;
            sweep = 0;
        } else if (state == POWER && key == Canvas.FIRE) {
            throwBall();
        } else if (state == ROLLING && (key == Canvas.LEFT || key == Canvas.RIGHT) && !inGutter) {
            // More presses, more spin; the Spinner spins way up.
            int step = special == SPINNER ? mm(2100) : mm(700);
            int max = step * 5;
            spin = Math.max(-max, Math.min(max, spin + (key == Canvas.LEFT ? -step : step)));
        } else if (state == RESULT && key == Canvas.FIRE) {
            timer = BowlingCanvas.delayMs[0];
        }
    }

    public void onKeyReleased(int key) {
        if (key == Canvas.LEFT || key == Canvas.RIGHT) {
            moveDir = 0;
        }
    }

    ////////////////////////////////////////
    // The lane's physics (ApolloStudio, and the ball's StateListener)

    /**
     * The Bumper ball stays out of the gutters: the lane's edges turn it back.
     */
    public void onContact(Lerp motion, HopEntity body, PaintState hit) {
        if (body != ballBody || special != BUMPER || body.basePos.y > HEAD_PIN_Y - BALL_R) {
            return;
        }
        int edge = LANE_HALF - BALL_R;
        int x = motion.current.x;
        int dx = motion.delta.x;
        if (dx > 0 && x + dx > edge) {
            hit.time = x >= edge ? 0 : Fixed.div(edge - x, dx);
            hit.normal.set(Fixed.negUnitX);
        } else if (dx < 0 && x + dx < -edge) {
            hit.time = x <= -edge ? 0 : Fixed.div(-edge - x, dx);
            hit.normal.set(Fixed.unitX);
        } else {
            return;
        }
        hit.point.set(x + Fixed.mul(dx, hit.time), motion.current.y + Fixed.mul(motion.delta.y, hit.time), motion.current.z);
        hit.other = lane;
    }

    public void onStepBegin(int dt, int fixedDt) {
    }

    /**
     * The ball hooks by its spin, little on the oil, by the pattern's hook past it.
     */
    public void onBodyBefore(HopEntity body, int dt, int fixedDt) {
        if (body != ballBody || inGutter || spin == 0 || body.basePos.y > HEAD_PIN_Y - BALL_R) {
            return;
        }
        int oil = OIL_LENGTH[GameData.laneType % 5];
        if (GameData.laneType == 2) {
            // Chameleon: the pattern changes frame by frame.
            oil += 1500 * (nextFrame(player) % 3 - 1);
        }
        int hook = body.basePos.y < mm(oil) ? OIL_HOOK : DRY_HOOK[GameData.laneType % 5];
        v.set(Fixed.mul(Fixed.mul(spin, hook), body.mass), 0, 0);
        body.addForce(v);
    }

    public void onBodyIntegrated(HopEntity body, int dt, int fixedDt) {
    }

    /**
     * A ball off the lane before the pins drops into the gutter and runs along it to the pit.
     */
    public void onBodyDone(HopEntity body, int dt, int fixedDt) {
        if (body != ballBody) {
            return;
        }
        if (body.basePos.y > PIT_Y - BALL_R - mm(20)) {
            // The pit's cushion stops the ball dead.
            body.velocity.set(Fixed.zero);
        }
        if (body.basePos.y > HEAD_PIN_Y - BALL_R) {
            return;
        }
        if (!inGutter && special != BUMPER && Math.abs(body.basePos.x) > LANE_HALF) {
            inGutter = true;
            v.set(body.basePos.x > 0 ? GUTTER_X : -GUTTER_X, body.basePos.y, CENTRE_Z);
            body.setBasePos(v);
            if (ball != null) {
                ball.setPositionXyz(0, 0, -mm(60));
            }
        }
        if (inGutter) {
            body.velocity.x = 0;
        }
    }

    /**
     * Pins that have left their spots are drawn lying down.
     */
    public void onStepDone(int dt, int fixedDt) {
        for (int i = 0; i < 10; i++) {
            if (pinFigures[i] != null && pins[i].awake && pinDown(i)) {
                pinFigures[i].setRotation(lying);
            }
        }
    }

    /**
     * The ball's contacts: the first pin hit shakes the phone; the Bomb ball explodes on it.
     */
    public void accept(PaintState contact) {
        HopEntity other = contact.other == ballBody ? contact.body : contact.other;
        if (other == lane) {
            return;
        }
        if (!hitPins) {
            hitPins = true;
            vibrate(100);
        }
        if (special == BOMB && !exploded) {
            exploded = true;
            SpriteNode blast = new SpriteNode(world);
            try {
                blast.setSprite(mm(1500), mm(1500), "/bomb");
                blast.setFrameInterval(80);
                blast.setRemoveWhenDone(true);
                blast.setPosition(ballBody.basePos);
                physics.addChild(blast);
            } catch (RuntimeException e) {
                blast.remove();
            }
            for (int i = 0; i < 10; i++) {
                HopEntity pin = pins[i];
                Fixed.subtract(v, pin.basePos, ballBody.basePos);
                int d = Fixed.length(v);
                if (pin.parent == physics && d < mm(1000) && d > 0) {
                    Fixed.scaleInPlace(v, Fixed.div(mm(6000), d));
                    pin.setVelocity(v);
                }
            }
            Fixed.scaleInPlace(ballBody.velocity, 19661);
        }
    }

    ////////////////////////////////////////
    // Drawing

    public void drawScene(Graphics g) {
        BowlingCanvas c = ConcreteApplication.gameView;
        g.setColor(0);
        g.fillRect(0, 0, BowlingCanvas.screenWidth, BowlingCanvas.screenHeight);
        g.drawImage(c.loadImage(38 + GameData.location % 5), 0, 0, Graphics.TOP | Graphics.LEFT);
        if (physics != null) {
            aimCamera();
            physics.render(g, camera);
            if (oilShown) {
                drawOil(g);
            }
            if (state == POSITION || state == ANGLE || state == POWER) {
                int[] p = project(aimX, START_Y);
                drawSprite(g, c, BowlingCanvas.positionArrowRect, p[0], p[1]);
                if (state != POSITION) {
                    p = project(aimX + Fixed.mul(aimSlope, mm(4500)), mm(4800));
                    drawSprite(g, c, BowlingCanvas.aimArrowRect, p[0], p[1]);
                }
            }
        }
        drawHud(g, c);
        if (flash > 0) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, BowlingCanvas.backgroundRect[2], BowlingCanvas.backgroundRect[3]);
        }
    }

    void aimCamera() {
        int x = aimX;
        int y = 0;
        if (state == ROLLING || state == RESULT) {
            x = ballBody.basePos.x;
            y = Math.min(ballBody.basePos.y, mm(15500));
        }
        eye.set(x >> 1, y - mm(2200), mm(900));
        look.set(0, 65536, -mm(350));
        Fixed.normalize(look);
        camera.updateCamera(eye, look, Fixed.unitZ);
    }

    /**
     * Screen point of a lane point seen by the camera (45 degrees across the view).
     */
    int[] project(int x, int y) {
        v.set(x - eye.x, Math.max(y - eye.y, mm(300)), -eye.z);
        int depth = Fixed.dot(v, look);
        int up = Fixed.mul(v.z, look.y) - Fixed.mul(v.y, look.z);
        int w = BowlingCanvas.backgroundRect[2] >> 1;
        int h = BowlingCanvas.backgroundRect[3] >> 1;
        int focal = w * 24 / 10;
        return new int[] { w + Fixed.toInt(Fixed.div(v.x, depth) * focal), h - Fixed.toInt(Fixed.div(up, depth) * focal) };
    }

    void drawOil(Graphics g) {
        int oil = mm(OIL_LENGTH[GameData.laneType % 5]);
        int[] a = project(-LANE_HALF, 0);
        int[] b = project(LANE_HALF, 0);
        int[] d = project(-LANE_HALF, oil);
        int[] e = project(LANE_HALF, oil);
        g.setColor(0xC8A040);
        g.fillTriangle(a[0], a[1], b[0], b[1], e[0], e[1]);
        g.fillTriangle(a[0], a[1], e[0], e[1], d[0], d[1]);
    }

    static void drawSprite(Graphics g, BowlingCanvas c, int[] r, int x, int y) {
        c.drawImageAligned(g, x, y, r[0], r[1], r[2], r[3], c.loadImage(r[4]), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The HUD below the lane: players, a window of three frames each, the pins standing, whose
     * turn; over the lane the power bar, the spin, the result and the tutorial hints.
     */
    void drawHud(Graphics g, BowlingCanvas c) {
        int top = BowlingCanvas.footerRect[1];
        g.translate(0, top);
        g.drawImage(c.loadImage(23), 0, 0, Graphics.TOP | Graphics.LEFT);
        int f = nextFrame(player);
        f = f < 0 ? 9 : f;
        int first = Math.max(0, Math.min(f - 1, 7));
        for (int row = 0; row < players; row++) {
            int[] pos = row == 0 ? BowlingCanvas.player1NameRect : BowlingCanvas.player2NameRect;
            c.drawTextAt(g, playerName(row), pos[0] + 2, pos[1], Graphics.TOP | Graphics.LEFT, (byte) 0);
            for (int k = 0; k < 3; k++) {
                int fr = first + k;
                drawFrameCell(g, BowlingCanvas.hudFrameRects[row][fr == 9 ? 3 : k], frameScores[row][fr], frameRollTotals[row][fr], pinCount, fr == 9, 15);
            }
        }
        for (int k = 0; k < 3; k++) {
            short[] r = BowlingCanvas.frameNumberRects[k];
            c.drawTextAt(g, String.valueOf(first + k + 1), r[0] + r[2] / 2, r[1], Graphics.TOP | Graphics.HCENTER, (byte) 0);
        }
        for (int i = 0; i < 10; i++) {
            if ((standing >> i & 1) != 0) {
                g.drawImage(c.loadImage(27), BowlingCanvas.pinPositions[i][0], BowlingCanvas.pinPositions[i][1], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.drawImage(c.loadImage(26), BowlingCanvas.lightRects[player][0], BowlingCanvas.lightRects[player][1], Graphics.HCENTER | Graphics.VCENTER);
        g.translate(0, -top);

        if (state == POWER) {
            Image bar = c.loadImage(19);
            int x = BowlingCanvas.backgroundRect[2] - bar.getWidth() - 4;
            int h = bar.getHeight();
            int filled = Fixed.toInt(power * h);
            g.drawImage(bar, x, 20, Graphics.TOP | Graphics.LEFT);
            c.drawImageClipped(g, x, 20 + h - filled, 0, h - filled, bar.getWidth(), filled, c.loadImage(20));
        } else if (state == ROLLING) {
            int[] r = BowlingCanvas.spinBarRect;
            int x = BowlingCanvas.backgroundRect[2] >> 1;
            drawSprite(g, c, r, x, top - r[3]);
            g.setColor(0xFF0000);
            g.fillRect(x + Fixed.toInt(spin * 4) - 1, top - r[3], 3, r[3]);
        } else if (state == RESULT && mark > 3) {
            g.drawImage(c.loadImage(24 + mark), BowlingCanvas.backgroundRect[2] >> 1, 40, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state == RESULT && mark > 0) {
            drawSprite(g, c, mark == 1 ? BowlingCanvas.strikeRect : mark == 2 ? BowlingCanvas.spareRect : BowlingCanvas.splitRect, BowlingCanvas.backgroundRect[2] >> 1, 40);
        }
        String hint = null;
        if (state == POSITION && (players == 2 || spareChallenge)) {
            hint = playerName(player) + (spareChallenge ? " " + ConcreteApplication.pinPatternNames[sparePatterns[Math.max(f, 0)]] : "");
        }
        if (GameData.tutorialsOn && !(proOpponent && player == 1)) {
            // Tutorials on: what the keys do now.
            hint = state == POSITION ? "Left/Right to position, OK" : state == ANGLE ? "OK to set the angle"
                    : state == POWER ? "OK to throw" : state == ROLLING ? "Left/Right to spin"
                    : state == SWING ? (flash != 0 ? "Swing the phone!" : "Ready to swing? OK") : hint;
        }
        if (hint != null) {
            c.drawTextAt(g, hint, BowlingCanvas.backgroundRect[2] >> 1, 2, Graphics.TOP | Graphics.HCENTER, (byte) 2);
        }
    }

    String playerName(int p) {
        if (p == 0) {
            return "Player 1";
        }
        return proOpponent ? ConcreteApplication.playerNames[GameData.opponent] : "Player 2";
    }

    static void sound(int id) {
        if (id >= 0 && ConcreteApplication.gameView != null) {
            ConcreteApplication.gameView.playSound((byte) id, 1);
        }
    }

    static void vibrate(int ms) {
        if (ConcreteApplication.gameView != null) {
            ConcreteApplication.gameView.vibrate(ms);
        }
    }

    static void open(byte screen) {
        if (ConcreteApplication.instance != null) {
            ConcreteApplication.instance.gotoScreen(screen, true);
        }
    }
}
