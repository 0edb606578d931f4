/*
 * Turns phone key codes into the game's key codes and holds press and release events in a 64-slot
 * ring buffer that nextKey drains in arrival order. Digit keys with a letter group also type into
 * buffer by multi-tap. The public entry points are synchronized, and the volatile hasKey lets a
 * polling loop check for input without taking the lock.
 */
package game.ui;

/**
 * Клавиатура телефона: очередь нажатий и набор букв методом мультитап.
 */
public final class MultiTapKeypad {
    // коды клавиш игры: 0 левая софт-клавиша, 1 правая, 2 выбор, 3-6 стрелки, 9 стереть
    private static final int[] DEVICE_CODES = new int[]{-6, -7, -5, -3, -4, -1, -2, -8};
    /**
     * Paired by index with DEVICE_CODES, so -8 at index 7 yields 9. The results are small char
     * values, not the characters '0' to '9', so they never collide with the digit keys.
     */
    private static final char[] GAME_KEYS = new char[]{0, 1, 2, 3, 4, 5, 6, 9};
    private static final long TAP_TIMEOUT = 1000L;
    public volatile boolean hasKey;
    public int eventType;
    public StringBuffer buffer = new StringBuffer();
    /**
     * Indexed by digit; a digit with no group stays null and types nothing.
     */
    private String[] letters = new String[10];
    /**
     * Ring buffer shared with types: head is the oldest slot and count is the number of queued
     * events.
     */
    private char[] keys = new char[64];
    private byte[] types = new byte[64];
    private int head;
    private int count;
    private char lastTap;
    private long lastTapTime;
    private int tapIndex;
    /**
     * Buffer length right after the last tap; if the text changed since then, the next tap of the
     * same key appends a new letter instead of replacing one.
     */
    private int tapLength;

    /**
     * Splits layout at '^' and files each group under its last character. For example, "ABC2^DEF3"
     * puts "ABC2" at 2 and "DEF3" at 3, so each group must be non-empty and end in a digit.
     */
    public MultiTapKeypad(String layout) {
        int start = 0;

        while(start < layout.length()) {
            int end = layout.indexOf('^', start);
            if(end == -1) {
                end = layout.length();
            }

            String group = layout.substring(start, end);
            this.letters[group.charAt(group.length() - 1) - '0'] = group;
            start = end + 1;
        }
    }

    /**
     * Переводит код клавиши телефона в код клавиши игры.
     */
    private static int translate(int keyCode) {
        if(keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }

        for(int i = 0; i < DEVICE_CODES.length; ++i) {
            if(DEVICE_CODES[i] == keyCode) {
                return GAME_KEYS[i];
            }
        }

        return -1;
    }

    /**
     * Ставит событие в очередь.
     */
    private void queue(int key, int type) {
        // A full queue drops the new event and keeps the older ones.
        if(key == -1 || this.count == this.keys.length) {
            return;
        }

        this.keys[(this.head + this.count) % this.keys.length] = (char)key;
        this.types[(this.head + this.count) % this.keys.length] = (byte)type;
        ++this.count;
        this.hasKey = true;
    }

    /**
     * Набирает букву цифровой клавишей: повторное быстрое нажатие меняет букву, набранную предыдущим.
     */
    private void tap(char key) {
        String group = this.letters[key - '0'];
        long now = System.currentTimeMillis();
        // tapIndex wraps modulo the group length, so the fifth quick tap on a four-letter group
        // returns to its first letter.
        if(key == this.lastTap && now - this.lastTapTime < TAP_TIMEOUT && this.buffer.length() == this.tapLength) {
            this.tapIndex = (this.tapIndex + 1) % group.length();
            this.buffer.setCharAt(this.buffer.length() - 1, group.charAt(this.tapIndex));
        } else {
            this.tapIndex = 0;
            this.buffer.append(group.charAt(0));
        }

        this.lastTap = key;
        this.lastTapTime = now;
        this.tapLength = this.buffer.length();
    }

    /**
     * Принимает нажатие клавиши из потока холста.
     */
    public synchronized void press(int keyCode) {
        int key = translate(keyCode);
        if(key >= '0' && key <= '9' && this.letters[key - '0'] != null) {
            this.tap((char)key);
        } else {
            // Any other key ends the chain, so the next tap starts a new letter.
            this.lastTap = 0;
        }

        this.queue(key, 0);
    }

    /**
     * Принимает отпускание клавиши из потока холста.
     */
    public synchronized void release(int keyCode) {
        this.queue(translate(keyCode), 1);
    }

    /**
     * Возвращает следующую клавишу очереди и тип её события.
     */
    public synchronized char nextKey() {
        if(this.count == 0) {
            this.hasKey = false;
            return (char)-1;
        }

        char key = this.keys[this.head];
        this.eventType = this.types[this.head];
        this.head = (this.head + 1) % this.keys.length;
        --this.count;
        this.hasKey = this.count > 0;
        return key;
    }

    /**
     * Очищает очередь перед вводом текста, при clearText и набранный текст.
     */
    public synchronized void reset(boolean clearText) {
        this.head = 0;
        this.count = 0;
        this.hasKey = false;
        this.lastTap = 0;
        if(clearText) {
            this.buffer.setLength(0);
        }
    }
}
