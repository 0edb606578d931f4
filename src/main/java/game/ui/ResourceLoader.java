/*
 * Loads resources from the JAR root by putting "/" in front of each name. readBytes goes through a
 * shared instance that is created on first use, and the static loadImage builds an Image. Both
 * print a message and return null when loading fails.
 */
package game.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Загрузчик ресурсов из корня JAR.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    /**
     * Возвращает единственный загрузчик.
     */
    public static ResourceLoader getInstance() {
        if(instance == null) {
            instance = new ResourceLoader();
        }

        return instance;
    }

    /**
     * Читает ресурс целиком в массив байтов.
     */
    public byte[] readBytes(String name) {
        try {
            InputStream in = this.getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;

            // Copies the stream in 1024-byte chunks until read returns 0 or -1.
            while((read = in.read(chunk)) > 0) {
                bytes.write(chunk, 0, read);
            }

            in.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            // Any exception ends up here, including a missing resource, where the stream is null
            // and reading it throws, so callers must check the result for null.
            System.out.println("resource not found: " + name);
            return null;
        }
    }

    /**
     * Загружает изображение из ресурса.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            System.out.println("image not found: " + name);
            return null;
        }
    }
}
