package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.mahjong.GameMIDlet;

/**
 * Один запрос к серверу рекордов по HTTP; выполняется в отдельном потоке.
 * Тело запроса: байт типа, имя игрока (writeUTF), затем байты output.
 * Ответ: первый байт — код результата, остальное остаётся в input.
 */
public final class ScoreConnection implements Runnable {
    public static boolean online;
    public static boolean ready;
    public static int gameId;
    public static int versionId;
    public static long timestamp;
    public static String playerCode;
    private static String serverUrl;
    private static String webUrl;
    private static long timeMillis;
    public ByteArrayOutputStream output;
    public InputStream input;
    public HttpConnection conn;
    public int resultCode = -1;
    private final int type;

    static {
        online = "true".equals(readProperty("Score-Online"));
        serverUrl = readProperty("Score-Server-URL");
        webUrl = readProperty("Score-Web-URL");
        playerCode = readProperty("Score-Player-Code");
        gameId = readNumber("Score-Game-Id");
        versionId = readNumber("Score-Version-Id");
        ready = serverUrl != null && webUrl != null && playerCode != null;
    }

    /**
     * Создаёт запрос заданного типа с буфером для его данных.
     */
    public ScoreConnection(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    /**
     * Читает свойство приложения из JAD.
     */
    private static String readProperty(String name) {
        return MahjongGame.midlet.getAppProperty(name);
    }

    /**
     * Читает числовое свойство приложения, по умолчанию 0.
     */
    private static int readNumber(String name) {
        String value = readProperty(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * Запоминает время игры в миллисекундах для отправки рекорда.
     */
    public static void setTimeMillis(long millis) {
        timeMillis = millis;
    }

    /**
     * Переносит сохранённое время игры в timestamp перед отправкой рекорда.
     */
    public static void prepare() {
        timestamp = timeMillis;
    }

    /**
     * Возвращает адрес: 0 — сервер рекордов, 1 — веб-ссылка.
     */
    public static String baseUrl(int which) {
        return which == 0 ? serverUrl : webUrl;
    }

    /**
     * Читает строку ответа: байт длины и столько же символов ASCII.
     */
    public static String readString(InputStream in) throws IOException {
        int length = in.read();
        StringBuffer sb = new StringBuffer(length);

        for(int i = 0; i < length; ++i) {
            sb.append((char)in.read());
        }

        return sb.toString();
    }

    /**
     * Отправляет запрос на сервер и читает код результата; при любой ошибке код -1.
     */
    public void run() {
        this.resultCode = -1;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeByte(this.type);
            out.writeUTF(GameMIDlet.playerName.toString());
            out.write(this.output.toByteArray());
            out.close();
            byte[] request = body.toByteArray();
            this.conn = (HttpConnection)Connector.open(baseUrl(0), Connector.READ_WRITE, true);
            this.conn.setRequestMethod(HttpConnection.POST);
            this.conn.setRequestProperty("Content-Type", "application/octet-stream");
            this.conn.setRequestProperty("Content-Length", String.valueOf(request.length));
            OutputStream os = this.conn.openOutputStream();
            os.write(request);
            os.close();
            if(this.conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }

            InputStream is = this.conn.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int n;

            while((n = is.read(chunk)) != -1) {
                answer.write(chunk, 0, n);
            }

            is.close();
            byte[] data = answer.toByteArray();
            if(data.length > 0) {
                this.input = new ByteArrayInputStream(data, 1, data.length - 1);
                this.resultCode = data[0];
            }
        } catch (Exception e) {
            this.resultCode = -1;
        }
    }
}
