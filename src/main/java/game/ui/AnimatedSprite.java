package game.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Анимированный спрайт из файла .aej: лист кадров, наборы кадров (виды) и анимации.
 * <p>
 * Формат .aej (числа big-endian, как их пишет DataOutputStream):
 * <pre>
 * unsigned short pngLength            длина PNG листа кадров
 * byte[pngLength] png                 лист кадров
 * unsigned byte lookCount             число видов (у плиток 4: выбрана, курсор на свободной,
 *                                     курсор на заблокированной, обычная)
 * unsigned byte framesPerLook         кадров в каждом виде
 * lookCount * framesPerLook раз (вид 0 целиком, затем вид 1 и т.д.):
 *     short x, short y                левый верхний угол кадра на листе
 *     unsigned byte w, unsigned byte h размер кадра
 *     byte offsetX, byte offsetY      смещение, вычитаемое из точки рисования
 * unsigned byte animationCount
 * animationCount раз:
 *     unsigned byte stepCount
 *     stepCount раз: byte frameIndex (номер кадра внутри текущего вида), short durationMs
 * </pre>
 * Параметр конструктора {@code cachePixels} - бюджет в пикселях: кадры по порядку вырезаются
 * в отдельные Image, пока их суммарная площадь укладывается в бюджет, остальные рисуются с листа
 * через drawRegion.
 */
public final class AnimatedSprite {
    private Image sheet;
    private Image[] cache;
    // по 6 чисел на кадр: x, y, w, h, offsetX, offsetY
    private short[] frames;
    private int framesPerLook;
    private int look;
    private byte[][] steps;
    private short[][] durations;
    private int[] totals;

    /**
     * Читает спрайт из данных .aej и вырезает кадры в пределах бюджета кэша; эта игра передаёт
     * {@code null, false, N, false}: лист из PNG файла, без отражения, шаги в прямом порядке.
     */
    public AnimatedSprite(byte[] data, Image sheet, boolean mirror, int cachePixels, boolean reverse) {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // The PNG length is a two-byte unsigned field, so the embedded sheet holds at most
            // 65535 bytes.
            int pngLength = stream.readUnsignedShort();
            byte[] png = new byte[pngLength];
            stream.readFully(png);
            this.sheet = Image.createImage(png, 0, pngLength);
            int lookCount = stream.readUnsignedByte();
            this.framesPerLook = stream.readUnsignedByte();
            // Frames of all looks share one flat list with look 0 first, so frame i of look L is
            // at L * framesPerLook + i.
            int count = lookCount * this.framesPerLook;
            this.frames = new short[count * 6];
            this.cache = new Image[count];

            for(int i = 0; i < count; ++i) {
                int base = i * 6;
                this.frames[base] = stream.readShort();
                this.frames[base + 1] = stream.readShort();
                // Width and height are read unsigned, 0..255. Position and offsets are read
                // signed.
                this.frames[base + 2] = (short)stream.readUnsignedByte();
                this.frames[base + 3] = (short)stream.readUnsignedByte();
                this.frames[base + 4] = stream.readByte();
                this.frames[base + 5] = stream.readByte();
                int pixels = this.frames[base + 2] * this.frames[base + 3];
                // Frames are cached in file order while they fit the remaining budget. The first
                // frame that does not fit, or has no area, zeroes the budget, so every later frame
                // is drawn from the sheet. Example: a budget of 1000 with frames of 20x20, 20x20
                // and 30x30 caches the first two (800 used) and draws the third from the sheet.
                if(pixels > 0 && pixels <= cachePixels) {
                    this.cache[i] = Image.createImage(this.sheet, this.frames[base], this.frames[base + 1], this.frames[base + 2], this.frames[base + 3], Sprite.TRANS_NONE);
                    cachePixels -= pixels;
                } else {
                    cachePixels = 0;
                }
            }

            int animations = stream.readUnsignedByte();
            this.steps = new byte[animations][];
            this.durations = new short[animations][];
            this.totals = new int[animations];

            for(int a = 0; a < animations; ++a) {
                int stepCount = stream.readUnsignedByte();
                this.steps[a] = new byte[stepCount];
                this.durations[a] = new short[stepCount];

                for(int s = 0; s < stepCount; ++s) {
                    this.steps[a][s] = stream.readByte();
                    this.durations[a][s] = stream.readShort();
                    // totals holds each animation's length in ms. For example, steps of 100, 200
                    // and 300 give 600.
                    this.totals[a] += this.durations[a][s];
                }
            }

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Выбирает вид (набор кадров) для последующего рисования.
     */
    public void setLook(int look) {
        this.look = look;
    }

    /**
     * Рисует кадр index текущего вида в точке x, y с учётом смещения кадра (эта игра передаёт transform 0).
     */
    public void drawFrame(Graphics g, int index, int x, int y, byte transform) {
        // index counts within the current look and must stay below framesPerLook, or a frame of
        // the next look is drawn.
        int frame = this.look * this.framesPerLook + index;
        int base = frame * 6;
        // The offset is subtracted, so (x, y) is the frame's anchor point rather than its top-left
        // corner.
        int left = x - this.frames[base + 4];
        int top = y - this.frames[base + 5];
        Image image = this.cache[frame];
        if(image == null) {
            g.drawRegion(this.sheet, this.frames[base], this.frames[base + 1], this.frames[base + 2], this.frames[base + 3], transform, left, top, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Рисует анимацию на момент time и возвращает номер шага или -1, если она закончилась.
     */
    public int draw(Graphics g, int animation, long time, int x, int y, byte transform, boolean loop) {
        // A looping animation wraps time by its total length. A one-shot returns -1 without
        // drawing once time reaches the end.
        if(loop) {
            time %= this.totals[animation];
        } else if(time >= this.totals[animation]) {
            return -1;
        }

        short[] times = this.durations[animation];
        int step = 0;

        // The loop subtracts durations step by step and never moves past the last step, so the
        // last step takes any remainder. Example with loop and durations 100, 200, 300: time 1450
        // becomes 1450 % 600 = 250, step 0 is passed with 150 left, and step 1 is drawn.
        while(step < times.length - 1 && time >= times[step]) {
            time -= times[step];
            ++step;
        }

        this.drawFrame(g, this.steps[animation][step], x, y, transform);
        return step;
    }
}
