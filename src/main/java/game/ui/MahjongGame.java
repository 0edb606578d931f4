/*
 * Runs a layered tile-matching solitaire on a 176x208 canvas. runGameLoop calls tick once per 80
 * ms of game time; tick drains queued keys through handleKeys and advances a state machine keyed
 * by screenState and subState, and paintScreen draws whatever those fields describe. The board is
 * five layers of 10x14 byte cells, and each tile fills a 2x2 block: its top-left cell holds face
 * code + 3 and the other three hold 2. Dealing, drawing, cursor movement, the free-tile rules and
 * RMS saving all read these codes. The optional online score flow runs each request on its own
 * thread, retries by server result code and reports cancellation through restoreState and
 * returnState.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.mahjong.GameMIDlet;

/**
 * All game, menu and animation state lives in fields shared by tick, handleKeys and paintScreen.
 * screenState picks the screen: 0 play and its banners, 1 pair-removal animation, 2 undo
 * animation, 3 in-game menu, 4 main menu, 5 door transition, 6 splash, 7 and 8 first-run language
 * and sound choice, 9 press-any-key screen, 10 continue or new game, 12 difficulty, 13 options, 14
 * a two-item dialog menu, 15 sound, 16 language, 18 results, 19 scores.
 */
public final class MahjongGame extends GameCanvasBase {
    /**
     * Indexed by languageIndex. The current entry is also the label of the options item that opens
     * language selection, and handleKeys recognizes that item by this text.
     */
    public static final String[] languageNames = new String[]{"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
    public static boolean soundEnabled;
    public static byte languageIndex;
    /**
     * Screen x of board column 0 on layer 0. centerBoard recomputes it for each level, and every
     * board-to-screen formula adds it.
     */
    public static int boardOffsetX = 30;
    /**
     * Set by an arrow press and cleared by its release. While play is active, tick repeats the
     * held direction every 500 ms, checking up, down, left and right in that order.
     */
    public static boolean leftKeyHeld;
    public static boolean rightKeyHeld;
    public static boolean downKeyHeld;
    public static boolean upKeyHeld;
    /**
     * Keeps runGameLoop spinning. Clearing it, from the exit item or when the score link opens,
     * ends the loop after the current pass.
     */
    public static boolean running = false;
    /**
     * Game time in milliseconds relative to startTime, advanced by 80 for each tick.
     */
    public static long gameTime;
    /**
     * Shared by two animations. drawFallingPieces keeps the frame time of its last reveal step
     * here. paintScreen states 1 and 2 first see it reset to 0 and then store their own start time
     * in it, so one animation's value is lost when the other starts.
     */
    public static long fallStartTime;
    /**
     * Last wall-clock second seen. Every per-second counter in tick compares against it, so those
     * counters follow real seconds, not ticks.
     */
    public static long lastSecond;
    /**
     * Game-relative time of the frame being drawn, set once per loop pass.
     */
    public static long frameTime;
    /**
     * Index of the 500 ms step, counted since the last key event, at which auto-repeat last fired.
     * Every key event resets it to 0 along with inputTime.
     */
    public static long lastStepTime;
    public static long inputTime;
    /**
     * Main-menu scroll position and selection remembered on entering screens 14 and 19 and
     * restored on backing out; -1 until first saved.
     */
    public int savedPage = -1;
    public int savedCursor = -1;
    /**
     * 1 to 4 from the difficulty menu, or restored from a save. It picks the level file, indexes
     * pointValues and selects the difficulty label langStrings[16 + difficulty].
     */
    public static byte difficulty = -1;
    /**
     * Round clock shown on the play screen; seconds wraps at 60 into minutes.
     */
    public long seconds = 0L;
    public long minutes = 0L;
    /**
     * Pixel offset into the score list, stepped by 5 per key and clamped in handleKeys.
     */
    public int scrollOffset = 0;
    /**
     * Base of game time. runGameLoop moves it forward so that time lost in stalls is dropped.
     */
    public long startTime = 0L;
    public HighScoreEntry[] highScores;
    /**
     * Row of the player's own entry in highScores; a negative value draws no highlight.
     */
    public int highlightIndex;
    public static MultiTapKeypad keypad = new MultiTapKeypad("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    public int secretIndex = 0;
    /**
     * Characters that, typed in this order, unlock the cheat keys and the longer intro text.
     */
    public char[] secretCode = new char[]{'3', '1', '4', '1', '6'};
    public static boolean secretUnlocked = false;
    /**
     * Number of tiles the level starts with. markTileCells counts it only while it is 0, so a
     * restored game keeps its saved value.
     */
    public int pieceCount = 0;
    /**
     * Number of distinct faces dealt, four copies each; markTileCells sets it to pieceCount / 4.
     */
    public int pairCount = 0;
    public int pairsRemoved = 0;
    /**
     * Tiles still on the board; 0 after a removal means the round is won.
     */
    public int tileCount;
    /**
     * Round number within the current game; the round bonus uses at most 5 of it.
     */
    public int roundCount = -1;
    public int undoCount = 0;
    /**
     * Running game score, capped at 999999 whenever a round's points are added.
     */
    public int totalScore = 0;
    public int roundTotal = 0;
    public static String[] langStrings;
    public static String[] highScoreTexts;
    /**
     * Five score components of the last round: difficulty base, round bonus, pairs, time and undo.
     */
    public int[] roundScores;
    /**
     * Both arrays are handed unchanged to every TextDialog call as its confirm and back button
     * arguments.
     */
    public static final byte[] confirmButton = new byte[]{14, 0, 15, 11};
    public static final byte[] backButton = new byte[]{38, 0, 11, 10};
    /**
     * Loading-bar steps expected and done. paintScreen draws only the bar until done reaches
     * expected.
     */
    public int loadTotal;
    public int loadProgress;
    /**
     * Count-up state of the results screen: the value currently shown and the index of the
     * component being counted.
     */
    public int tallyValue = 0;
    public int tallyIndex = 0;
    /**
     * Top-left cell of the tile under the cursor, or the empty cell the cursor rests on;
     * cursorLayer gives its layer.
     */
    public int cursorCol = 0;
    public int cursorRow = 0;
    /**
     * Cursor position before the latest move started. The empty-cell outline is drawn here on any
     * axis the move did not change.
     */
    public int prevCursorCol = 0;
    public int prevCursorRow = 0;
    /**
     * Raw cell the pointer sits on. Arrows step it one cell at a time, and the cursor then snaps
     * to the tile covering it.
     */
    public int targetCol = 0;
    public int targetRow = 0;
    public int cursorLayer = 0;
    /**
     * Seconds counted in the timed waits of tick (banners, results) before the state moves on.
     */
    public byte timerSeconds = 0;
    /**
     * How many tiles the opening animation has revealed so far.
     */
    public int fallenTileCount = 0;
    /**
     * Highlighted menu row. On the language screens it is also the language index.
     */
    public int selectedIndex = 0;
    /**
     * Top-left cell and layer of the first tile picked for a pair; -1 when nothing is picked.
     */
    public int selectedCol = -1;
    public int selectedRow = -1;
    public int selectedLayer = -1;
    /**
     * Faces still to deal. Each entry is a Short that packs the face code above the low three bits
     * and the copies left in those bits.
     */
    public Vector tileDeck;
    public boolean loading;
    public AnimatedSprite tileSprite;
    public AnimatedSprite particleSprite;
    public AnimatedSprite characterSprite;
    public BitmapFont font;
    public SplashScreen splashScreen;
    /**
     * Five layers of a 10-row by 14-column grid, indexed row * 14 + col. 0 is empty, 1 is a tile
     * position read from the level that has no face yet, 2 is one of the three other cells a tile
     * covers, and 3 or more is a tile's top-left cell whose face code is the value minus 3.
     */
    public byte[][] board = new byte[5][140];
    /**
     * Undo record of the last removed pair: column, row, layer and cell value of each tile. [0] ==
     * -1 means there is nothing to undo, which also hides the undo menu item.
     */
    public short[] lastMoveFrom = new short[4];
    public short[] lastMoveTo = new short[4];
    public String[] menuItems;
    /**
     * Base points per difficulty, indexed directly by difficulty.
     */
    public static final int[] pointValues = new int[]{100, 125, 150, 175, 200};
    /**
     * First menu row drawn and number of rows drawn. On the results screen visibleCount instead
     * counts finished count-up stages from 0 to 7.
     */
    public int scrollIndex = 0;
    public int visibleCount;
    public TextDialog dialog;
    /**
     * Starts on the splash screen.
     */
    public int screenState = 6;
    /**
     * What follows the current flow: -1 nothing, 0 sound screen opened from the in-game menu, 4
     * round won, 9 game over, 5 score list reached after game over.
     */
    public int pendingAction = -1;
    /**
     * restoreState writes this value back when a high-score flow is cancelled. dialogActive
     * decides whether it goes into screenState or subState.
     */
    public int returnState = -1;
    public boolean dialogActive;
    public int subState = 0;
    /**
     * Animation index handed to the character sprite on the intro screen.
     */
    public static int animFrame;
    /**
     * Horizontal shift of each door leaf; 0 means closed.
     */
    public int slideOffset = 0;
    /**
     * Character's x position. It starts at the right screen edge (176) and walks left.
     */
    public int characterX = 176;
    public int characterBob = 0;
    public Image cursorImage;
    public Image ornamentImage;
    public static Image buttonsImage;
    public Image frontImage;
    public Image menuBackground;
    public Image transparencyImage;
    public Image splashImage;
    public Image frameImage;
    public Image doorImage;
    public Image logoPwImage;
    public Image logoZedImage;
    public Image blueDarkImage;
    public Image blueLightImage;
    public Image bluePlayImage;
    /**
     * Track last started. playTrack resets it to -1 after about a minute of ticks so the same
     * track starts again.
     */
    public static int lastTrack = -1;
    /**
     * Milliseconds counted for the current track, 80 per playTrack call while sound is on.
     */
    public static long musicTimer;
    /**
     * Sound handles for the two loaded tracks; the third slot stays -1.
     */
    public static int[] midiTrackIds = new int[]{-1, -1, -1};
    public static GameMIDlet midlet;
    /**
     * 1 or 2, choosing which score list the server returns; writeRequestType forces any other
     * value to 1.
     */
    public int requestType;
    // Ключ XTEA
    public static int[] xteaKey = new int[]{0, 0, 0, 0};
    public String aliasName;
    public Random random = new Random();

    /**
     * Запись таблицы рекордов.
     */
    static final class HighScoreEntry {
        /**
         * Position shown in the list: normally the row number, but on an overflow row it is the
         * player's own rank.
         */
        public int rank;
        public String initials;
        public String playerName;
        public int score;
    }

    public MahjongGame(GameMIDlet midlet) {
        // Reseeds the generator from the clock so deals differ between sessions. The static midlet
        // reference is used later for exit and platform calls.
        this.random = new Random(System.currentTimeMillis());
        MahjongGame.midlet = midlet;
    }

    /**
     * High-score flows call this when the user backs out. They set returnState and dialogActive
     * first, and afterwards detect cancellation by checking whether screenState or subState now
     * equals returnState.
     */
    private void restoreState() {
        if(this.dialogActive) {
            this.screenState = this.returnState;
            return;
        }

        this.subState = this.returnState;
    }

    private static void saveAlias() {
        GameMIDlet.saveAlias();
    }

    /**
     * Вызов диалогового окна для ввода имени пользователя.
     * Если пользователь ввел имя — отправляет запрос,
     * иначе восстанавливает предыдущее состояние.
     */
    private void promptPlayerName(StringBuffer buffer, String[] texts, BitmapFont dialogFont, int color, byte[] confirmButton, byte[] backButton, Image image) {
        this.aliasName = TextDialog.readText(texts[5], dialogFont, color, image, confirmButton, backButton, this, 3, 8);
        if(!this.aliasName.equals("")) {
            this.sendPlayerName(buffer, texts, dialogFont, color, confirmButton, backButton, image);
            return;
        }

        this.restoreState();
    }

    /**
     * Формирует запрос для отправки рекорда.
     */
    private void writeSubmitRequest(DataOutputStream out) throws IOException {
        out.writeByte(1);
        ScoreConnection.prepare();
        out.writeByte(ScoreConnection.gameId);
        out.writeByte(ScoreConnection.versionId);
        out.writeLong(ScoreConnection.timestamp);
        out.writeByte(3);
        out.writeInt(this.totalScore);
        out.writeInt(this.roundCount);
        out.writeByte(5);
    }

    /**
     * Записывает запрос списка рекордов с типом запроса.
     */
    private void writeRequestType(DataOutputStream out) throws IOException {
        out.writeByte(2);
        if(this.requestType != 1 && this.requestType != 2) {
            this.requestType = 1;
            System.out.println("requestType err");
        }

        out.writeByte(this.requestType);
        out.writeByte(5);
    }

    /**
     * Читает список рекордов из сетевого потока.
     */
    private void readHighScores(DataInputStream stream, ScoreConnection request) throws IOException {
        byte count;
        if((count = stream.readByte()) == 0) {
            this.highScores = new HighScoreEntry[0];
        }

        if(count != 0) {
            int playerRank = stream.readInt();
            this.highlightIndex = playerRank - 1;
            this.highScores = new HighScoreEntry[count];

            for(int i = 0; i < this.highScores.length; ++i) {
                this.highScores[i] = new HighScoreEntry();
                this.highScores[i].rank = i + 1;
                this.highScores[i].playerName = ScoreConnection.readString(request.input);
                byte[] initials = new byte[3];
                stream.read(initials);
                this.highScores[i].initials = new String(initials);
                this.highScores[i].score = stream.readInt();
                stream.readInt();
            }

            // When the player ranks outside the returned list, the last row shows the player's
            // rank instead. With count 10 and rank 57, the tenth row reads 57 and becomes the
            // highlighted row.
            if(playerRank > count) {
                this.highScores[count - 1].rank = playerRank;
                this.highlightIndex = count - 1;
            }
        }
    }

    /**
     * Формирует зашифрованную ссылку с кодом игрока и открывает её через platformRequest.
     */
    private static void openScoreUrl() throws Exception {
        try {
            int code = Integer.parseInt(ScoreConnection.playerCode.substring(0, 3));
            byte[] codeBytes = hexToBytes(ScoreConnection.playerCode.substring(3));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(code);
            out.write(codeBytes);
            out.write(6);
            out.write(1);
            out.writeInt(1001);
            // Encryption pads to whole 8-byte blocks, so the hex string length is always a
            // multiple of 16 characters.
            String data = bytesToHex(encryptBlocks(buffer.toByteArray()), false);
            midlet.platformRequest(ScoreConnection.baseUrl(1) + "?dat=" + data);
            running = false;
            midlet.active = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Переводит строку HEX в массив байтов.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];

        for(int i = 0; i < bytes.length; ++i) {
            int pos = i * 2;
            bytes[i] = (byte)Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }

        return bytes;
    }

    /**
     * Шифрует массив байтов алгоритмом XTEA блоками по 8 байт.
     */
    private static byte[] encryptBlocks(byte[] data) {
        int blocks = data.length / 8;
        if(data.length % 8 > 0) {
            ++blocks;
        }

        byte[] padded;
        byte[] result = new byte[(padded = new byte[blocks * 8]).length];
        System.arraycopy(data, 0, padded, 0, data.length);

        for(int i = 0; i < blocks; ++i) {
            System.arraycopy(xteaBlock(padded, i * 8, false), 0, result, i * 8, 8);
        }

        return result;
    }

    /**
     * Реализация шифрования/дешифрования по алгоритму XTEA.
     */
    private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
        int v0 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset++] << 24;
        int v1 = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset] << 24;
        int rounds = 32;
        if(!decrypt) {
            int sum = 0;

            while(rounds-- > 0) {
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
                sum -= 1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
            }
        } else {
            // Decryption undoes the half-rounds in reverse order, stepping sum the opposite way.
            int sum = -957401312;

            while(rounds-- > 0) {
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
            }
        }

        byte[] block;
        (block = new byte[8])[0] = (byte)v0;
        block[1] = (byte)(v0 >>> 8);
        block[2] = (byte)(v0 >>> 16);
        block[3] = (byte)(v0 >>> 24);
        block[4] = (byte)v1;
        block[5] = (byte)(v1 >>> 8);
        block[6] = (byte)(v1 >>> 16);
        block[7] = (byte)(v1 >>> 24);
        return block;
    }

    /**
     * Преобразует массив байтов в строку HEX.
     */
    private static String bytesToHex(byte[] bytes, boolean withSpaces) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);

        for(int i = 0; i < bytes.length; ++i) {
            int v;
            if((v = bytes[i] & 255) < 16) {
                sb.append('0');
            }

            sb.append(Integer.toHexString(v));
            if(withSpaces) {
                sb.append(' ');
            }
        }

        return sb.toString().toUpperCase();
    }

    /**
     * Читает сохранённый псевдоним; если его нет, запрашивает его у сервера.
     */
    private void fetchAlias(StringBuffer buffer, String[] texts, BitmapFont dialogFont, int color, byte[] confirmButton, byte[] backButton, Image image) {
        DataInputStream stored;
        if((stored = readRecordStream("Alias")) != null) {
            try {
                String alias = stored.readUTF();
                GameMIDlet.playerName = new StringBuffer(alias);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A name that is still empty after reading the record means none has been saved yet.
        if(GameMIDlet.playerName.toString().equals("")) {
            if(TextDialog.showChoice(highScoreTexts[2], true, dialogFont, 16777215, 1, buttonsImage, confirmButton, backButton, GameMIDlet.game) == 2) {
                this.restoreState();
                return;
            }

            try {
                boolean done = false;

                while(!done) {
                    // A new request and a new thread are created for every attempt.
                    ScoreConnection request = new ScoreConnection(3, new ByteArrayOutputStream());
                    Thread thread;
                    (thread = new Thread(request)).start();
                    TextDialog.showWhileWaiting(texts[8], true, dialogFont, color, thread, GameMIDlet.game);
                    if(request.resultCode == 0) {
                        // Setting done ends the loop once promptPlayerName returns; the continue
                        // only skips the second set of close calls below.
                        done = true;
                        buffer.delete(0, buffer.length());
                        if(request.input != null) {
                            request.input.close();
                        }

                        if(request.conn != null) {
                            request.conn.close();
                        }

                        System.gc();
                        this.promptPlayerName(GameMIDlet.playerName, highScoreTexts, dialogFont, 16777215, confirmButton, backButton, this.ornamentImage);
                        continue;
                    }

                    done = this.handleConnectionResult(buffer, request, texts, dialogFont, color, confirmButton, backButton, image);
                    if(request.input != null) {
                        request.input.close();
                    }

                    if(request.conn != null) {
                        request.conn.close();
                    }

                    System.gc();
                }
            } catch (Exception e) {
                TextDialog.showChoice("-6: " + texts[7], true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
            }
        }
    }

    /**
     * Отправляет имя пользователя на сервер.
     */
    private void sendPlayerName(StringBuffer buffer, String[] texts, BitmapFont dialogFont, int color, byte[] confirmButton, byte[] backButton, Image image) {
        try {
            boolean done = false;

            while(!done) {
                ScoreConnection request = new ScoreConnection(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                // The body is written before the thread starts.
                request.output.write(this.aliasName.getBytes());
                thread.start();
                TextDialog.showWhileWaiting(texts[6], true, dialogFont, color, thread, GameMIDlet.game);
                if(request.resultCode == 0) {
                    buffer.delete(0, buffer.length());
                    buffer.insert(0, this.aliasName);
                    saveAlias();
                    done = true;
                } else {
                    done = this.handleConnectionResult(buffer, request, texts, dialogFont, color, confirmButton, backButton, image);
                }

                if(request.input != null) {
                    request.input.close();
                }

                if(request.conn != null) {
                    request.conn.close();
                }

                System.gc();
            }
        } catch (Exception e) {
            TextDialog.showChoice("-6: " + texts[7], true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
        }
    }

    /**
     * Отправляет результат игрока на сервер и читает список рекордов.
     */
    private void submitScore(StringBuffer buffer, String[] texts, BitmapFont dialogFont, int color, byte[] confirmButton, byte[] backButton, Image image) {
        try {
            boolean done = false;

            while(!done) {
                ScoreConnection request = new ScoreConnection(0, new ByteArrayOutputStream());
                try {
                    Thread thread = new Thread(request);
                    DataOutputStream out = new DataOutputStream(request.output);
                    this.writeSubmitRequest(out);
                    thread.start();
                    TextDialog.showWhileWaiting(texts[6], true, dialogFont, color, thread, GameMIDlet.game);
                    out.close();
                    if(request.resultCode == 0) {
                        this.readHighScores(new DataInputStream(request.input), request);
                        done = true;
                    } else {
                        done = this.handleConnectionResult(buffer, request, texts, dialogFont, color, confirmButton, backButton, image);
                    }
                } finally {
                    if(request.input != null) {
                        request.input.close();
                    }

                    if(request.conn != null) {
                        request.conn.close();
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            TextDialog.showChoice("-6: " + texts[7], true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
            this.restoreState();
        }
    }

    /**
     * Формирует и отправляет запрос списка рекордов.
     */
    private void fetchHighScores(StringBuffer buffer, String[] texts, BitmapFont dialogFont, int color, byte[] confirmButton, byte[] backButton, Image image) {
        try {
            boolean done = false;

            while(!done) {
                ScoreConnection request = new ScoreConnection(1, new ByteArrayOutputStream());
                try {
                    Thread thread = new Thread(request);
                    DataOutputStream out = new DataOutputStream(request.output);
                    this.writeRequestType(out);
                    thread.start();
                    TextDialog.showWhileWaiting(texts[6], true, dialogFont, color, thread, GameMIDlet.game);
                    out.close();
                    if(request.resultCode == 0) {
                        DataInputStream in = new DataInputStream(request.input);
                        if(request.resultCode == 0) {
                            this.readHighScores(in, request);
                        } else {
                            this.handleConnectionResult(buffer, request, texts, dialogFont, color, confirmButton, backButton, image);
                        }

                        done = true;
                    } else {
                        done = this.handleConnectionResult(buffer, request, texts, dialogFont, color, confirmButton, backButton, image);
                    }
                } finally {
                    if(request.input != null) {
                        request.input.close();
                    }

                    if(request.conn != null) {
                        request.conn.close();
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            TextDialog.showChoice("-6: " + texts[7], true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
            this.restoreState();
        }
    }

    /**
     * Обрабатывает результат соединения и выбирает действие.
     */
    private boolean handleConnectionResult(StringBuffer buffer, ScoreConnection request, String[] texts, BitmapFont dialogFont, int color, byte[] confirmButton, byte[] backButton, Image image) throws Exception {
        switch(request.resultCode) {
            case 1:
                TextDialog.showChoice(texts[9], true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
                this.restoreState();
                return true;
            case 2:
                TextDialog.showChoice(texts[10], true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
                this.promptPlayerName(buffer, texts, dialogFont, color, confirmButton, backButton, image);
                return true;
            case 3: {
                // The suggestion is upper-cased before it is shown and used.
                String suggested = ScoreConnection.readString(request.input).toUpperCase();
                if(TextDialog.showChoice(texts[11] + " " + suggested, true, dialogFont, color, 1, image, confirmButton, backButton, GameMIDlet.game) == 2) {
                    this.promptPlayerName(buffer, texts, dialogFont, color, confirmButton, backButton, image);
                    return true;
                }

                this.aliasName = suggested;
                break;
            }
            case 4: {
                String assigned = ScoreConnection.readString(request.input).toUpperCase();
                TextDialog.showChoice(texts[13] + " " + assigned, true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
                buffer.delete(0, buffer.length());
                buffer.insert(0, assigned);
                saveAlias();
                return true;
            }
            case 5:
                TextDialog.showChoice(texts[12], true, dialogFont, color, 0, image, confirmButton, backButton, GameMIDlet.game);
                this.aliasName = "";
                this.restoreState();
                return true;
            case 6:
                // The first byte still unread on the input is shown as a signed error number in
                // front of the message.
                if(TextDialog.showChoice(String.valueOf((byte)request.input.read()) + ": " + texts[7] + ". " + texts[14], true, dialogFont, color, 1, image, confirmButton, backButton, GameMIDlet.game) == 2) {
                    this.aliasName = "";
                    this.restoreState();
                    return true;
                }
                break;
            case 7:
                if(TextDialog.showChoice(texts[1], true, dialogFont, color, 1, image, confirmButton, backButton, GameMIDlet.game) == 1) {
                    buffer.delete(0, buffer.length());
                    saveAlias();
                    this.promptPlayerName(buffer, texts, dialogFont, color, confirmButton, backButton, image);
                } else {
                    this.aliasName = "";
                    buffer.delete(0, buffer.length());
                    saveAlias();
                    this.restoreState();
                }

                return true;
            default:
                if(TextDialog.showChoice(texts[7] + ". " + texts[14], true, dialogFont, color, 1, image, confirmButton, backButton, GameMIDlet.game) == 2) {
                    this.aliasName = "";
                    this.restoreState();
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Подготавливает список плиток для генерации уровня.
     */
    private void buildTileDeck() {
        boolean[] used = new boolean[42];

        for(int i = 0; i < this.pairCount; ++i) {
            // nextInt() % 42 lies between -41 and 41, and negating a negative value gives 0 to 41.
            int rnd = this.random.nextInt() % 42;
            int tile = rnd < 0 ? rnd * -1 : rnd;

            while(used[tile]) {
                tile = (tile + 1) % 42;
            }

            used[tile] = true;
            if(24 <= tile && tile <= 27) {
                for(int j = 24; j <= 27; ++j) {
                    used[j] = true;
                }
            }

            if(38 <= tile && tile <= 41) {
                for(int j = 38; j <= 41; ++j) {
                    used[j] = true;
                }
            }
        }

        this.tileDeck = new Vector(this.pairCount);

        for(int i = 0; i < this.pairCount; ++i) {
            int rnd = this.random.nextInt() % 42;
            int tile = rnd < 0 ? rnd * -1 : rnd;

            while(!used[tile]) {
                tile = (tile + 1) % 42;
            }

            // A group is stored once under its first code and all four members are unmarked, so
            // its four dealt copies become the four different faces of the group.
            if(24 <= tile && tile <= 27) {
                tile = 24;

                for(int j = 24; j <= 27; ++j) {
                    used[j] = false;
                }
            } else if(38 <= tile && tile <= 41) {
                tile = 38;

                for(int j = 38; j <= 41; ++j) {
                    used[j] = false;
                }
            } else {
                used[tile] = false;
            }

            // код плитки в старших битах, число оставшихся копий в младших трёх
            this.tileDeck.addElement(new Short((short)((tile << 3) + 4)));
        }

        // Four tiles per face; this must equal the number of positions fillBoard will fill.
        this.tileCount = this.pairCount * 4;
    }

    /**
     * Извлекает случайный код плитки из колоды.
     */
    private short nextTileCode() {
        int rnd = this.random.nextInt() % this.tileDeck.size();
        int index = rnd < 0 ? rnd * -1 : rnd;
        short entry = ((Short)this.tileDeck.elementAt(index)).shortValue();
        int copies = entry & 7;
        short tile = (short)(entry >> 3 != 24 && entry >> 3 != 38 ? entry >> 3 : (entry >> 3) + (copies - 1));
        if(--copies > 0) {
            this.tileDeck.setElementAt(new Short((short)(entry - 1)), index);
        } else {
            this.tileDeck.removeElementAt(index);
        }

        return tile;
    }

    /**
     * Заполняет игровую доску плитками.
     */
    private void fillBoard() {
        this.buildTileDeck();

        for(int layer = 4; layer >= 0; --layer) {
            for(int diag = 0; diag < 23; ++diag) {
                for(int col = diag > 10 ? diag - 10 : 0; diag - col >= 0 && col < 13; ++col) {
                    // The diagonal loop already bounds col; the extra tests keep the row within 0
                    // to 8, where a tile's 2x2 block still fits.
                    if(diag - col >= 0 && col >= 0 && diag - col < 9 && col < 14 && this.board[layer][(diag - col) * 14 + col] == 1) {
                        this.board[layer][(diag - col) * 14 + col] = (byte)(this.nextTileCode() + 3);
                    }
                }
            }
        }
    }

    /**
     * Возвращает поток данных для чтения из записи RMS.
     */
    private static DataInputStream readRecordStream(String name) {
        DataInputStream stream = null;

        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore(name, false)).enumerateRecords(null, null, false).nextRecord();
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            stream = new DataInputStream(bytes);
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return stream;
    }

    /**
     * Возвращает поток данных для чтения первой записи RMS (хранилище не закрывается).
     */
    public static DataInputStream openRecordStream(String name) {
        try {
            RecordEnumeration records = RecordStore.openRecordStore(name, false).enumerateRecords(null, null, false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
            return new DataInputStream(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Читает сохранённое время партии в секундах.
     */
    private static long loadElapsedSeconds() {
        int savedMinutes = 0;
        int savedSeconds = 0;

        try {
            DataInputStream stream;
            savedMinutes = (stream = openRecordStream("status.dat")).read();
            savedSeconds = stream.read();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return savedMinutes * 60 + savedSeconds;
    }

    /**
     * Загружает игровое состояние из RMS записи.
     */
    private void loadGameState() {
        try {
            DataInputStream stream = openRecordStream("status.dat");
            this.minutes = stream.read();
            this.seconds = stream.read();
            this.pairCount = stream.read();
            this.pieceCount = stream.read();
            this.tileCount = stream.read();
            this.pairsRemoved = stream.read();
            // Written as one byte and read back as 0 to 255, so difficulties 1 to 4 survive
            // unchanged.
            difficulty = (byte)stream.read();
            this.roundCount = stream.read();
            this.totalScore = stream.readInt();
            int count = stream.read();

            for(int i = 0; i < count; ++i) {
                int layer = stream.read();
                int row = stream.read();
                int col = stream.read();
                int value = stream.read();
                this.board[layer][row * 14 + col] = (byte)value;
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Сохраняет выбранный язык интерфейса в RMS запись.
     */
    private static void saveLanguage(int language) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            new DataOutputStream(buffer).write(language);
            writeRecord("languague.dat", buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Сохраняет игровой процесс во временную RMS запись.
     */
    private void saveGameState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).write((int)this.minutes);
            out.write((int)this.seconds);
            out.write(this.pairCount);
            out.write(this.pieceCount);
            out.write(this.tileCount);
            out.write(this.pairsRemoved);
            out.write(difficulty);
            out.write(this.roundCount);
            out.writeInt(this.totalScore);
            // The count is written with write(), which keeps its low 8 bits, so up to 255 tiles
            // round-trip through read(). It is counted in a first pass because it must come before
            // the entries.
            byte count = 0;

            for(int layer = 0; layer < 5; ++layer) {
                for(int row = 0; row < 10; ++row) {
                    for(int col = 0; col < 14; ++col) {
                        if(this.board[layer][row * 14 + col] >= 3) {
                            ++count;
                        }
                    }
                }
            }

            out.write(count);

            for(int layer = 0; layer < 5; ++layer) {
                for(int row = 0; row < 10; ++row) {
                    for(int col = 0; col < 14; ++col) {
                        if(this.board[layer][row * 14 + col] >= 3) {
                            out.write(layer);
                            out.write(row);
                            out.write(col);
                            out.write(this.board[layer][row * 14 + col]);
                        }
                    }
                }
            }

            writeRecord("status.dat", buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Проверяет, есть ли записи в хранилище RMS.
     */
    public static boolean recordExists(String name) {
        boolean exists = false;

        try {
            RecordStore store;
            exists = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false).hasNextElement();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    /**
     * Удаляет все записи хранилища RMS.
     */
    private static void clearRecords(String name) {
        try {
            RecordStore store;
            RecordEnumeration records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false);

            while(records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Заменяет содержимое хранилища RMS одной записью.
     */
    public static void writeRecord(String name, ByteArrayOutputStream data) {
        try {
            RecordStore store;
            RecordEnumeration records = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false);

            while(records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }

            byte[] bytes = data.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Помечает ячейки, занятые плитками 2×2, и при необходимости считает плитки.
     */
    private void markTileCells() {
        int count = 0;

        for(int layer = 0; layer < 5; ++layer) {
            for(int row = 0; row < 9; ++row) {
                for(int col = 0; col < 13; ++col) {
                    if(this.board[layer][row * 14 + col] == 1 || this.board[layer][row * 14 + col] >= 3) {
                        ++count;
                        this.board[layer][(row + 1) * 14 + col] = 2;
                        this.board[layer][(row + 1) * 14 + col + 1] = 2;
                        this.board[layer][row * 14 + col + 1] = 2;
                    }
                }
            }
        }

        if(this.pieceCount == 0) {
            this.pieceCount = count;
            this.pairCount = count / 4;
        }
    }

    /**
     * Загружает данные уровня из файла.
     */
    private void loadLevelData(String name) {
        byte[] data = ResourceLoader.getInstance().readBytes(name);
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(bytes);

        try {
            for(int layer = 0; layer < 5; ++layer) {
                for(int row = 0; row < 12; ++row) {
                    // Rows 10 and 11 are still read so that the stream stays aligned with the next
                    // layer.
                    short bits = stream.readShort();
                    if(row < 10) {
                        for(int col = 0; col < 14; ++col) {
                            this.board[layer][row * 14 + col] = (byte)(bits >> col & 1);
                        }
                    }
                }
            }

            this.markTileCells();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Загружает уровень и подготавливает плитки.
     */
    private void loadLevel(String name) {
        this.loadLevelData(name);
        this.fillBoard();
    }

    /**
     * Рисует экранные кнопки в нижних углах.
     */
    private static void drawArrowButtons(Graphics g, boolean left, boolean rightSmall, boolean right) {
        if(left) {
            g.setClip(2, 195, 15, 11);
            g.drawImage(buttonsImage, -12, 195, 20);
        }

        if(right) {
            g.setClip(160, 194, 14, 12);
            g.drawImage(buttonsImage, 160, 194, 20);
        } else if(rightSmall) {
            g.setClip(163, 198, 11, 7);
            g.drawImage(buttonsImage, 135, 198, 20);
        }

        g.setClip(0, 0, 176, 208);
    }

    /**
     * Рисует левую экранную кнопку.
     */
    private static void drawLeftArrow(Graphics g, int x, int y) {
        g.setClip(x + 7, y - 3 - 11 - 1, 15, 11);
        g.drawImage(buttonsImage, x + 7 - 14, y - 3 - 11 - 0 - 1, 20);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Рисует правую экранную кнопку.
     */
    private static void drawRightArrow(Graphics g, int x, int y, int width) {
        g.setClip(x + width - 1 - 14 - 7, y - 3 - 12, 14, 12);
        g.drawImage(buttonsImage, x + width - 1 - 14 - 7 - 0, y - 3 - 12 - 0, 20);
    }

    /**
     * Рисует малую правую экранную кнопку.
     */
    private static void drawSmallRightArrow(Graphics g, int x, int y, int width) {
        g.setClip(x + width - 14 - 7, y - 3 - 7 - 1, 11, 7);
        g.drawImage(buttonsImage, x + width - 14 - 7 - 28, y - 3 - 7 - 1 - 0, 20);
    }

    /**
     * Рисует значки на верхней панели.
     */
    private void drawCorners(Graphics g) {
        g.setClip(10, 8, 14, 9);
        g.drawImage(this.frontImage, 10, 8, 20);
        g.setClip(86, 8, 14, 9);
        g.drawImage(this.frontImage, 72, 8, 20);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Отображает экран меню, рисует панели, кнопки, текст и курсор выбора.
     */
    private void drawMenuScreen(Graphics g, int x, int y, int width) {
        for(int row = 0; row <= 26; ++row) {
            for(int col = 0; col <= 22; ++col) {
                g.drawImage(this.transparencyImage, col * 8, row * 8, 20);
            }
        }

        // Subtraction binds tighter than >>, so this is (208 - panel height) / 2.
        int top = 208 - (22 * this.visibleCount + 11 + 23) >> 1;
        this.drawPanel(g, (byte)0, x, top, width, 23);
        // The body starts one pixel above the title's bottom edge so their borders overlap.
        this.drawPanelAt(g, (byte)1, x, top + 23 - 1, width, 22 * this.visibleCount + 11);
        drawRightArrow(g, 0, 208, 176);
        drawLeftArrow(g, 0, 208);
        g.setClip(0, 0, 176, 208);
        this.font.drawString(g, langStrings[8], x + (width >> 1), top + 11, 3);
        this.drawCursorFrame(g, x, top, width);

        for(int i = 0; i < this.visibleCount && i < this.menuItems.length; ++i) {
            this.font.drawString(g, this.menuItems[this.scrollIndex + i], x + (width >> 1), top + 7 + 32 + i * 22, 3);
        }
    }

    /**
     * Заменяет все вхождения подстроки.
     */
    private static String replaceAll(String text, String target, String replacement) {
        if(text.length() == 0) {
            return text;
        }

        int length;
        if((length = target.length()) == 0) {
            return text;
        }

        StringBuffer buffer = new StringBuffer();
        int index;

        for(; (index = text.indexOf(target)) != -1; text = text.substring(index + length)) {
            if(index != 0) {
                buffer.append(text.substring(0, index - length + target.length()) + replacement);
            } else {
                buffer.append(replacement);
            }
        }

        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Загружает текстовый ресурс и возвращает массив строк.
     */
    private static String[] loadStringTable(String name) {
        String text = new String(ResourceLoader.getInstance().readBytes(name));
        LineReader reader;
        String[] lines = new String[(reader = new LineReader(text, '\n')).lineCount];

        for(int i = 0; i < lines.length; ++i) {
            lines[i] = reader.nextLine();
            lines[i] = replaceAll(lines[i], "¬", "\n");
            if(lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }

        return lines;
    }

    /**
     * Устанавливает язык по индексу и загружает соответствующие ресурсы.
     */
    public final void setLanguage(int language) {
        // Indexes 0 to 4 load the matching UI and high-score string files; while loading, each
        // language adds three progress steps. Any other index changes nothing.
        switch(language) {
            case 0:
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                langStrings = loadStringTable("langen.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                highScoreTexts = loadStringTable("HighScoresen.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }
                return;
            case 1:
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                langStrings = loadStringTable("langfr.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                highScoreTexts = loadStringTable("HighScoresfr.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }
                return;
            case 2:
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                langStrings = loadStringTable("langde.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                highScoreTexts = loadStringTable("HighScoresde.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }
                return;
            case 3:
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                langStrings = loadStringTable("langit.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                highScoreTexts = loadStringTable("HighScoresit.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }
                return;
            case 4:
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                langStrings = loadStringTable("langes.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }

                highScoreTexts = loadStringTable("HighScoreses.dat");
                if(this.loading) {
                    ++this.loadProgress;
                    this.paintGameFrame();
                    GameCanvasBase.canvas.serviceRepaints();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Формирует список пунктов меню для заданного экрана.
     */
    public final String[] getMenuItems(int menu) {
        if(menu == 4) {
            this.scrollIndex = 0;
            this.visibleCount = 4;
            // The item that opens the score list (langStrings[3]) needs ScoreConnection.online,
            // and the item that opens the score link (langStrings[4]) needs ScoreConnection.ready.
            if(ScoreConnection.online && ScoreConnection.ready) {
                return new String[]{langStrings[1], langStrings[2], langStrings[3], langStrings[4], langStrings[5], langStrings[6], langStrings[7]};
            }

            if(ScoreConnection.online || ScoreConnection.ready) {
                if(ScoreConnection.online) {
                    return new String[]{langStrings[1], langStrings[2], langStrings[3], langStrings[5], langStrings[6], langStrings[7]};
                }

                return new String[]{langStrings[1], langStrings[2], langStrings[4], langStrings[5], langStrings[6], langStrings[7]};
            }

            return new String[]{langStrings[1], langStrings[2], langStrings[5], langStrings[6], langStrings[7]};
        } else if(menu == 3) {
            // Without an undo record the undo item (langStrings[9]) is left out.
            if(this.lastMoveFrom[0] == -1) {
                this.scrollIndex = 0;
                this.visibleCount = 3;
                return new String[]{langStrings[15], langStrings[10], langStrings[13]};
            }

            this.scrollIndex = 0;
            this.visibleCount = 3;
            return new String[]{langStrings[15], langStrings[9], langStrings[10], langStrings[13]};
        } else if(menu == 7) {
            this.scrollIndex = 0;
            this.visibleCount = 3;
            return new String[]{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"};
        } else if(menu == 8) {
            this.scrollIndex = 0;
            this.visibleCount = 2;
            return new String[]{langStrings[11], langStrings[12]};
        } else if(menu == 10) {
            this.scrollIndex = 0;
            this.visibleCount = 2;
            return new String[]{langStrings[15], langStrings[14]};
        } else if(menu == 12) {
            this.scrollIndex = 0;
            this.visibleCount = 3;
            return new String[]{langStrings[17], langStrings[18], langStrings[19], langStrings[20]};
        } else if(menu == 13) {
            this.scrollIndex = 0;
            this.visibleCount = 2;
            return new String[]{langStrings[10], languageNames[languageIndex]};
        } else if(menu == 14) {
            this.scrollIndex = 0;
            this.visibleCount = 2;
            return new String[]{langStrings[21], langStrings[22]};
        } else if(menu == 18) {
            this.scrollIndex = 0;
            this.visibleCount = 0;
            // Seven result labels. The difficulty label is langStrings[16 + difficulty], and the
            // time reads minutes:seconds with seconds padded, e.g. 4:07. visibleCount starts at 0
            // because it serves as the count-up stage counter.
            return new String[]{langStrings[17 + difficulty - 1] + ":", langStrings[50] + " (" + this.roundCount + "):", langStrings[51] + " (" + this.pairsRemoved + "):", langStrings[52] + " (" + this.minutes + ":" + (this.seconds > 9L ? String.valueOf(this.seconds) : "0" + String.valueOf(this.seconds)) + ")", langStrings[9] + " (" + this.undoCount + "):", langStrings[53] + ":", langStrings[54] + ":"};
        } else if(menu == 19) {
            this.scrollIndex = 0;
            this.visibleCount = 2;
            return new String[]{langStrings[56], langStrings[55]};
        } else {
            return null;
        }
    }

    /**
     * Отображает полосу загрузки во время подготовки ресурсов или сцены.
     */
    private void drawLoadingBar(Graphics g) {
        g.setColor(0);
        g.fillRect(24, 194, 128, 8);
        g.setColor(13423158);
        g.drawRect(25, 195, 125, 5);
        g.fillRect(27, 197, this.loadProgress * (122 / this.loadTotal), 2);
    }

    /**
     * Рисует фон и заставку.
     */
    public final void drawSplash(Graphics g) {
        g.drawImage(this.menuBackground, 0, 0, 20);
        g.drawImage(this.splashImage, 88, 5, 17);
    }

    /**
     * Рисует панель меню с заголовком и текстовыми пунктами.
     */
    private void drawMenuPanel(Graphics g, int x, int flag, int width, boolean drawBackground, boolean leftButton, boolean rightButton, String title) {
        if(flag != 0 && drawBackground) {
            g.drawImage(this.menuBackground, 0, 0, 20);
            g.drawImage(this.splashImage, 88, 5, 17);
        }

        int top = (123 - (22 * this.visibleCount + 11 + 23) >> 1) + 73;
        this.drawPanel(g, (byte)0, x, top, width, 23);
        this.drawPanelAt(g, (byte)1, x, top + 23 - 1, width, 22 * this.visibleCount + 11);
        drawArrowButtons(g, leftButton, false, rightButton);
        this.drawCursorFrame(g, x, top, width);
        this.font.drawString(g, title, x + (width >> 1), top + 11, 3);

        for(int i = 0; i < this.visibleCount && i < this.menuItems.length; ++i) {
            this.font.drawString(g, this.menuItems[this.scrollIndex + i], x + (width >> 1), top + 7 + 32 + i * 22, 3);
        }
    }

    /**
     * Рисует таблицу рекордов игрока и позволяет прокручивать список.
     */
    private void drawScoreBoard(Graphics g, int flag, boolean drawBackground, String title) {
        if(flag != 0 && drawBackground) {
            g.drawImage(this.menuBackground, 0, 0, 20);
            g.drawImage(this.splashImage, 88, 5, 17);
        }

        this.drawPanel(g, (byte)0, 5, 63, 166, 23);
        this.drawPanelAt(g, (byte)1, 5, 85, 166, 100);
        drawArrowButtons(g, true, false, false);
        g.setColor(0);
        g.fillRect(154, 101, 5, 68);
        g.setColor(13423158);
        g.fillRect(155, 102, 3, 66);
        int thumb = this.highScores.length > 0 ? 4864 / (this.highScores.length * 2 * (this.font.ascent + this.font.descent)) : 64;
        g.setColor(9277234);
        int thumbHeight = thumb > 64 ? 64 : thumb;
        int rows;
        // Keeps the divisor above 0: one entry counts as 2 rows, none as 1, otherwise (entries -
        // 1) * 2.
        if(this.highScores.length - 1 == 0) {
            if(this.highScores.length == 0) {
                rows = 1;
            } else {
                rows = this.highScores.length * 2;
            }
        } else {
            rows = (this.highScores.length - 1) * 2;
        }

        // The thumb top moves down from y 103 across the track in proportion to scrollOffset.
        g.fillRect(156, this.scrollOffset * (64 - thumbHeight) / (rows * (this.font.ascent + this.font.descent)) + 97 + 3 + 1 + 2, 1, thumbHeight);
        g.setColor(-16777216);

        // Two small triangles of three lines each mark the ends of the scrollbar.
        for(int i = 0; i < 3; ++i) {
            int lineX = 154 + (3 - i - 1);
            g.drawLine(lineX, 97 + i, lineX + 5 - (3 - i - 1 << 1) - 1, 97 + i);
        }

        g.setColor(-16777216);

        for(int i = 0; i < 3; ++i) {
            int lineX = 154 + i;
            g.drawLine(lineX, 173 - (3 - i), lineX + 5 - (i << 1) - 1, 173 - (3 - i));
        }

        this.font.drawString(g, title, 88, 74, 3);
        if(this.highScores.length > 0) {
            int highlightTop;
            // The highlight band is 33 pixels tall from the top of the player's row, clipped to
            // the list window. With highlightIndex 2 and scrollOffset 30 it starts at 155 and is
            // cut to 18 pixels. It is filled only when highlightIndex is not negative.
            if((highlightTop = 97 - this.scrollOffset + this.highlightIndex * 2 * 22) < 173) {
                int highlightHeight = 33;
                if(highlightTop < 97) {
                    highlightHeight = highlightTop + 33 - 97;
                    highlightTop = 97;
                }

                if(highlightTop + highlightHeight > 173) {
                    highlightHeight = 173 - highlightTop;
                }

                if(highlightHeight > 0) {
                    g.setClip(16, highlightTop, 137, highlightHeight);
                    g.setColor(7376803);
                    if(this.highlightIndex >= 0) {
                        g.fillRect(0, 0, 176, 208);
                    }
                }
            }

            g.setClip(16, 97, 137, 76);

            for(int i = 0; i < this.highScores.length; ++i) {
                this.font.drawString(g, this.highScores[i].rank + ".", 16, 97 - this.scrollOffset + i * 2 * 22, 20);
                this.font.drawString(g, "" + this.highScores[i].playerName, 137, 97 - this.scrollOffset + i * 2 * 22, 24);
                this.font.drawString(g, "" + this.highScores[i].initials, 16, 97 - this.scrollOffset + (i * 2 + 1) * 22, 20);
                this.font.drawString(g, "" + this.highScores[i].score, 137, 97 - this.scrollOffset + (i * 2 + 1) * 22, 24);
            }
        }
    }

    /**
     * Рисует итоги раунда с постепенным подсчётом очков.
     */
    private void drawRoundResults(Graphics g, int x, int y, int width) {
        int top = 208 - (22 * this.menuItems.length + 11 + 23) >> 1;
        if(this.subState == 2) {
            for(int row = 0; row < 26; ++row) {
                for(int col = 0; col < 22; ++col) {
                    g.drawImage(this.transparencyImage, col * 8, row * 8, 20);
                }
            }

            this.drawPanel(g, (byte)0, x, top, width, 23);
            this.font.drawString(g, langStrings[49], x + (width >> 1), top + 11, 3);
            this.subState = 0;
        }

        this.drawPanelAt(g, (byte)1, x, top + 23 - 1, width, 22 * this.menuItems.length + 11);

        for(int i = 0; i < this.menuItems.length; ++i) {
            this.font.drawString(g, this.menuItems[i], x + 9, top + 7 + 32 + i * 22, 6);
        }

        for(int i = 0; i < this.menuItems.length - 2 && i < this.visibleCount && i < this.tallyIndex; ++i) {
            this.font.drawString(g, "" + this.roundScores[i], x + width - 9, top + 7 + 32 + i * 22, 10);
        }

        // A key press during counting sets visibleCount to 7; this branch then moves tallyIndex to
        // 5 so every component shows at once.
        if(this.subState == 0 && this.visibleCount == 7) {
            this.subState = 1;
            this.tallyIndex = 5;
            return;
        }

        if(this.tallyIndex < 5) {
            this.font.drawString(g, "" + this.tallyValue, x + width - 9, top + 7 + 32 + this.tallyIndex * 22, 10);
            if(this.tallyValue >= this.roundScores[this.tallyIndex]) {
                ++this.visibleCount;
                this.tallyValue = 0;
                ++this.tallyIndex;
            }
        } else if(this.visibleCount == 5 && this.tallyValue >= this.roundTotal) {
            ++this.visibleCount;
            this.tallyValue = 0;
        } else if(this.visibleCount == 6 && this.tallyValue >= this.totalScore) {
            ++this.visibleCount;
            this.subState = 1;
            this.tallyValue = 0;
        }

        if(this.visibleCount == 5) {
            this.font.drawString(g, "" + this.tallyValue, x + width - 9, top + 7 + 32 + (this.menuItems.length - 2) * 22, 10);
        }

        if(this.visibleCount == 6) {
            this.font.drawString(g, "" + this.tallyValue, x + width - 9, top + 7 + 32 + (this.menuItems.length - 1) * 22, 10);
        }

        if(this.visibleCount >= 6) {
            this.font.drawString(g, "" + this.roundTotal, x + width - 9, top + 7 + 32 + (this.menuItems.length - 2) * 22, 10);
        }

        if(this.visibleCount == 7) {
            this.font.drawString(g, "" + this.totalScore, x + width - 9, top + 7 + 32 + (this.menuItems.length - 1) * 22, 10);
        }

        g.setColor(15721099);
        // Separator line between the five components and the two totals.
        g.drawLine(x + 9, 5 + top + 7 + 32 + (this.menuItems.length - 2) * 22 + 2, x + width - 9, 5 + top + 7 + 32 + (this.menuItems.length - 2) * 22 + 2);
    }

    /**
     * Рисует меню выбора языка.
     */
    private void drawLanguageMenu(Graphics g, int x, int y, int width) {
        if(y == 0) {
            y = 208 - (22 * this.visibleCount + 11 + 23) >> 1;
        } else {
            g.drawImage(this.menuBackground, 0, 0, 20);
            g.drawImage(this.splashImage, 88, 5, 17);
        }

        this.drawPanel(g, (byte)0, x, y, width, 23);
        this.drawPanelAt(g, (byte)1, x, y + 23 - 1, width, 22 * this.visibleCount + 11);
        drawArrowButtons(g, true, false, false);
        this.drawCursorFrame(g, x, y, width);
        this.font.drawString(g, languageNames[this.selectedIndex], x + (width >> 1), y + 11, 3);

        for(int i = 0; i < this.visibleCount && i < this.menuItems.length; ++i) {
            this.font.drawString(g, this.menuItems[this.scrollIndex + i], x + (width >> 1), y + 7 + 32 + i * 22, 3);
        }
    }

    /**
     * Рисует нижнюю панель интерфейса.
     */
    public static void drawFooterBar(Graphics g) {
        g.setColor(0);
        g.drawLine(0, 188, 176, 188);
        g.setColor(13423158);
        g.drawLine(0, 189, 176, 189);
        g.setColor(0);
        g.drawLine(0, 190, 176, 190);
        g.setColor(5016645);
        g.fillRect(0, 191, 176, 17);
    }

    /**
     * Рисует кнопку в левом нижнем углу.
     */
    public static void drawLeftIcon(Graphics g) {
        g.setClip(3, 196, 15, 11);
        g.drawImage(buttonsImage, -11, 196, 20);
    }

    /**
     * Рисует кнопку в правом нижнем углу.
     */
    public static void drawRightIcon(Graphics g) {
        g.setClip(159, 195, 14, 12);
        g.drawImage(buttonsImage, 159, 195, 20);
    }

    /**
     * Рисует малую кнопку в правом нижнем углу.
     */
    public static void drawSmallRightIcon(Graphics g) {
        g.setClip(163, 197, 11, 10);
        g.drawImage(buttonsImage, 125, 197, 20);
    }

    /**
     * Рисует счётчики плиток и пар и игровое время.
     */
    private void drawTimer(Graphics g) {
        this.font.drawString(g, "" + this.tileCount, 44, 12, 3);
        this.font.drawString(g, "" + this.pairsRemoved, 132, 12, 3);
        if(this.minutes < 10L) {
            if(this.seconds < 10L) {
                this.font.drawString(g, "0" + this.minutes + ":0" + this.seconds, 88, 195, 3);
            } else {
                this.font.drawString(g, "0" + this.minutes + ":" + this.seconds, 88, 195, 3);
            }
        } else if(this.seconds < 10L) {
            this.font.drawString(g, this.minutes + ":0" + this.seconds, 88, 195, 3);
        } else {
            this.font.drawString(g, this.minutes + ":" + this.seconds, 88, 195, 3);
        }
    }

    /**
     * Рисует рамку вокруг выбранного элемента меню.
     */
    private void drawCursorFrame(Graphics g, int x, int y, int width) {
        int left = x + 8;
        int top = y + 28 + (this.selectedIndex - this.scrollIndex) * 22;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawRect(left, top, 142, 20);
        g.setColor(13423158);
        g.drawRect(left + 1, top + 1, 140, 18);
        g.setColor(0);
        g.drawRect(left + 2, top + 2, 138, 16);
        g.setColor(13423158);
        g.drawLine(left + 3, top + 1, left + 3, top + 21 - 2);
        g.drawLine(left + 143 - 4, top + 1, left + 143 - 4, top + 21 - 2);
        g.setColor(0);
        g.drawLine(left + 4, top + 1, left + 4, top + 21 - 2);
        g.drawLine(left + 143 - 5, top + 1, left + 143 - 5, top + 21 - 2);
        g.setClip(left, top, 7, 5);
        g.drawImage(this.ornamentImage, left - 15, top - 0, 20);
        g.setClip(left + 143 - 7, top, 7, 5);
        g.drawImage(this.ornamentImage, left + 143 - 21 - 7, top - 0, 20);
        g.setClip(left, top + 21 - 5, 7, 5);
        g.drawImage(this.ornamentImage, left - 15, top + 21 - 7 - 5, 20);
        g.setClip(left + 143 - 7, top + 21 - 5, 7, 5);
        g.drawImage(this.ornamentImage, left + 143 - 21 - 7, top + 21 - 7 - 5, 20);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Рисует панель с рамкой из тайлов.
     */
    private void drawPanel(Graphics g, byte style, int x, int y, int width, int height) {
        int columns = width / 8;
        Image image = null;
        if(style == 0) {
            image = this.blueLightImage;
        } else if(style == 1) {
            image = this.blueDarkImage;
        } else if(style == 2) {
            image = this.bluePlayImage;
        }

        for(int i = 0; i < columns; ++i) {
            g.setClip(x + i * 8, y, 8, 8);
            g.drawImage(image, x + i * 8 - 24, y, 20);
            g.setClip(x + i * 8, y + height - 8, 8, 8);
            g.drawImage(image, x + i * 8 - 16, y + height - 8 - 8, 20);
        }

        int rows = height / 8;

        for(int i = 0; i < rows; ++i) {
            g.setClip(x, y + i * 8, 8, 8);
            g.drawImage(image, x - 16, y + i * 8, 20);
            g.setClip(x + width - 8, y + i * 8, 8, 8);
            g.drawImage(image, x + width - 8 - 24, y + i * 8 - 8, 20);
        }

        // Corners are drawn after the edges so they sit on top of them.
        g.setClip(x, y, 8, 8);
        g.drawImage(image, x, y, 20);
        g.setClip(x + width - 8, y, 8, 8);
        g.drawImage(image, x + width - 8 - 8, y, 20);
        g.setClip(x, y + height - 8, 8, 8);
        g.drawImage(image, x, y + height - 8 - 8, 20);
        g.setClip(x + width - 8, y + height - 8, 8, 8);
        g.drawImage(image, x + width - 8 - 8, y + height - 8 - 8, 20);
        g.setClip(0, 0, 176, 208);
        if(style == 0) {
            g.setColor(11226151);
        } else if(style == 1 || style == 2) {
            g.setColor(5016645);
        }

        // The interior fill leaves the 8-pixel border untouched.
        g.fillRect(x + 8, y + 8, width - 16, height - 16);
    }

    /**
     * Рисует панель с рамкой из тайлов.
     */
    public final void drawPanelAt(Graphics g, byte style, int x, int y, int width, int height) {
        this.drawPanel(g, style, x, y, width, height);
    }

    /**
     * Загружает изображение заставки.
     */
    public final void loadSplash() {
        // The image loads only once; the progress step is counted even when nothing loads, so the
        // step count stays fixed.
        if(this.splashImage == null) {
            this.splashImage = ResourceLoader.loadImage("splash_1.png");
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }
    }

    /**
     * Загружает фоновое изображение меню.
     */
    public final void loadMenuBackground() {
        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        if(this.menuBackground == null) {
            this.menuBackground = ResourceLoader.loadImage("menu-background.png");
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }
    }

    /**
     * Загружает фоновое изображение игры.
     */
    private void loadBackground() {
        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        if(this.menuBackground == null) {
            this.menuBackground = ResourceLoader.loadImage("background.png");
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }
    }

    /**
     * Загружает шрифт и общие интерфейсные изображения.
     */
    public final void loadFonts() {
        if(this.font == null) {
            this.font = BitmapFont.load(ResourceLoader.getInstance().readBytes("fuente.nfont"));
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        if(this.ornamentImage == null) {
            this.ornamentImage = ResourceLoader.loadImage("adornos.png");
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        if(buttonsImage == null) {
            buttonsImage = ResourceLoader.loadImage("botones.png");
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        if(this.blueDarkImage == null) {
            this.blueDarkImage = ResourceLoader.loadImage("blue_dark.png");
            this.blueLightImage = ResourceLoader.loadImage("blue_light.png");
            this.bluePlayImage = ResourceLoader.loadImage("blue_play.png");
        }
    }

    /**
     * Загружает изображения и анимации для игры.
     */
    private void loadGameImages() {
        if(this.loading) {
            ++this.loadProgress;
        }

        if(this.transparencyImage == null) {
            this.transparencyImage = ResourceLoader.loadImage("transparencia.png");
        }

        if(this.loading) {
            ++this.loadProgress;
        }

        if(this.tileSprite == null) {
            this.tileSprite = new AnimatedSprite(ResourceLoader.getInstance().readBytes("fichas.aej"), null, false, 14280, false);
        }

        if(this.loading) {
            ++this.loadProgress;
        }

        if(this.particleSprite == null) {
            this.particleSprite = new AnimatedSprite(ResourceLoader.getInstance().readBytes("Particulas.aej"), null, false, 680, false);
        }

        if(this.loading) {
            ++this.loadProgress;
        }

        if(this.cursorImage == null) {
            this.cursorImage = ResourceLoader.loadImage("cursor.png");
        }

        if(this.loading) {
            ++this.loadProgress;
        }

        if(this.frontImage == null) {
            this.frontImage = ResourceLoader.loadImage("image-front.png");
        }

        if(this.loading) {
            ++this.loadProgress;
        }
    }

    /**
     * Загружает изображения дверей и анимацию персонажа.
     */
    private void loadCharacterImages() {
        if(this.frameImage == null) {
            this.frameImage = ResourceLoader.loadImage("framedoor.png");
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        if(this.doorImage == null) {
            this.doorImage = ResourceLoader.loadImage("door.png");
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        if(this.characterSprite == null) {
            this.characterSprite = new AnimatedSprite(ResourceLoader.getInstance().readBytes("character.aej"), null, false, 14280, false);
        }

        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }
    }

    /**
     * Загружает логотипы при запуске.
     */
    private void loadLogos() {
        this.loadTotal = 3;
        this.loadProgress = 0;
        this.loading = true;
        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        this.logoPwImage = ResourceLoader.loadImage("logoPW.png");
        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }

        this.logoZedImage = ResourceLoader.loadImage("logozed.png");
        if(this.loading) {
            ++this.loadProgress;
            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();
        }
    }

    /**
     * Загружает музыку и логотипы и запускает показ заставки.
     */
    public final void startGame() {
        loadMidiTracks();
        this.splashScreen = new SplashScreen(this);
        this.loadLogos();
        this.splashScreen.init();
    }

    public final void pauseGame() {
        GameMIDlet.pauseGame();
    }

    /**
     * Проверяет, содержит ли ячейка доски плитку.
     */
    private boolean isFilled(int layer, int row, int col) {
        if(row >= 0 && row <= 9 && col >= 0 && col <= 13) {
            if(this.board[layer][row * 14 + col] >= 3) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Проверяет, накрыта ли плитка четырьмя плитками верхнего слоя.
     */
    private boolean isFullyCovered(int layer, int row, int col) {
        boolean covered = false;
        if(layer < 4 && col > 0 && col < 14 && row > 0 && row < 10) {
            covered = this.isFilled(layer + 1, row - 1, col - 1) && this.isFilled(layer + 1, row + 1, col - 1) && this.isFilled(layer + 1, row - 1, col + 1) && this.isFilled(layer + 1, row + 1, col + 1);
        }

        return covered;
    }

    /**
     * Возвращает на доску последнюю снятую пару (отмена хода).
     */
    private void placePair() {
        if(this.board[this.lastMoveFrom[2]][this.lastMoveFrom[1] * 14 + this.lastMoveFrom[0]] == 0 && this.lastMoveFrom[0] != -1) {
            this.board[this.lastMoveFrom[2]][this.lastMoveFrom[1] * 14 + this.lastMoveFrom[0]] = (byte)this.lastMoveFrom[3];
            this.board[this.lastMoveFrom[2]][this.lastMoveFrom[1] * 14 + this.lastMoveFrom[0] + 1] = 2;
            this.board[this.lastMoveFrom[2]][(this.lastMoveFrom[1] + 1) * 14 + this.lastMoveFrom[0]] = 2;
            this.board[this.lastMoveFrom[2]][(this.lastMoveFrom[1] + 1) * 14 + this.lastMoveFrom[0] + 1] = 2;
            this.board[this.lastMoveTo[2]][this.lastMoveTo[1] * 14 + this.lastMoveTo[0]] = (byte)this.lastMoveTo[3];
            this.board[this.lastMoveTo[2]][this.lastMoveTo[1] * 14 + this.lastMoveTo[0] + 1] = 2;
            this.board[this.lastMoveTo[2]][(this.lastMoveTo[1] + 1) * 14 + this.lastMoveTo[0]] = 2;
            this.board[this.lastMoveTo[2]][(this.lastMoveTo[1] + 1) * 14 + this.lastMoveTo[0] + 1] = 2;
            --this.pairsRemoved;
            this.tileCount += 2;
            ++this.undoCount;
        }
    }

    /**
     * Проверяет, свободна ли плитка слева или справа.
     */
    private boolean isSideFree(int layer, int row, int col) {
        if(col >= 2 && col < 12) {
            if(this.board[layer][row * 14 + col + 2] == 0 && this.board[layer][(row + 1) * 14 + col + 2] == 0 || this.board[layer][row * 14 + col - 1] == 0 && this.board[layer][(row + 1) * 14 + col - 1] == 0) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Удаляет пару плиток с доски и записывает последний ход.
     */
    private void liftPair() {
        if(this.selectedRow != -1 && this.board[this.selectedLayer][this.selectedRow * 14 + this.selectedCol] != 0) {
            this.lastMoveFrom[0] = (short)this.cursorCol;
            this.lastMoveFrom[1] = (short)this.cursorRow;
            this.lastMoveFrom[2] = (short)this.cursorLayer;
            this.lastMoveFrom[3] = (short)this.board[this.cursorLayer][this.cursorRow * 14 + this.cursorCol];
            this.lastMoveTo[0] = (short)this.selectedCol;
            this.lastMoveTo[1] = (short)this.selectedRow;
            this.lastMoveTo[2] = (short)this.selectedLayer;
            this.lastMoveTo[3] = (short)this.board[this.selectedLayer][this.selectedRow * 14 + this.selectedCol];
            this.clearTile(this.cursorLayer, this.cursorRow, this.cursorCol);
            this.clearTile(this.selectedLayer, this.selectedRow, this.selectedCol);
            ++this.pairsRemoved;
            this.tileCount -= 2;
        }
    }

    /**
     * Рисует небольшое окно предварительного просмотра для плитки под курсором.
     */
    private void drawPreview(Graphics g) {
        g.setColor(0);
        g.fillRect(154, 0, 22, 28);
        g.setColor(11226151);
        g.fillRect(154, 0, 22, 28);
        g.setColor(13423158);
        g.drawLine(154, 1, 154, 27);
        g.drawLine(155, 27, 174, 27);
        g.setClip(156, 1, 19, 25);
        if(this.board[this.cursorLayer][this.cursorRow * 14 + this.cursorCol] - 3 >= 0) {
            this.tileSprite.drawFrame(g, this.board[this.cursorLayer][this.cursorRow * 14 + this.cursorCol] - 3, 156, 1, (byte)0);
        }

        g.setClip(0, 0, 176, 208);
    }

    /**
     * Центрирует доску по горизонтали.
     */
    private void centerBoard() {
        int topLayer = -1;

        for(int row = 0; row < 10 && topLayer != 4; ++row) {
            // The row loop stops once layer 4 is found, since no layer is higher.
            for(int layer = 4; layer >= 0 && layer > topLayer; --layer) {
                if(this.board[layer][row * 14] >= 3) {
                    topLayer = layer;
                }
            }
        }

        boardOffsetX = (170 - (126 + 3 * topLayer) >> 1) + 3 + 3 * topLayer - 1;
    }

    /**
     * Рисует все плитки на доске.
     */
    private void drawPieces(Graphics g) {
        int xOffset = -3;
        int yOffset = -3;

        for(int layer = 0; layer < 5; ++layer) {
            xOffset += 3;
            yOffset += 3;

            for(int diag = 0; diag < 23; ++diag) {
                // From diagonal 10 on, the first column is diag - 9, which keeps row = diag - col
                // at most 9.
                for(int col = diag >= 10 ? diag - 10 + 1 : 0; diag - col >= 0 && col < 13; ++col) {
                    if(this.board[layer][(diag - col) * 14 + col] >= 3 && !this.isFullyCovered(layer, diag - col, col)) {
                        int drawX = col * 9 - xOffset + boardOffsetX;
                        int drawY = (diag - col) * 12 - yOffset + 42;
                        // Sprite look: 0 for the selected tile, 1 or 2 for the cursor tile
                        // depending on whether it can be taken, 3 otherwise. After a highlighted
                        // tile the look is set back to 3 so the following tiles draw plainly.
                        if(this.selectedCol == col && this.selectedRow == diag - col && layer == this.selectedLayer) {
                            this.tileSprite.setLook(0);
                        } else if(this.cursorCol == col && this.cursorRow == diag - col && layer == this.cursorLayer) {
                            if(this.isSideFree(layer, diag - col, col) && !this.isCovered(layer, diag - col, col)) {
                                this.tileSprite.setLook(1);
                            } else {
                                this.tileSprite.setLook(2);
                            }
                        }

                        this.tileSprite.drawFrame(g, this.board[layer][(diag - col) * 14 + col] - 3, drawX, drawY, (byte)0);
                        if(this.cursorCol == col && this.cursorRow == diag - col && layer == this.cursorLayer || this.selectedCol == col && this.selectedRow == diag - col && layer == this.selectedLayer) {
                            this.tileSprite.setLook(3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Рисует появляющиеся плитки во время стартовой анимации.
     */
    private void drawFallingPieces(Graphics g) {
        int xOffset = -3;
        int yOffset = -3;
        int displayedCount = 0;

        for(int layer = 0; layer < 5; ++layer) {
            xOffset += 3;
            yOffset += 3;

            for(int diag = 0; diag < 23; ++diag) {
                for(int col = diag >= 10 ? diag - 10 + 1 : 0; diag - col >= 0 && col < 13; ++col) {
                    if(this.board[layer][(diag - col) * 14 + col] >= 3 && displayedCount <= this.fallenTileCount) {
                        int drawX = col * 9 - xOffset + boardOffsetX;
                        int drawY = (diag - col) * 12 - yOffset + 42;
                        this.tileSprite.setLook(3);
                        this.tileSprite.drawFrame(g, this.board[layer][(diag - col) * 14 + col] - 3, drawX, drawY, (byte)0);
                        ++displayedCount;
                    }
                }
            }
        }

        if(frameTime - fallStartTime > 100L) {
            fallStartTime = frameTime;
            ++this.fallenTileCount;
        }

        if(this.fallenTileCount > this.pieceCount + 2) {
            this.subState = 10;
            this.timerSeconds = 0;
        }
    }

    /**
     * Рисует игровой экран.
     */
    private void drawGameScreen(Graphics g) {
        if(this.subState == 10) {
            this.drawPanel(g, (byte)1, 22, 92, 132, 24);
            this.font.drawString(g, langStrings[50] + " " + this.roundCount, 88, 104, 3);
            return;
        }

        this.drawPanel(g, (byte)0, 0, 0, 77, 24);
        this.drawPanel(g, (byte)0, 77, 0, 76, 24);
        this.drawPanel(g, (byte)2, 0, 24, 176, 160);
        this.drawPanel(g, (byte)0, 0, 184, 176, 24);
        drawSmallRightArrow(g, 0, 208, 176);
        this.drawCorners(g);
        this.drawPreview(g);
        if(this.subState != 1 && this.subState != 7 && this.subState != 8 && this.subState != 2 && this.subState != 3) {
            if(this.subState == 0) {
                this.drawFallingPieces(g);
            }
        } else {
            this.drawPieces(g);
            // On a tile, the cursor rectangle takes one color when selectTile would accept the
            // tile and another when it is blocked.
            if(this.isFilled(this.cursorLayer, this.cursorRow, this.cursorCol)) {
                if(this.isSideFree(this.cursorLayer, this.cursorRow, this.cursorCol) && !this.isCovered(this.cursorLayer, this.cursorRow, this.cursorCol)) {
                    g.setColor(65280);
                } else {
                    g.setColor(16711680);
                }

                g.drawRect(this.cursorCol * 9 - this.cursorLayer * 3 + boardOffsetX, this.cursorRow * 12 - this.cursorLayer * 3 + 42, 18, 24);
            } else {
                // On an empty cell an outline with depth lines is drawn, keeping the previous
                // coordinate on any axis the last move did not change.
                int col = this.prevCursorCol == this.cursorCol ? this.prevCursorCol : this.targetCol;
                int row = this.prevCursorRow == this.cursorRow ? this.prevCursorRow : this.targetRow;
                int frameX = col * 9 - this.cursorLayer * 3 + boardOffsetX;
                int frameY = row * 12 - this.cursorLayer * 3 + 42;
                g.setColor(11975858);
                g.drawRect(frameX, frameY, 18, 24);
                g.drawLine(frameX + 3, frameY + 25 - 1 + 3, frameX + 3 + 19 - 1, frameY + 25 - 1 + 3);
                g.drawLine(frameX + 19 - 1 + 3, frameY + 3, frameX + 19 - 1 + 3, frameY + 25 - 1 + 3);
                g.drawLine(frameX + 19 - 1, frameY, frameX + 19 - 1 + 3, frameY + 3);
                g.drawLine(frameX, frameY + 25 - 1, frameX + 3, frameY + 25 - 1 + 3);
                g.drawLine(frameX + 19 - 1, frameY + 25 - 1, frameX + 19 - 1 + 3, frameY + 25 - 1 + 3);
            }

            // The pointer image marks the raw target cell, which can differ from the tile the
            // cursor snapped to.
            int pointerX = this.targetCol * 9 - this.cursorLayer * 3 + boardOffsetX + 4;
            int pointerY = this.targetRow * 12 - this.cursorLayer * 3 + 42 + 6;
            g.drawImage(this.cursorImage, pointerX, pointerY, 20);
        }

        this.drawTimer(g);
    }

    /**
     * Рисует фон и анимацию персонажа.
     */
    private void drawIntro(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(this.menuBackground, 0, 0, 20);
        this.characterSprite.draw(g, animFrame, System.currentTimeMillis(), this.characterX, 40 + this.characterBob, (byte)0, true);
    }

    /**
     * Рисует створки дверей, раздвинутые на offset.
     */
    private void drawDoors(Graphics g, int x, int y, int offset, boolean drawBackground, boolean drawCharacter) {
        if(drawBackground) {
            g.drawImage(this.menuBackground, 0, 0, 20);
        }

        if(drawCharacter) {
            this.characterSprite.draw(g, 1, 0L, this.characterX, 40 + this.characterBob, (byte)0, true);
        }

        for(int row = 0; row < 13; ++row) {
            for(int col = 0; col < 2; ++col) {
                g.drawImage(this.doorImage, 2 + col * 42 + 3 - offset, 5 + row * 17, 20);
                g.drawImage(this.doorImage, 2 + col * 42 + 3 + 87 + offset, 5 + row * 17, 20);
            }
        }

        g.setColor(8480561);
        g.drawLine(2 - offset + 1, 5, 2 - offset + 1, 208);
        g.setColor(7229457);
        g.drawLine(2 - offset + 2, 5, 2 - offset + 2, 208);
        g.setColor(4995084);
        g.drawLine(2 - offset + 3, 5, 2 - offset + 3, 208);
        g.setColor(8480561);
        g.drawLine(2 + offset + 1 + 87, 5, 2 + offset + 1 + 87, 208);
        g.setColor(7229457);
        g.drawLine(2 + offset + 2 + 87, 5, 2 + offset + 2 + 87, 208);
        g.setColor(4995084);
        g.drawLine(2 + offset + 3 + 87, 5, 2 + offset + 3 + 87, 208);
        g.setColor(8480561);
        g.drawLine(2 - offset + 1 + 84, 5, 2 - offset + 1 + 84, 208);
        g.setColor(7229457);
        g.drawLine(2 - offset + 2 + 84, 5, 2 - offset + 2 + 84, 208);
        g.setColor(4995084);
        g.drawLine(2 - offset + 3 + 84, 5, 2 - offset + 3 + 84, 208);
        g.setColor(8480561);
        g.drawLine(2 + offset + 1 + 87 + 84, 5, 2 + offset + 1 + 87 + 84, 208);
        g.setColor(7229457);
        g.drawLine(2 + offset + 2 + 87 + 84, 5, 2 + offset + 2 + 87 + 84, 208);
        g.setColor(4995084);
        g.drawLine(2 + offset + 3 + 87 + 84, 5, 2 + offset + 3 + 87 + 84, 208);
        g.setColor(7229457);
        g.drawLine(5 - offset, 4, 5 - offset + 84, 4);
        g.setColor(9797456);
        g.drawLine(5 - offset, 3, 5 - offset + 84, 3);
        g.setColor(7229457);
        g.drawLine(92 + offset, 4, 89 + offset + 3 + 84, 4);
        g.setColor(9797456);
        g.drawLine(92 + offset, 3, 89 + offset + 3 + 84, 3);
        g.setClip(90 + offset, 3, 3, 3);
        g.drawImage(this.frameImage, 90 + offset, 3, 20);
        g.setClip(174 + offset, 3, 3, 3);
        g.drawImage(this.frameImage, 170 + offset, 3, 20);
        g.setClip(3 - offset, 3, 3, 3);
        g.drawImage(this.frameImage, 3 - offset, 3, 20);
        g.setClip(87 - offset, 3, 3, 3);
        g.drawImage(this.frameImage, 83 - offset, 3, 20);
        g.setClip(0, 0, 176, 208);
        g.setColor(9797456);
        g.drawLine(0, 0, 176, 0);
        g.setColor(7229457);
        g.drawLine(0, 1, 176, 1);
        g.setColor(4995084);
        g.drawLine(0, 2, 176, 2);
        g.setColor(8480561);
        g.drawLine(0, 0, 0, 208);
        g.setColor(7229457);
        g.drawLine(1, 0, 1, 208);
        g.setColor(4995084);
        g.drawLine(2, 0, 2, 208);
        g.setColor(4995084);
        g.drawLine(175, 0, 175, 208);
        g.setColor(7229457);
        g.drawLine(174, 0, 174, 208);
        g.setColor(8480561);
        g.drawLine(173, 0, 173, 208);
        g.setClip(0, 0, 3, 3);
        g.drawImage(this.frameImage, 0, 0, 20);
        g.setClip(125, 0, 3, 3);
        g.drawImage(this.frameImage, 121, 0, 20);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Сбрасывает игровое состояние для нового раунда.
     */
    private void resetGame() {
        this.lastMoveFrom[0] = -1;
        this.lastMoveFrom[1] = -1;
        this.lastMoveFrom[2] = -1;
        this.lastMoveFrom[3] = -1;
        this.lastMoveTo[0] = -1;
        this.lastMoveTo[1] = -1;
        this.lastMoveTo[2] = -1;
        this.lastMoveTo[3] = -1;
        this.selectedCol = -1;
        this.selectedRow = -1;
        this.selectedLayer = -1;
        this.minutes = 0L;
        this.seconds = 0L;
        this.pairsRemoved = 0;
        this.tileCount = 0;
        this.cursorCol = -1;
        this.cursorRow = -1;
        this.cursorLayer = -1;
        this.pieceCount = 0;
        this.fallenTileCount = 0;
    }

    /**
     * Ищет ближайшую свободную плитку для курсора, расширяя область поиска.
     */
    private void findPlacement() {
        if(this.cursorRow == -1) {
            this.cursorRow = 0;
        }

        if(this.cursorCol == -1) {
            this.cursorCol = 0;
        }

        boolean found = false;

        for(int ring = 0; ring < 14 && !found; ++ring) {
            // The top edge of ring r is row cursorRow - r, columns cursorCol - r through cursorCol
            // + r + 1; for r = 0 that is the cursor cell and the cell to its right.
            for(int step = 0; step < 2 + ring * 2 && !found; ++step) {
                int layer = 0;

                while(layer < 5) {
                    if(!this.isFilled(layer, this.cursorRow - ring, this.cursorCol + step - ring) || this.isFullyCovered(layer, this.cursorRow - ring, this.cursorCol + step - ring) || this.isCovered(layer, this.cursorRow - ring, this.cursorCol + step - ring)) {
                        ++layer;
                        continue;
                    }

                    this.cursorLayer = layer;
                    this.cursorCol = this.cursorCol + step - ring;
                    this.cursorRow -= ring;
                    this.targetCol = this.cursorCol;
                    this.targetRow = this.cursorRow;
                    found = true;
                    break;
                }
            }

            if(found) {
                return;
            }

            for(int step = 0; step < 2 + ring * 2 && !found; ++step) {
                for(int layer = 0; layer < 5; ++layer) {
                    if(this.isFilled(layer, this.cursorRow - ring + step, this.cursorCol + 2 + ring * 2) && !this.isFullyCovered(layer, this.cursorRow - ring + step, this.cursorCol + 2 + ring * 2) && !this.isCovered(layer, this.cursorRow - ring + step, this.cursorCol + 2 + ring * 2)) {
                        this.cursorLayer = layer;
                        this.cursorCol = this.cursorCol + 2 + ring * 2;
                        this.cursorRow = this.cursorRow - ring + step;
                        this.targetCol = this.cursorCol;
                        this.targetRow = this.cursorRow;
                        found = true;
                    }
                }
            }

            if(found) {
                return;
            }

            for(int step = 0; step < 2 + ring * 2 && !found; ++step) {
                for(int layer = 0; layer < 5; ++layer) {
                    if(this.isFilled(layer, this.cursorRow + (2 + ring * 2), this.cursorCol + (2 + ring * 2) - step) && !this.isFullyCovered(layer, this.cursorRow + (2 + ring * 2), this.cursorCol + (2 + ring * 2) - step) && !this.isCovered(layer, this.cursorRow + (2 + ring * 2), this.cursorCol + (2 + ring * 2) - step)) {
                        this.cursorLayer = layer;
                        this.cursorCol = this.cursorCol + (2 + ring * 2) - step;
                        this.cursorRow += 2 + ring * 2;
                        this.targetCol = this.cursorCol;
                        this.targetRow = this.cursorRow;
                        found = true;
                    }
                }
            }

            if(found) {
                return;
            }

            for(int step = 0; step < 2 + ring * 2 && !found; ++step) {
                for(int layer = 0; layer < 5; ++layer) {
                    if(this.isFilled(layer, this.cursorRow + (2 + ring * 2) - step, this.cursorCol - ring) && !this.isFullyCovered(layer, this.cursorRow + (2 + ring * 2) - step, this.cursorCol - ring) && !this.isCovered(layer, this.cursorRow + (2 + ring * 2) - step, this.cursorCol - ring)) {
                        this.cursorLayer = layer;
                        this.cursorCol -= ring;
                        this.cursorRow = this.cursorRow + (2 + ring * 2) - step;
                        this.targetCol = this.cursorCol;
                        this.targetRow = this.cursorRow;
                        found = true;
                    }
                }
            }

            if(found) {
                return;
            }
        }
    }

    /**
     * Проверяет, есть ли на доске две одинаковые свободные плитки (доступный ход).
     */
    private boolean hasDuplicateTile() {
        boolean[] seen = new boolean[42];
        boolean found = false;

        for(int layer = 4; layer >= 0 && !found; --layer) {
            for(int row = 0; row < 9 && !found; ++row) {
                for(int col = 0; col < 13 && !found; ++col) {
                    int top = row * 14 + col;
                    int bottom = (row + 1) * 14 + col;
                    if(this.board[layer][top] >= 3 && (layer == 4 || this.board[layer + 1][top] == 0 && this.board[layer + 1][top + 1] == 0 && this.board[layer + 1][bottom] == 0 && this.board[layer + 1][bottom + 1] == 0) && (col < 2 || col >= 12 || this.board[layer][top + 2] == 0 && this.board[layer][bottom + 2] == 0 || this.board[layer][top - 1] == 0 && this.board[layer][bottom - 1] == 0)) {
                        // Faces of one group count as the same, so any two of a group make a pair.
                        int tile = normalizeTileCode(this.board[layer][top] - 3);
                        if(!seen[tile]) {
                            seen[tile] = true;
                        } else {
                            found = true;
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * Рисует текущий экран и визуальные элементы на основе активного screenState.
     */
    public final void paintScreen(Graphics g) {
        if(this.dialog != null) {
            if(this.screenState == 5) {
                this.drawIntro(g);
            }

            this.dialog.draw(g);
            return;
        }

        if(this.loading) {
            this.drawLoadingBar(g);
            if(this.loadProgress < this.loadTotal) {
                return;
            }

            this.loading = false;
        }

        switch(this.screenState) {
            case 0:
                if(this.subState == 4) {
                    this.drawPanel(g, (byte)1, 22, 80, 132, 24);
                    this.font.drawString(g, langStrings[28], 88, 91, 3);
                    return;
                }

                if(this.subState == 9) {
                    this.drawPanel(g, (byte)1, 22, 80, 132, 24);
                    this.font.drawString(g, langStrings[29], 88, 91, 3);
                    return;
                }

                this.drawGameScreen(g);
                return;
            case 1: {
                // Removal animation: the first frame stores its start time and both tiles get a
                // particle effect. The pair leaves the board from frame 3 on, and the end (-1)
                // sets subState 1 so tick can settle the move.
                if(fallStartTime == 0L) {
                    fallStartTime = System.currentTimeMillis() - this.startTime;
                }

                int cursorX = this.cursorCol * 9 - this.cursorLayer * 3 + boardOffsetX;
                int cursorY = this.cursorRow * 12 - this.cursorLayer * 3 + 42;
                long elapsed = System.currentTimeMillis() - this.startTime - fallStartTime;
                this.particleSprite.draw(g, 0, elapsed, cursorX, cursorY, (byte)0, false);
                int selectedX = this.selectedCol * 9 - this.selectedLayer * 3 + boardOffsetX;
                int selectedY = this.selectedRow * 12 - this.selectedLayer * 3 + 42;
                int frame;
                if((frame = this.particleSprite.draw(g, 0, elapsed, selectedX, selectedY, (byte)0, false)) >= 3) {
                    this.liftPair();
                }

                if(frame == -1) {
                    this.subState = 1;
                    return;
                }
                break;
            }
            case 2: {
                if(fallStartTime == 0L) {
                    fallStartTime = System.currentTimeMillis() - this.startTime;
                }

                // Undo animation at the recorded tiles, nudged by half the column and row index.
                // At its end play resumes on the restored tile and the undo record is cleared, so
                // only one step can be undone.
                int fromX = this.lastMoveFrom[0] * 9 - this.lastMoveFrom[2] * 3 + boardOffsetX - (this.lastMoveFrom[0] >> 1);
                int fromY = this.lastMoveFrom[1] * 12 - this.lastMoveFrom[2] * 3 + 42 - (this.lastMoveFrom[1] >> 1);
                long elapsed = System.currentTimeMillis() - this.startTime - fallStartTime;
                this.particleSprite.draw(g, 1, elapsed, fromX, fromY, (byte)0, false);
                int toX = this.lastMoveTo[0] * 9 - this.lastMoveTo[2] * 3 + boardOffsetX - (this.lastMoveTo[0] >> 1);
                int toY = this.lastMoveTo[1] * 12 - this.lastMoveTo[2] * 3 + 42 - (this.lastMoveTo[1] >> 1);
                int frame;
                if((frame = this.particleSprite.draw(g, 1, elapsed, toX, toY, (byte)0, false)) >= 3) {
                    this.placePair();
                }

                if(frame == -1) {
                    fallStartTime = 0L;
                    this.screenState = 0;
                    this.subState = 1;
                    this.cursorCol = this.lastMoveTo[0];
                    this.cursorRow = this.lastMoveTo[1];
                    this.targetCol = this.cursorCol;
                    this.targetRow = this.cursorRow;
                    this.cursorLayer = this.lastMoveTo[2];
                    this.selectedCol = -1;
                    this.selectedRow = -1;
                    this.selectedLayer = -1;
                    this.lastMoveFrom[0] = -1;
                    this.lastMoveFrom[1] = -1;
                    this.lastMoveFrom[2] = -1;
                    this.lastMoveFrom[3] = -1;
                    this.lastMoveTo[0] = -1;
                    this.lastMoveTo[1] = -1;
                    this.lastMoveTo[2] = -1;
                    this.lastMoveTo[3] = -1;
                    return;
                }
                break;
            }
            case 3:
                this.drawMenuScreen(g, 8, 76, 159);
                return;
            case 4:
                this.drawMenuPanel(g, 8, 1, 159, true, true, false, langStrings[0]);
                return;
            case 5:
                switch(this.subState) {
                    case 1:
                        this.drawDoors(g, 0, 0, this.slideOffset, false, false);
                        return;
                    case 2:
                        this.drawDoors(g, 0, 0, this.slideOffset, true, false);
                        return;
                    case 3:
                        this.drawDoors(g, 0, 0, this.slideOffset, true, true);
                        return;
                    default:
                        return;
                }
            case 6:
                this.splashScreen.draw(g);
                return;
            case 7:
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 208);
                this.drawLanguageMenu(g, 8, 0, 159);
                return;
            case 8:
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 208);
                this.drawMenuPanel(g, 8, 0, 159, false, true, false, langStrings[10]);
                return;
            case 9:
                g.setColor(5073268);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(this.menuBackground, 0, 0, 20);
                g.drawImage(this.splashImage, 88, 5, 17);
                g.fillRect(0, 182, 176, this.font.ascent + 4);
                g.setClip(0, 0, 176, 208);
                this.font.drawString(g, langStrings[57], 88, 184, 17);
                return;
            case 10:
                this.drawMenuPanel(g, 8, 1, 159, true, true, true, langStrings[1]);
                return;
            case 12:
                this.drawMenuPanel(g, 8, 1, 159, true, true, true, langStrings[16]);
                return;
            case 13:
                this.drawMenuPanel(g, 8, 1, 159, true, true, true, langStrings[2]);
                return;
            case 14:
                this.drawMenuPanel(g, 8, 1, 159, true, true, true, langStrings[5]);
                return;
            case 15:
                // When the sound screen was opened from the in-game menu, no buttons are drawn.
                if(this.pendingAction == 0) {
                    this.drawMenuPanel(g, 8, 1, 159, false, false, false, langStrings[10]);
                    return;
                }

                this.drawMenuPanel(g, 8, 1, 159, false, true, true, langStrings[10]);
                return;
            case 16:
                this.drawMenuPanel(g, 8, 1, 159, true, true, true, languageNames[this.selectedIndex]);
                return;
            case 18:
                this.drawRoundResults(g, 8, 1, 159);
                return;
            case 19:
                switch(this.subState) {
                    case 0:
                        this.drawMenuPanel(g, 8, 1, 159, true, true, true, langStrings[3]);
                        return;
                    case 1:
                        // After game over (pendingAction 5) the list is drawn without the menu
                        // background.
                        if(this.pendingAction == 5) {
                            this.drawScoreBoard(g, 76, false, langStrings[3]);
                        } else {
                            this.drawScoreBoard(g, 76, true, langStrings[3]);
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Проверяет, накрыта ли плитка плиткой верхнего слоя.
     */
    private boolean isCovered(int layer, int row, int col) {
        if(col < 13 && row < 9 && layer < 4) {
            int top = row * 14 + col;
            int bottom = (row + 1) * 14 + col;
            if(this.board[layer + 1][top] == 0 && this.board[layer + 1][top + 1] == 0 && this.board[layer + 1][bottom] == 0 && this.board[layer + 1][bottom + 1] == 0) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Очищает четыре ячейки плитки.
     */
    private void clearTile(int layer, int row, int col) {
        this.board[layer][row * 14 + col] = 0;
        this.board[layer][row * 14 + col + 1] = 0;
        this.board[layer][(row + 1) * 14 + col] = 0;
        this.board[layer][(row + 1) * 14 + col + 1] = 0;
    }

    /**
     * Приводит коды плиток одной группы к общему коду для сравнения.
     */
    private static int normalizeTileCode(int code) {
        if(24 <= code && code <= 27) {
            return 24;
        }

        if(38 <= code && code <= 41) {
            return 38;
        }

        return code;
    }

    /**
     * Обрабатывает выбор плитки под курсором.
     */
    private void selectTile() {
        if(this.isSideFree(this.cursorLayer, this.cursorRow, this.cursorCol) && !this.isCovered(this.cursorLayer, this.cursorRow, this.cursorCol)) {
            if(this.selectedCol != -1) {
                // Faces are compared after removing the +3 offset and normalizing.
                if(normalizeTileCode(this.board[this.cursorLayer][this.cursorRow * 14 + this.cursorCol] - 3) == normalizeTileCode(this.board[this.selectedLayer][this.selectedRow * 14 + this.selectedCol] - 3)) {
                    if(this.cursorCol != this.selectedCol || this.cursorRow != this.selectedRow || this.cursorLayer != this.selectedLayer) {
                        this.screenState = 1;
                        this.subState = 0;
                        fallStartTime = 0L;
                        return;
                    }

                    this.selectedCol = -1;
                    this.selectedRow = -1;
                    this.selectedLayer = -1;
                } else {
                    this.selectedCol = this.cursorCol;
                    this.selectedRow = this.cursorRow;
                    this.selectedLayer = this.cursorLayer;
                }
                return;
            }

            if(this.board[this.cursorLayer][this.cursorRow * 14 + this.cursorCol] < 3) {
                return;
            }

            this.selectedCol = this.cursorCol;
            this.selectedRow = this.cursorRow;
            this.selectedLayer = this.cursorLayer;
        } else {
            this.selectedCol = -1;
            this.selectedRow = -1;
            this.selectedLayer = -1;
        }
    }

    /**
     * Начинает выбранный уровень и сбрасывает игровое состояние.
     */
    private void startLevel(int level) {
        this.loading = true;
        this.loadTotal = 5;
        this.loadProgress = 0;
        this.screenState = 5;
        this.subState = 0;
        this.resetGame();
        switch(level) {
            case 1:
                this.loadLevel("level1.dat");
                break;
            case 2:
                this.loadLevel("level2.dat");
                break;
            case 3:
                this.loadLevel("level3.dat");
                break;
            case 4:
                this.loadLevel("level4.dat");
                break;
            default:
                break;
        }

        this.findPlacement();
        this.centerBoard();
        this.cursorLayer = 0;
        this.cursorCol = 0;
        this.targetCol = 0;
        this.cursorRow = 0;
        this.targetRow = 0;
        this.loadBackground();
        this.loadCharacterImages();
        this.selectedIndex = 0;
        ++this.loadProgress;
        this.paintGameFrame();
        GameCanvasBase.canvas.serviceRepaints();
    }

    /**
     * Отслеживает ввод секретной комбинации.
     */
    private void checkSecretCode(char key) {
        if(key == this.secretCode[this.secretIndex]) {
            ++this.secretIndex;
            if(this.secretIndex != this.secretCode.length) {
                return;
            }

            secretUnlocked = true;
        }

        this.secretIndex = 0;
    }

    /**
     * Вычисляет набранные очки и отображает экран результатов.
     */
    private void showRoundResult() {
        this.pendingAction = 4;
        int[] scores = new int[5];
        scores[0] = pointValues[difficulty];
        scores[1] = this.roundCount > 5 ? pointValues[difficulty] * 5 : pointValues[difficulty] * this.roundCount;
        scores[2] = this.pairsRemoved * 10;
        scores[3] = (int)(this.minutes < 2L ? (2L - this.minutes) * 100L : this.minutes * -25L);
        scores[4] = this.undoCount * -25;
        this.roundScores = scores;
        this.roundTotal = 0;

        for(int i = 0; i < 5; ++i) {
            this.roundTotal += this.roundScores[i];
        }

        this.totalScore += this.roundTotal;
        // The cap keeps the score within six digits.
        if(this.totalScore > 999999) {
            this.totalScore = 999999;
        }

        this.tallyIndex = 0;
        this.screenState = 18;
        this.subState = 2;
        this.menuItems = this.getMenuItems(18);
    }

    /**
     * Подсчитывает очки при отсутствии ходов и показывает итоги.
     */
    private void showDefeatResult() {
        this.pendingAction = 9;
        this.roundScores = new int[]{0, 0, this.pairsRemoved * 10, (int)(this.minutes < 2L ? 0L : this.minutes * -25L), this.undoCount * -25};
        this.roundTotal = 0;

        for(int i = 0; i < 5; ++i) {
            this.roundTotal += this.roundScores[i];
        }

        if(this.roundTotal < 0) {
            this.roundTotal = 0;
        }

        this.totalScore += this.roundTotal;
        if(this.totalScore > 999999) {
            this.totalScore = 999999;
        }

        this.tallyIndex = 0;
        this.screenState = 18;
        this.subState = 2;
        this.menuItems = this.getMenuItems(18);
    }

    /**
     * Обрабатывает начало следующего раунда или возврат в меню.
     */
    private void nextRound() {
        if(this.pendingAction == 4) {
            // Elapsed round time in milliseconds: 4:30 gives 270000.
            ScoreConnection.setTimeMillis((this.minutes * 60L + this.seconds) * 1000L);
            ++this.roundCount;
        } else {
            if(this.pendingAction != 9) {
                return;
            }

            ScoreConnection.setTimeMillis((this.minutes * 60L + this.seconds) * 1000L);
        }

        this.screenState = 5;
        this.subState = 0;
        this.loadTotal = 5;
        this.loadProgress = 0;
        this.loading = true;
        this.loadBackground();
        this.loadCharacterImages();
    }

    /**
     * Обрабатывает события нажатия клавиш и выполняет соответствующие действия.
     */
    private void handleKeys() {
        while(keypad.hasKey) {
            int key = keypad.nextKey();
            inputTime = gameTime;
            lastStepTime = 0L;
            if(keypad.eventType == 0) {
                this.checkSecretCode((char)key);
            }

            // цифровые клавиши 2, 8, 4, 6, 5 работают как стрелки и выбор
            if(key == '2') {
                key = 5;
            } else if(key == '8') {
                key = 6;
            } else if(key == '4') {
                key = 3;
            } else if(key == '6') {
                key = 4;
            } else if(key == '5') {
                key = 2;
            }

            if(keypad.eventType == 1) {
                switch(key) {
                    case 3:
                        leftKeyHeld = false;
                        continue;
                    case 4:
                        rightKeyHeld = false;
                        continue;
                    case 5:
                        upKeyHeld = false;
                        continue;
                    case 6:
                        downKeyHeld = false;
                        continue;
                    default:
                        continue;
                }
            }

            // Everything below reacts to presses only.
            if(keypad.eventType != 0) {
                continue;
            }

            if(this.screenState == 18) {
                // During the count-up a key skips to the end; after it, a key moves on at once.
                if(this.subState == 0) {
                    this.visibleCount = 7;
                    this.timerSeconds = 0;
                    continue;
                }

                this.nextRound();
                continue;
            }

            if(this.screenState == 0 && this.subState == 4) {
                this.showRoundResult();
                continue;
            }

            if(this.screenState == 0 && this.subState == 9) {
                this.showDefeatResult();
                continue;
            }

            if(this.screenState == 0 && this.subState == 10) {
                this.screenState = 0;
                this.subState = 1;
                continue;
            }

            if(this.screenState == 0 && this.subState == 0) {
                this.fallenTileCount = this.pieceCount + 2;
                continue;
            }

            if(this.screenState == 9) {
                this.screenState = 4;
                this.subState = 1;
                this.menuItems = this.getMenuItems(4);
                continue;
            }

            switch(key) {
                case 0:
                case 2:
                    switch(this.screenState) {
                        case 0:
                            if(this.subState == 1) {
                                this.selectTile();
                            }
                            continue;
                        case 3:
                            // Items are recognized by label prefix, so the checks run in a fixed
                            // order, and a label that is a prefix of another would be caught by
                            // the earlier check.
                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[13])) {
                                // Save and quit: the game is stored, then the main menu loads
                                // behind a 3-step bar.
                                this.saveGameState();
                                this.pendingAction = -1;
                                this.screenState = 4;
                                this.menuItems = this.getMenuItems(4);
                                this.loading = true;
                                this.loadProgress = 0;
                                this.loadTotal = 3;
                                this.loadSplash();
                                this.loadMenuBackground();
                                this.selectedIndex = 0;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[9])) {
                                // Undo passes through subStates 2 and 3 before tick switches to
                                // the undo animation.
                                this.screenState = 0;
                                this.subState = 2;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[15])) {
                                this.screenState = 0;
                                this.subState = 1;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[10])) {
                                this.screenState = 15;
                                this.menuItems = this.getMenuItems(8);
                                this.pendingAction = 0;
                                // pendingAction 0 tells the sound screen to return to this menu.
                                this.selectedIndex = soundEnabled ? 0 : 1;
                            }
                            continue;
                        case 4:
                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[1])) {
                                // A saved game in status.dat first offers the choice of continuing
                                // or starting a new game.
                                if(recordExists("status.dat")) {
                                    this.screenState = 10;
                                    this.menuItems = this.getMenuItems(10);
                                    this.selectedIndex = 0;
                                    continue;
                                }

                                this.screenState = 12;
                                this.menuItems = this.getMenuItems(12);
                                this.selectedIndex = 0;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[2])) {
                                this.screenState = 13;
                                this.menuItems = this.getMenuItems(13);
                                this.selectedIndex = 0;
                                continue;
                            }

                            // The language-name item does nothing from this menu.
                            if(this.menuItems[this.selectedIndex].startsWith(languageNames[languageIndex])) {
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[5])) {
                                this.savedPage = this.scrollIndex;
                                this.savedCursor = this.selectedIndex;
                                this.screenState = 14;
                                this.menuItems = this.getMenuItems(14);
                                this.selectedIndex = 0;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[3])) {
                                this.savedPage = this.scrollIndex;
                                this.savedCursor = this.selectedIndex;
                                this.screenState = 19;
                                this.subState = 0;
                                this.menuItems = this.getMenuItems(19);
                                this.selectedIndex = 0;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[6])) {
                                TextDialog.showChoice(langStrings[26] + GameMIDlet.appName + langStrings[27], true, this.font, 16777215, 0, buttonsImage, confirmButton, confirmButton, this);
                                this.screenState = 4;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[7])) {
                                running = false;
                                midlet.active = false;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[4])) {
                                // Confirming opens the score link and stops the game; declining
                                // returns to the main menu.
                                if(TextDialog.showChoice(highScoreTexts[16], true, this.font, -9408400, 1, this.ornamentImage, confirmButton, backButton, GameMIDlet.game) == 1) {
                                    try {
                                        openScoreUrl();
                                        running = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }

                                this.screenState = 4;
                                this.menuItems = this.getMenuItems(4);
                                this.scrollIndex = this.selectedIndex - 1;
                            }
                            continue;
                        case 5:
                            if(this.subState != 1 && this.subState != 2 && this.subState != 3) {
                                continue;
                            }

                            // Any confirm during the door transition jumps to fully open doors
                            // with the character at 88, so the next tick moves it to 86 and the
                            // transition finishes.
                            this.subState = 3;
                            this.slideOffset = 177;
                            this.characterX = 88;
                            this.paintGameFrame();
                            GameCanvasBase.canvas.serviceRepaints();
                            continue;
                        case 7:
                            // First-run language choice: it is saved and applied, then the sound
                            // choice follows.
                            this.loading = true;
                            this.loadProgress = 0;
                            this.loadTotal = 4;
                            if(this.loading) {
                                ++this.loadProgress;
                                this.paintGameFrame();
                                GameCanvasBase.canvas.serviceRepaints();
                            }

                            saveLanguage(this.selectedIndex);
                            languageIndex = (byte)this.selectedIndex;
                            this.setLanguage(this.selectedIndex);
                            this.menuItems = this.getMenuItems(8);
                            this.screenState = 8;
                            this.selectedIndex = 0;
                            continue;
                        case 8:
                            soundEnabled = this.selectedIndex == 0;
                            // Plays track 0 if sound is now on, then shows the press-any-key
                            // screen.
                            playTrack(0);
                            this.screenState = 9;
                            this.selectedIndex = 0;
                            continue;
                        case 10:
                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[14])) {
                                if(2 == TextDialog.showChoice(langStrings[48], true, this.font, 16777215, 1, buttonsImage, confirmButton, backButton, this)) {
                                    continue;
                                }

                                // Starting over reports the saved game's elapsed time before the
                                // save is deleted.
                                ScoreConnection.setTimeMillis(loadElapsedSeconds() * 1000L);
                                clearRecords("status.dat");
                                this.screenState = 12;
                                this.menuItems = this.getMenuItems(12);
                                this.selectedIndex = 0;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[15])) {
                                // Restore: counters are reset, saved fields and tiles are read,
                                // covered cells are rebuilt and the cursor is placed, then play
                                // resumes directly after a 6-step image load.
                                this.resetGame();
                                this.loadGameState();
                                this.markTileCells();
                                this.findPlacement();
                                this.screenState = 0;
                                this.subState = 1;
                                this.loading = true;
                                this.loadTotal = 6;
                                this.loadProgress = 0;
                                this.loadGameImages();
                                this.selectedIndex = 0;
                            }
                            continue;
                        case 12:
                            // Every new game starts at round 1; the difficulty number also picks
                            // the level file.
                            this.roundCount = 1;
                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[17])) {
                                difficulty = 1;
                                this.startLevel(difficulty);
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[18])) {
                                difficulty = 2;
                                this.startLevel(difficulty);
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[19])) {
                                difficulty = 3;
                                this.startLevel(difficulty);
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[20])) {
                                difficulty = 4;
                                this.startLevel(difficulty);
                            }
                            continue;
                        case 13:
                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[10])) {
                                this.screenState = 15;
                                this.menuItems = this.getMenuItems(8);
                                this.selectedIndex = soundEnabled ? 0 : 1;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(languageNames[languageIndex])) {
                                this.screenState = 16;
                                this.menuItems = this.getMenuItems(7);
                                this.selectedIndex = languageIndex;
                                // Scrolls so the current language is visible among three rows:
                                // index 4 scrolls to 2, indexes 1 to 3 to one row above, index 0
                                // to 0.
                                if(this.selectedIndex > 0) {
                                    if(this.selectedIndex == 4) {
                                        this.scrollIndex = this.selectedIndex - 2;
                                        continue;
                                    }

                                    this.scrollIndex = this.selectedIndex - 1;
                                    continue;
                                }

                                this.scrollIndex = 0;
                            }
                            continue;
                        case 14:
                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[21])) {
                                TextDialog.showChoice(langStrings[23], true, this.font, 16777215, 0, buttonsImage, confirmButton, confirmButton, this);
                                this.selectedIndex = 0;
                                continue;
                            }

                            if(this.menuItems[this.selectedIndex].startsWith(langStrings[22])) {
                                TextDialog.showChoice(langStrings[24], true, this.font, 16777215, 0, buttonsImage, confirmButton, confirmButton, this);
                                this.selectedIndex = 1;
                            }
                            continue;
                        case 15:
                            // Row 0 means sound on.
                            soundEnabled = this.selectedIndex == 0;
                            if(this.pendingAction == 0) {
                                this.screenState = 3;
                                this.menuItems = this.getMenuItems(3);
                                this.selectedIndex = 0;
                                playTrack(1);
                                continue;
                            }

                            this.screenState = 13;
                            this.menuItems = this.getMenuItems(13);
                            this.selectedIndex = 0;
                            playTrack(0);
                            continue;
                        case 16:
                            this.loading = true;
                            this.loadProgress = 0;
                            this.loadTotal = 4;
                            saveLanguage(this.selectedIndex);
                            languageIndex = (byte)this.selectedIndex;
                            if(this.loading) {
                                ++this.loadProgress;
                                this.paintGameFrame();
                                GameCanvasBase.canvas.serviceRepaints();
                            }

                            this.setLanguage(this.selectedIndex);
                            this.screenState = 13;
                            this.menuItems = this.getMenuItems(13);
                            this.selectedIndex = 1;
                            continue;
                        case 19:
                            switch(this.subState) {
                                case 0:
                                    // Before the network calls, subState is set to 1 and
                                    // returnState to 0. On cancel, restoreState puts subState back
                                    // to 0, so subState != returnState means the step completed.
                                    // Row 0 requests list type 1 and row 1 requests type 2.
                                    this.dialogActive = false;
                                    this.returnState = 0;
                                    this.subState = 1;
                                    switch(this.selectedIndex) {
                                        case 0:
                                            this.fetchAlias(GameMIDlet.playerName, highScoreTexts, this.font, 16777215, confirmButton, backButton, this.ornamentImage);
                                            if(this.subState != this.returnState) {
                                                this.requestType = 1;
                                                this.fetchHighScores(GameMIDlet.playerName, highScoreTexts, this.font, 16777215, confirmButton, backButton, this.ornamentImage);
                                                if(this.subState != this.returnState) {
                                                    this.subState = 1;
                                                    this.screenState = 19;
                                                    continue;
                                                }

                                                this.screenState = 19;
                                                this.subState = 0;
                                            }
                                            continue;
                                        case 1:
                                            this.fetchAlias(GameMIDlet.playerName, highScoreTexts, this.font, 16777215, confirmButton, backButton, this.ornamentImage);
                                            if(this.subState != this.returnState) {
                                                this.requestType = 2;
                                                this.fetchHighScores(GameMIDlet.playerName, highScoreTexts, this.font, 16777215, confirmButton, backButton, this.ornamentImage);
                                                if(this.subState != this.returnState) {
                                                    this.subState = 1;
                                                    this.screenState = 19;
                                                    continue;
                                                }

                                                this.screenState = 19;
                                                this.subState = 0;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                case 1:
                                    // Leaving the list after game over (5) also resets that game's
                                    // score and reloads the menu images.
                                    if(this.pendingAction == 5) {
                                        this.totalScore = 0;
                                        this.pendingAction = -1;
                                        this.loading = true;
                                        this.screenState = 4;
                                        this.menuItems = this.getMenuItems(4);
                                        this.loadTotal = 3;
                                        this.loadProgress = 0;
                                        this.loadSplash();
                                        this.loadMenuBackground();
                                    } else {
                                        this.screenState = 4;
                                        this.menuItems = this.getMenuItems(4);
                                    }

                                    this.scrollOffset = 0;
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            continue;
                    }
                case 1:
                    switch(this.screenState) {
                        case 0:
                            if(this.subState == 1) {
                                this.screenState = 3;
                                this.menuItems = this.getMenuItems(3);
                                this.selectedIndex = 0;
                            }
                            continue;
                        case 3:
                            this.screenState = 0;
                            this.selectedIndex = 0;
                            continue;
                        case 10:
                            this.screenState = 4;
                            this.menuItems = this.getMenuItems(4);
                            this.selectedIndex = 0;
                            continue;
                        case 12:
                            this.screenState = 4;
                            this.menuItems = this.getMenuItems(4);
                            this.selectedIndex = 0;
                            continue;
                        case 13:
                            this.screenState = 4;
                            this.menuItems = this.getMenuItems(4);
                            this.selectedIndex = 1;
                            continue;
                        case 14:
                            this.screenState = 4;
                            this.menuItems = this.getMenuItems(4);
                            this.scrollIndex = this.savedPage;
                            this.selectedIndex = this.savedCursor;
                            continue;
                        case 15:
                        case 16:
                            // Going back highlights item 1 when leaving the language screen and
                            // item 0 when leaving the sound screen. The target menu depends on
                            // whether the sound screen was opened in game (pendingAction 0).
                            this.selectedIndex = this.screenState == 16 ? 1 : 0;
                            if(this.pendingAction == 0) {
                                this.screenState = 3;
                                this.menuItems = this.getMenuItems(3);
                                continue;
                            }

                            this.screenState = 13;
                            this.menuItems = this.getMenuItems(13);
                            continue;
                        case 19:
                            if(this.subState == 0) {
                                this.screenState = 4;
                                this.menuItems = this.getMenuItems(4);
                                this.selectedIndex = 2;
                                this.scrollIndex = this.savedPage;
                                this.selectedIndex = this.savedCursor;
                            }
                            continue;
                        default:
                            continue;
                    }
                case 3:
                    if(this.screenState == 0 && this.subState == 1) {
                        this.moveLeft(false);
                        leftKeyHeld = true;
                    }
                    continue;
                case 4:
                    if(this.screenState == 0 && this.subState == 1) {
                        this.moveRight(false);
                        rightKeyHeld = true;
                    }
                    continue;
                case 5:
                    switch(this.screenState) {
                        case 0:
                            if(this.subState == 1) {
                                this.moveUp(false);
                                upKeyHeld = true;
                            }
                            continue;
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            --this.selectedIndex;
                            this.selectedIndex = this.selectedIndex == -1 ? 0 : this.selectedIndex;
                            // Scrolls up when the selection reaches the first visible row and an
                            // earlier row exists.
                            if(this.selectedIndex <= this.menuItems.length - 1 - (this.visibleCount - 1) && this.scrollIndex > 0 && this.selectedIndex - this.scrollIndex == 0) {
                                --this.scrollIndex;
                            }
                            continue;
                        case 19:
                            switch(this.subState) {
                                case 0:
                                    --this.selectedIndex;
                                    this.selectedIndex = this.selectedIndex == -1 ? 0 : this.selectedIndex;
                                    if(this.selectedIndex >= this.visibleCount - 1 && this.scrollIndex < this.menuItems.length - 1 - (this.visibleCount - 1) && this.selectedIndex - this.scrollIndex == this.visibleCount - 1) {
                                        --this.scrollIndex;
                                    }
                                    continue;
                                case 1:
                                    this.scrollOffset -= 5;
                                    if(this.scrollOffset < 0) {
                                        this.scrollOffset = 0;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            continue;
                    }
                case 6:
                    switch(this.screenState) {
                        case 0:
                            if(this.subState == 1) {
                                this.moveDown(false);
                                downKeyHeld = true;
                            }
                            continue;
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 10:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            ++this.selectedIndex;
                            this.selectedIndex = this.selectedIndex == this.menuItems.length ? this.menuItems.length - 1 : this.selectedIndex;
                            // Scrolls down when the selection reaches the last visible row and
                            // more rows follow. With 7 items and 4 rows, moving to row 3 at scroll
                            // 0 scrolls to 1, and scrolling can go up to 3.
                            if(this.selectedIndex >= this.visibleCount - 1 && this.scrollIndex < this.menuItems.length - 1 - (this.visibleCount - 1) && this.selectedIndex - this.scrollIndex == this.visibleCount - 1) {
                                ++this.scrollIndex;
                            }
                            continue;
                        case 19:
                            switch(this.subState) {
                                case 0:
                                    ++this.selectedIndex;
                                    this.selectedIndex = this.selectedIndex == this.menuItems.length ? this.menuItems.length - 1 : this.selectedIndex;
                                    if(this.selectedIndex >= this.visibleCount - 1 && this.scrollIndex < this.menuItems.length - 1 - (this.visibleCount - 1) && this.selectedIndex - this.scrollIndex == this.visibleCount - 1) {
                                        ++this.scrollIndex;
                                    }
                                    continue;
                                case 1:
                                    this.scrollOffset += 5;
                                    // Offsets range from 0 up to 5 plus two font lines for each
                                    // entry after the first.
                                    if(this.scrollOffset >= 5 + (this.highScores.length - 1) * 2 * (this.font.ascent + this.font.descent)) {
                                        this.scrollOffset = 5 + (this.highScores.length - 1) * 2 * (this.font.ascent + this.font.descent);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            continue;
                    }
                case '*':
                    // Undo shortcut; it only acts when an undo record exists.
                    if(this.screenState == 0 && this.lastMoveFrom[0] != -1) {
                        this.subState = 2;
                    }
                    continue;
                case '1':
                    // With the secret unlocked, '1' starts the no-moves sequence and '3' the win
                    // sequence.
                    if(this.screenState == 0 && secretUnlocked) {
                        this.subState = 7;
                    }
                    continue;
                case '3':
                    if(this.screenState == 0 && secretUnlocked) {
                        this.subState = 5;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Загружает MIDI-дорожки во время инициализации.
     */
    private static void loadMidiTracks() {
        // Only two tracks are loaded; the shown callers request 0 or 1.
        midiTrackIds[0] = SoundManager.loadTrack("menu.mid");
        midiTrackIds[1] = SoundManager.loadTrack("game.mid");
    }

    /**
     * Воспроизводит MIDI-дорожку.
     */
    private static void playTrack(int track) {
        if(musicTimer > 60000L) {
            lastTrack = -1;
        }

        if(!soundEnabled) {
            SoundManager.getInstance().stop();
            musicTimer = 0L;
            return;
        }

        if(lastTrack != track || musicTimer == 0L && soundEnabled) {
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(midiTrackIds[track], false, false);
            musicTimer = 0L;
            lastTrack = track;
            System.out.println("New play !!!!!!!!!!!!!!!!!!!!!!!!!!!!1played!" + track);
        }

        if(soundEnabled) {
            musicTimer += 80L;
        }
    }

    /**
     * Переводит курсор на плитку, которой принадлежит ячейка.
     */
    private boolean moveToOwningTile(int layer, int row, int col) {
        if(this.isFilled(layer, row, col - 1)) {
            if(row != this.cursorRow || col - 1 != this.cursorCol) {
                this.cursorRow = row;
                this.cursorCol = col - 1;
                this.cursorLayer = layer;
                return true;
            }
        } else if(this.isFilled(layer, row - 1, col)) {
            if(this.cursorRow != row - 1 || this.cursorCol != col) {
                this.cursorRow = row - 1;
                this.cursorCol = col;
                this.cursorLayer = layer;
                return true;
            }
        } else if(this.isFilled(layer, row - 1, col - 1) && (this.cursorRow != row - 1 || this.cursorCol != col - 1)) {
            this.cursorRow = row - 1;
            this.cursorCol = col - 1;
            this.cursorLayer = layer;
            return true;
        }

        return false;
    }

    /**
     * Перемещает курсор вниз на игровом поле.
     */
    private void moveDown(boolean repeat) {
        if(!repeat) {
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
        }

        this.targetRow = this.targetRow < 9 ? this.targetRow + 1 : 0;
        if(!this.pickTileAtCursor()) {
            if(!repeat) {
                this.moveDown(true);
                if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                    this.cursorCol = this.targetCol;
                    this.cursorRow = this.targetRow;
                }
            } else if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                this.cursorLayer = 0;
            }
        }
    }

    /**
     * Перемещает курсор вверх на игровом поле.
     */
    private void moveUp(boolean repeat) {
        if(!repeat) {
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
        }

        this.targetRow = this.targetRow > 0 ? this.targetRow - 1 : 9;
        if(!this.pickTileAtCursor()) {
            if(!repeat) {
                this.moveUp(true);
                if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                    this.cursorCol = this.targetCol;
                    this.cursorRow = this.targetRow;
                }
            } else if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                this.cursorLayer = 0;
            }
        }
    }

    /**
     * Перемещает курсор вправо на игровом поле.
     */
    private void moveRight(boolean repeat) {
        if(!repeat) {
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
        }

        this.targetCol = this.targetCol < 13 ? this.targetCol + 1 : 0;
        if(!this.pickTileAtCursor()) {
            if(!repeat) {
                this.moveRight(true);
                if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                    this.cursorCol = this.targetCol;
                    this.cursorRow = this.targetRow;
                }
            } else if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                this.cursorLayer = 0;
            }
        }
    }

    /**
     * Перемещает курсор влево на игровом поле.
     */
    private void moveLeft(boolean repeat) {
        if(!repeat) {
            this.prevCursorCol = this.cursorCol;
            this.prevCursorRow = this.cursorRow;
        }

        this.targetCol = this.targetCol > 0 ? this.targetCol - 1 : 13;
        if(!this.pickTileAtCursor()) {
            if(!repeat) {
                this.moveLeft(true);
                if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                    this.cursorCol = this.targetCol;
                    this.cursorRow = this.targetRow;
                }
            } else if(this.board[this.cursorLayer][this.targetRow * 14 + this.targetCol] == 0) {
                this.cursorLayer = 0;
            }
        }
    }

    /**
     * Находит верхнюю плитку в целевой ячейке и обновляет позицию курсора.
     */
    private boolean pickTileAtCursor() {
        for(int layer = 4; layer >= 0; --layer) {
            if(this.board[layer][this.targetRow * 14 + this.targetCol] == 2) {
                return this.moveToOwningTile(layer, this.targetRow, this.targetCol);
            }

            if(this.board[layer][this.targetRow * 14 + this.targetCol] >= 3) {
                if(this.cursorRow == this.targetRow && this.cursorCol == this.targetCol && this.cursorLayer == layer) {
                    return false;
                }

                this.cursorRow = this.targetRow;
                this.cursorCol = this.targetCol;
                this.cursorLayer = layer;
                return true;
            }
        }

        return false;
    }

    /**
     * Основной шаг обновления логики состояния игры.
     */
    private void tick() {
        this.handleKeys();
        playTrack(lastTrack);
        switch(this.screenState) {
            case 0:
                switch(this.subState) {
                    case 1:
                        // The round clock counts wall-clock second changes, so it keeps real time
                        // even when ticks are dropped.
                        if(lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            ++this.seconds;
                            if(this.seconds == 60L) {
                                this.seconds = 0L;
                                ++this.minutes;
                            }
                        }

                        // автоповтор удерживаемой стрелки каждые 500 мс
                        if(lastStepTime != (gameTime - inputTime) / 500L) {
                            lastStepTime = (gameTime - inputTime) / 500L;
                            if(upKeyHeld) {
                                this.moveUp(false);
                            } else if(downKeyHeld) {
                                this.moveDown(false);
                            } else if(leftKeyHeld) {
                                this.moveLeft(false);
                            } else if(rightKeyHeld) {
                                this.moveRight(false);
                            }
                        }
                        return;
                    // Undo waits two ticks (subStates 2 and 3) before the undo animation screen
                    // starts.
                    case 2:
                        this.subState = 3;
                        return;
                    case 3:
                        this.screenState = 2;
                        return;
                    // Win banner: after 5 seconds the results appear.
                    case 4:
                        if(lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            ++this.timerSeconds;
                            if(this.timerSeconds >= 5) {
                                this.showRoundResult();
                            }
                        }
                        return;
                    // subStates 5 and 6 lead to the win banner with its timer cleared.
                    case 5:
                        this.subState = 6;
                        return;
                    case 6:
                        this.timerSeconds = 0;
                        this.subState = 4;
                        return;
                    // No moves: subState 8 shows the board for 5 seconds, then the defeat banner
                    // (9) shows for 5 more, then the defeat results follow.
                    case 7:
                        this.subState = 8;
                        this.timerSeconds = 0;
                        return;
                    case 8:
                        if(lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            ++this.timerSeconds;
                            if(this.timerSeconds >= 5) {
                                this.timerSeconds = 0;
                                this.subState = 9;
                            }
                        }
                        return;
                    case 9:
                        if(lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            ++this.timerSeconds;
                            if(this.timerSeconds >= 5) {
                                this.timerSeconds = 0;
                                this.showDefeatResult();
                            }
                        }
                        return;
                    // Round banner after the deal: 5 seconds, then play.
                    case 10:
                        if(lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            ++this.timerSeconds;
                            if(this.timerSeconds >= 5) {
                                this.subState = 1;
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                // Settles a finished removal: the win sequence when no tiles remain, back to play
                // when a pair is still available, otherwise the no-moves sequence.
                if(this.subState == 1) {
                    this.selectedCol = -1;
                    this.selectedRow = -1;
                    this.selectedLayer = -1;
                    fallStartTime = 0L;
                    this.screenState = 0;
                    if(this.tileCount == 0) {
                        this.subState = 5;
                        return;
                    }

                    if(this.hasDuplicateTile()) {
                        this.findPlacement();
                        this.subState = 1;
                        return;
                    }

                    this.subState = 7;
                    return;
                }
                break;
            case 4:
                return;
            case 5:
                // Door sequence: close from offset 88 to 0 at 5 per tick, open past 88, then the
                // character walks left 2 pixels per tick, bobbing every second tick. Starting at
                // 176, it passes below 88 after 45 ticks.
                switch(this.subState) {
                    case 0:
                        this.characterBob = 0;
                        this.slideOffset = 88;
                        this.subState = 1;
                        break;
                    case 1:
                        this.slideOffset -= 5;
                        if(this.slideOffset <= 0) {
                            this.slideOffset = 0;
                            this.subState = 2;
                        }
                        break;
                    case 2:
                        this.slideOffset += 5;
                        if(this.slideOffset > 88) {
                            this.subState = 3;
                        }
                        break;
                    case 3:
                        this.characterX -= 2;
                        if(this.characterX % 4 == 0) {
                            this.characterBob = this.characterBob == 0 ? 1 : 0;
                        }

                        if(this.characterX < 88) {
                            // First round: the intro text (longer once unlocked), then the deal
                            // animation.
                            if(this.pendingAction == -1) {
                                this.loading = false;
                                this.loadTotal = 6;
                                this.loadProgress = 0;
                                animFrame = 0;
                                if(!secretUnlocked) {
                                    TextDialog.showChoice(langStrings[30], false, this.font, 16777215, 0, buttonsImage, confirmButton, confirmButton, this);
                                } else {
                                    TextDialog.showChoice(langStrings[30] + "\n\n" + langStrings[31] + "\n\n" + langStrings[32] + "\n\n" + langStrings[41] + "\n\n" + langStrings[42] + "\n\n", false, this.font, 16777215, 0, buttonsImage, confirmButton, confirmButton, this);
                                }

                                this.characterX = 176;
                                this.screenState = 0;
                                this.subState = 0;
                                this.loadGameImages();
                                gameTime = System.currentTimeMillis() - this.startTime;
                            } else if(this.pendingAction == 4) {
                                int rnd = this.random.nextInt() % 10;
                                int message = rnd < 0 ? rnd * -1 : rnd;
                                animFrame = 0;
                                TextDialog.showChoice(langStrings[31 + message], false, this.font, 16777215, 0, buttonsImage, confirmButton, confirmButton, this);
                                this.characterX = 176;
                                this.pendingAction = -1;
                                this.fallenTileCount = 0;
                                this.startLevel(difficulty);
                                this.screenState = 0;
                                this.subState = 0;
                                this.loading = true;
                                this.loadTotal = 6;
                                this.loadProgress = 0;
                                this.loadGameImages();
                                gameTime = System.currentTimeMillis() - this.startTime;
                            } else if(this.pendingAction == 9) {
                                int rnd = this.random.nextInt() % 7;
                                int message = rnd < 0 ? rnd * -1 : rnd;
                                animFrame = 2;
                                TextDialog.showChoice(langStrings[41 + message], false, this.font, 16777215, 0, buttonsImage, confirmButton, confirmButton, this);
                                this.dialogActive = true;
                                this.returnState = 4;
                                this.scrollOffset = 0;
                                if(ScoreConnection.online) {
                                    if(TextDialog.showChoice(highScoreTexts[0], true, this.font, -9408400, 1, this.ornamentImage, confirmButton, backButton, GameMIDlet.game) == 1) {
                                        this.fetchAlias(GameMIDlet.playerName, highScoreTexts, this.font, -9408400, confirmButton, backButton, this.ornamentImage);
                                        if(this.screenState != 4) {
                                            this.submitScore(GameMIDlet.playerName, highScoreTexts, this.font, -9408400, confirmButton, backButton, this.ornamentImage);
                                            if(this.screenState != 4) {
                                                this.requestType = 1;
                                                this.pendingAction = 5;
                                                this.subState = 1;
                                                this.screenState = 19;
                                            }
                                        }
                                    } else {
                                        this.screenState = 4;
                                    }
                                } else {
                                    this.screenState = 4;
                                }

                                // Back to the main menu: the saved game is dropped and the score
                                // reset.
                                if(this.screenState == 4) {
                                    if(recordExists("status.dat")) {
                                        clearRecords("status.dat");
                                    }

                                    this.characterX = 176;
                                    this.totalScore = 0;
                                    this.pendingAction = -1;
                                    this.loading = true;
                                    this.menuItems = this.getMenuItems(4);
                                    this.loadTotal = 3;
                                    this.loadProgress = 0;
                                    this.loadSplash();
                                    this.loadMenuBackground();
                                }
                            }

                            // Every end of the walk switches the music to track 1.
                            playTrack(1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                this.splashScreen.update();
                return;
            case 9:
                // The press-any-key screen moves to the main menu by itself after 5 seconds.
                if(lastSecond != System.currentTimeMillis() / 1000L) {
                    lastSecond = System.currentTimeMillis() / 1000L;
                    ++this.timerSeconds;
                    if(this.timerSeconds >= 5) {
                        this.screenState = 4;
                        this.subState = 1;
                        this.menuItems = this.getMenuItems(4);
                        return;
                    }
                }
                break;
            case 18:
                switch(this.subState) {
                    // Count-up: each tick adds a tenth of the current target.
                    case 0:
                        if(this.visibleCount < 8) {
                            if(this.tallyIndex < 5) {
                                this.tallyValue += this.roundScores[this.tallyIndex] / 10;
                                return;
                            }

                            if(this.visibleCount == 5) {
                                this.tallyValue += this.roundTotal / 10;
                                return;
                            }

                            if(this.visibleCount == 6) {
                                this.tallyValue += this.totalScore / 10;
                                return;
                            }
                        }
                        break;
                    case 1:
                        // After counting ends, nextRound follows 10 seconds later unless a key
                        // comes first.
                        if(lastSecond != System.currentTimeMillis() / 1000L) {
                            lastSecond = System.currentTimeMillis() / 1000L;
                            ++this.timerSeconds;
                            System.out.println(this.timerSeconds);
                            if(this.timerSeconds >= 10) {
                                this.nextRound();
                                this.timerSeconds = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Запускает основной игровой цикл.
     */
    public final void runGameLoop() {
        running = true;
        long now;
        frameTime = now = System.currentTimeMillis() - this.startTime;
        lastSecond = now / 1000L;

        while(running) {
            long currentTime = System.currentTimeMillis() - this.startTime;
            if(this.screenState != 3) {
                // A gap of 2 seconds or more between game time and the clock during play pauses
                // the game; the check uses the gap before the adjustment below.
                if(this.screenState == 0 && this.subState == 1 && currentTime - gameTime >= 2000L) {
                    GameMIDlet.pauseGame();
                }

                // при отставании более чем на один шаг сдвигаем начало отсчёта
                if(currentTime - gameTime > 80L) {
                    // A 300 ms gap moves startTime forward by 220 and leaves exactly one tick to
                    // run, so lost time is dropped rather than replayed.
                    this.startTime += currentTime - gameTime - 80L;
                    currentTime -= currentTime - gameTime - 80L;
                }

                frameTime = currentTime;

                // After the adjustment at most one tick runs per pass. A short gap can leave
                // gameTime ahead of the clock, and the following passes run no tick until the
                // clock catches up.
                while(gameTime < currentTime && running) {
                    gameTime += 80L;
                    this.tick();
                }
            } else {
                this.handleKeys();
                gameTime = currentTime;
            }

            this.paintGameFrame();
            GameCanvasBase.canvas.serviceRepaints();

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }

        // One last frame is drawn after the loop stops.
        this.paintGameFrame();
        GameCanvasBase.canvas.serviceRepaints();
    }

    /**
     * Обрабатывает нажатие клавиши, поставив событие в очередь.
     */
    public final void onKeyPressed(int keyCode) {
        keypad.press(keyCode);
    }

    /**
     * Обрабатывает отпускание клавиши, поставив событие в очередь.
     */
    public final void onKeyReleased(int keyCode) {
        keypad.release(keyCode);
    }
}
