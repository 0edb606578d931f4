package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Растровый шрифт из файла fuente.nfont, рисуемый собственным цветом с тенью.
 * <p>
 * Формат fuente.nfont (все числа big-endian, u8/u16 без знака, s8 со знаком):
 * <pre>
 * u8 ascent, u8 descent, u8 lineHeight, u8 lineGap   метрики строки в пикселях
 * u8[3] цвет текста RGB, u8[3] цвет тени RGB          тень смещена на (+1, +1)
 * u16 glyphCount
 * glyphCount раз:
 *   u16 код символа, u8 advance (шаг пера),
 *   u8 width, u8 height (размер битмапа без тени),
 *   s8 xOffset (от позиции пера), u8 yOffset (от верха строки),
 *   height строк по (width + 7) / 8 байт, старший бит слева, 1 = пиксель.
 * </pre>
 * ascent + descent = 22: шаг строк таблицы рекордов, по которому MahjongGame прокручивает её.
 * lineHeight уже включает строку тени. Глифы взяты из DejaVu Sans Bold 10 px (свободная лицензия
 * DejaVu) без сглаживания; покрыты символы 32..126 и 160..255.
 */
public final class BitmapFont {
    private static final int ATLAS_WIDTH = 128;
    public int ascent;
    public int descent;
    public int lineHeight;
    public int lineGap;
    private Image atlas;
    private short[] glyphIndex;
    private int[] advance;
    private int[] srcX;
    private int[] srcY;
    private int[] glyphWidth;
    private int[] glyphHeight;
    private int[] offsetX;
    private int[] offsetY;

    /**
     * Шрифт создаётся только методом load.
     */
    private BitmapFont() {
    }

    /**
     * Разбирает данные fuente.nfont и строит одно изображение со всеми глифами и тенью.
     */
    public static BitmapFont load(byte[] data) {
        BitmapFont font = new BitmapFont();
        font.ascent = data[0] & 0xFF;
        font.descent = data[1] & 0xFF;
        font.lineHeight = data[2] & 0xFF;
        font.lineGap = data[3] & 0xFF;
        // Colours get full alpha. Atlas pixels left at 0 stay fully transparent, because
        // createRGBImage is called with alpha processing on.
        int textColor = 0xFF000000 | (data[4] & 0xFF) << 16 | (data[5] & 0xFF) << 8 | data[6] & 0xFF;
        int shadowColor = 0xFF000000 | (data[7] & 0xFF) << 16 | (data[8] & 0xFF) << 8 | data[9] & 0xFF;
        int count = (data[10] & 0xFF) << 8 | data[11] & 0xFF;
        font.advance = new int[count];
        font.srcX = new int[count];
        font.srcY = new int[count];
        font.glyphWidth = new int[count];
        font.glyphHeight = new int[count];
        font.offsetX = new int[count];
        font.offsetY = new int[count];
        int[] codes = new int[count];
        int[] bits = new int[count];
        // Glyph records start after the 12-byte header.
        int pos = 12;
        int maxCode = 0;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for(int i = 0; i < count; ++i) {
            codes[i] = (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
            font.advance[i] = data[pos + 2] & 0xFF;
            font.glyphWidth[i] = data[pos + 3] & 0xFF;
            font.glyphHeight[i] = data[pos + 4] & 0xFF;
            font.offsetX[i] = data[pos + 5];
            font.offsetY[i] = data[pos + 6] & 0xFF;
            // This keeps the start of each glyph's bitmap for the drawing passes below.
            bits[i] = pos + 7;
            // Each record is 7 bytes plus the bitmap rows, padded to whole bytes. A 10x12 glyph
            // uses 2 bytes per row, so it takes 7 + 24 = 31 bytes.
            pos += 7 + (font.glyphWidth[i] + 7 >> 3) * font.glyphHeight[i];
            if(codes[i] > maxCode) {
                maxCode = codes[i];
            }

            // полочная укладка: ячейка глифа на 1 пиксель больше ради тени
            if(x + font.glyphWidth[i] + 1 > ATLAS_WIDTH) {
                // A new shelf starts below the tallest cell of the current one.
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }

            font.srcX[i] = x;
            font.srcY[i] = y;
            x += font.glyphWidth[i] + 1;
            if(font.glyphHeight[i] + 1 > rowHeight) {
                rowHeight = font.glyphHeight[i] + 1;
            }
        }

        int atlasHeight = y + rowHeight;
        int[] rgb = new int[ATLAS_WIDTH * atlasHeight];
        // The shadow pass runs first, shifted by (+1, +1). The text pass follows unshifted, so
        // text pixels overwrite the shadow where they overlap.
        for(int pass = 0; pass < 2; ++pass) {
            int shift = pass == 0 ? 1 : 0;
            int color = pass == 0 ? shadowColor : textColor;
            for(int i = 0; i < count; ++i) {
                int stride = font.glyphWidth[i] + 7 >> 3;
                for(int row = 0; row < font.glyphHeight[i]; ++row) {
                    for(int col = 0; col < font.glyphWidth[i]; ++col) {
                        // Bits run from the high bit leftwards. Column 10 lies in byte 1 of its
                        // row, with mask 0x80 >> 2 = 0x20.
                        if((data[bits[i] + row * stride + (col >> 3)] & 0x80 >> (col & 7)) != 0) {
                            rgb[(font.srcY[i] + row + shift) * ATLAS_WIDTH + font.srcX[i] + col + shift] = color;
                        }
                    }
                }
            }
        }

        font.atlas = Image.createRGBImage(rgb, ATLAS_WIDTH, atlasHeight, true);
        // This table is indexed by character code, and codes absent from the font stay -1. If a
        // code appears twice, the later glyph wins.
        font.glyphIndex = new short[maxCode + 1];
        for(int i = 0; i <= maxCode; ++i) {
            font.glyphIndex[i] = -1;
        }

        for(int i = 0; i < count; ++i) {
            font.glyphIndex[codes[i]] = (short)i;
        }

        return font;
    }

    /**
     * Возвращает номер глифа символа или -1, если в шрифте его нет.
     */
    private int glyphOf(char c) {
        // Characters above the font's highest code count as missing.
        return c < this.glyphIndex.length ? this.glyphIndex[c] : -1;
    }

    /**
     * Считает ширину участка текста в пикселях.
     */
    private int charsWidth(char[] chars, int start, int length) {
        int total = 0;
        for(int i = start; i < start + length; ++i) {
            int index = this.glyphOf(chars[i]);
            if(index >= 0) {
                total += this.advance[index];
            }
        }

        return total;
    }

    /**
     * Рисует участок текста, (x, y) задают левый верхний угол строки.
     */
    private void drawChars(Graphics g, char[] chars, int start, int length, int x, int y) {
        for(int i = start; i < start + length; ++i) {
            int index = this.glyphOf(chars[i]);
            if(index < 0) {
                continue;
            }

            // Zero-width glyphs, such as a space, draw nothing but still advance the pen.
            if(this.glyphWidth[index] > 0) {
                // The region is one pixel wider and taller than the glyph, so the shadow is drawn
                // with it.
                g.drawRegion(this.atlas, this.srcX[index], this.srcY[index], this.glyphWidth[index] + 1, this.glyphHeight[index] + 1, Sprite.TRANS_NONE, x + this.offsetX[index], y + this.offsetY[index], Graphics.TOP | Graphics.LEFT);
            }

            x += this.advance[index];
        }
    }

    /**
     * Добавляет строку в список переноса, отбрасывая пробелы в её конце.
     */
    private static void addLine(Vector lines, char[] text, int start, int end) {
        // Trailing spaces shorten the stored length only; the text itself is not changed.
        while(end > start && text[end - 1] == ' ') {
            --end;
        }

        lines.addElement(new short[]{(short)start, (short)(end - start)});
    }

    /**
     * Разбивает текст на строки по пробелам и '\n' под заданную ширину, возвращает пары {начало, длина}.
     */
    public short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        int i = 0;
        while(i < text.length) {
            char c = text[i];
            // A newline ends the line even when it is empty, so blank lines are kept.
            if(c == '\n') {
                addLine(lines, text, start, i);
                start = ++i;
                space = -1;
                lineWidth = 0;
                continue;
            }

            int index = this.glyphOf(c);
            int step = index >= 0 ? this.advance[index] : 0;
            // A break happens only once the line holds a character, so every line gets at least
            // one even if it is wider than width. A space never forces a break; it may overflow
            // and is trimmed later.
            if(lineWidth + step > width && i > start && c != ' ') {
                // перенос по последнему пробелу, а слово длиннее строки режется
                int end = space > start ? space : i;
                addLine(lines, text, start, end);
                start = end;
                // Leading spaces of the next line are skipped.
                while(start < text.length && text[start] == ' ') {
                    ++start;
                }

                i = start;
                space = -1;
                lineWidth = 0;
                continue;
            }

            if(c == ' ') {
                space = i;
            }

            lineWidth += step;
            ++i;
        }

        // A trailing newline adds no empty last line, and empty text gives no lines at all.
        if(start < text.length) {
            addLine(lines, text, start, text.length);
        }

        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Рисует строки начиная с firstLine (не более count), выравнивая их внутри ширины width.
     */
    public void drawLines(Graphics g, char[] chars, short[][] lines, int x, int y, int width, int align, int firstLine, int count) {
        for(int i = firstLine; i < lines.length && i < firstLine + count; ++i) {
            int lineX = x;
            if((align & Graphics.HCENTER) != 0) {
                // The centring offset is (width - text width) / 2, so width 100 with text 60 gives
                // 20. Without HCENTER, lines start at x.
                lineX += width - this.charsWidth(chars, lines[i][0], lines[i][1]) >> 1;
            }

            // Line pitch is lineHeight + lineGap, and firstLine is drawn at y.
            this.drawChars(g, chars, lines[i][0], lines[i][1], lineX, y + (i - firstLine) * (this.lineHeight + this.lineGap));
        }
    }

    /**
     * Рисует строку с привязкой MIDP (HCENTER, VCENTER, LEFT, RIGHT, TOP).
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        char[] chars = s.toCharArray();
        if((anchor & Graphics.HCENTER) != 0) {
            // HCENTER shifts left by half the width and RIGHT by the full width. Any other anchor
            // keeps x as the left edge.
            x -= this.charsWidth(chars, 0, chars.length) >> 1;
        } else if((anchor & Graphics.RIGHT) != 0) {
            x -= this.charsWidth(chars, 0, chars.length);
        }

        if((anchor & Graphics.VCENTER) != 0) {
            // VCENTER centres on lineHeight, which already includes the shadow row. Without it, y
            // is the top.
            y -= this.lineHeight >> 1;
        }

        this.drawChars(g, chars, 0, chars.length, x, y);
    }
}
