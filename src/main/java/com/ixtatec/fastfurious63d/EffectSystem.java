package com.ixtatec.fastfurious63d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The online score client (GameCanvas.scoreService). It talks HTTP to the score server whose address
 * the app property SCORESERVERURL gives (no property: the game is offline), one request at a
 * time on its own thread; the screens poll the fields it fills.
 *
 * Requests are GETs of url + op + "?" + query; the answer is UTF-8 text, lines split by '\n':
 * register (name, number) answers 1 or 0; board (id, from, name; id 0 is the top list) answers
 * the player's rank (0 = none), then one "rank\tname\ttime\tcar,time" line per entry; score
 * (id, name, kind, score, car) POSTs the ghost bytes and answers 1 or 0; ghost (id, key)
 * answers the ghost bytes of the entry whose payload is key, or 404; info (lang, region, name)
 * answers the news line, then the player's message; range (name, value) answers one line.
 * SCORESERVICETYPE (1 name only, 2 with a phone number, 3 with an account number) picks the
 * online menus. The registered name is kept in record store FFL_online.
 */
final class EffectSystem implements Runnable {
    private static final int REGISTER = 1, BOARD = 2, SCORE = 3, GHOST = 4, INFO = 5, RANGE = 6;
    private static final int TIMEOUT = 20000;

    GameCanvas game;
    boolean enabled, connected, failed, available, offline, promptPending, promptEnabled;
    boolean submitted, accepted, busy, responseReceived, uploaded, uploadPending, connectionFailed;
    boolean serverConfigured, loadFailed;
    int serviceType, variant, playerRank, entryCount, status, chosenEntryRank, chosenEntryCar;
    int lastScore, lastLevel;
    int[] boardIds = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    String[] entryNames = new String[10];
    int[] entryRanks = new int[10];
    int[] entryTimes = new int[10];
    String[] entryPayloads = new String[10];
    String payload, scoreText, uploadMessage = "", newsText = "", playerMessage = "";
    String playerName;
    byte[] ghostBytes;

    private String url;
    private int language, region;
    // The request the worker runs; generation drops the answers of superseded requests.
    private int op, lastOp, generation;
    private String query, lastQuery, pendingName;
    private byte[] body, lastBody;
    private long startTime;
    private HttpConnection connection;

    EffectSystem(GameCanvas game) {
        this.game = game;
    }

    final void init() {
        url = GameCanvas.midlet.getAppProperty("SCORESERVERURL");
        enabled = available = serverConfigured = promptEnabled = promptPending = url != null;
        offline = !enabled;
        serviceType = 1;
        String type = GameCanvas.midlet.getAppProperty("SCORESERVICETYPE");
        if (type != null) {
            serviceType = Integer.parseInt(type.trim());
        }
        variant = serviceType;
    }

    final void setLanguage(int language) {
        this.language = language;
    }

    final void setRegion(int region) {
        this.region = region;
        requestNews();
    }

    final boolean usesPhoneNumber() {
        return serviceType == 2;
    }

    final boolean usesAccountNumber() {
        return serviceType == 3;
    }

    final boolean needsCode() {
        return usesPhoneNumber();
    }

    final boolean needsAltCode() {
        return usesAccountNumber();
    }

    final boolean isNameSet() {
        return playerName != null;
    }

    final boolean isPlayerName(String name) {
        return playerName != null && playerName.equals(name);
    }

    /**
     * Reads the saved registration: afterwards isActive() tells whether a name is registered;
     * loadFailed is set when the store cannot be read.
     */
    final void loadName() {
        loadFailed = false;
        try {
            RecordStore store = RecordStore.openRecordStore("FFL_online", true);
            if (store.getNumRecords() > 0) {
                playerName = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
                submitted = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            loadFailed = true;
        }
    }

    final boolean isActive() {
        return isNameSet();
    }

    final void reset() {
        cancel();
        responseReceived = accepted = connectionFailed = failed = false;
    }

    /**
     * Cuts text until it fits between x positions left and right in the game's text font.
     */
    final String fitText(String text, int left, int right) {
        int end = text.length();
        while (end > 0 && game.menuItemFont.stringWidth(text, 0, end) > right - left) {
            end--;
        }
        return text.substring(0, end);
    }

    final String fitName(String name, int left, int right) {
        return fitText(name, left, right);
    }

    /**
     * Registers the player's name, with the phone or account number where the service asks for
     * one (null otherwise).
     */
    final void registerName(String name, String number) {
        pendingName = name;
        start(REGISTER, "register",
                "name=" + encode(name) + (number != null ? "&number=" + encode(number.trim()) : ""), null);
    }

    /**
     * Uploads a finished online race: its score text and ghost bytes to board boardId.
     */
    final void submitScore(int boardId, byte[] ghost, String kind, String score) {
        start(SCORE, "score", "id=" + boardId + "&name=" + encode(playerName) + "&kind=" + encode(kind)
                + "&score=" + encode(score) + "&car=" + game.config.choice, ghost);
    }

    /**
     * Downloads the ghost of board boardId's entry whose payload is key ("car,time"); status goes
     * to 8 with ghostBytes, or to 1 when the server has no such ghost.
     */
    final void downloadGhost(int slot, int boardId, String key) {
        status = 0;
        start(GHOST, "ghost", "id=" + boardId + "&key=" + encode(key), null);
    }

    /**
     * Picks the board entry the player chose to race (its payload after the comma is in payload)
     * and sets status 7, so the waiting screen asks for its ghost.
     */
    final void requestGhost() {
        status = 1;
        for (int i = 0; i < entryCount; i++) {
            String entry = entryPayloads[i].trim();
            int comma = entry.indexOf(',');
            if (entry.substring(comma + 1).equals(payload)) {
                chosenEntryCar = Integer.parseInt(entry.substring(0, comma));
                chosenEntryRank = entryRanks[i];
                scoreText = payload;
                status = 7;
                return;
            }
        }
    }

    final void resetDownload() {
        ghostBytes = null;
        payload = null;
        status = 0;
    }

    final boolean requestBoard(boolean clear, int boardId) {
        return requestBoardFrom(clear, boardId, 0);
    }

    /**
     * Asks for the 10 entries of a board from 0-based position from. With clear the screen shows
     * the waiting text until they come; otherwise the page shown stays until then.
     */
    final boolean requestBoardFrom(boolean clear, int boardId, int from) {
        if (!available) {
            return false;
        }
        if (clear) {
            connected = false;
        }
        start(BOARD, "board", "id=" + boardId + "&from=" + from + "&name=" + encode(playerName), null);
        return true;
    }

    /**
     * The top list (board 0) with the player's own rank in it.
     */
    final boolean requestPlayerEntry(boolean clear) {
        return requestBoardFrom(clear, 0, 0);
    }

    final void requestRange(int value) {
        connected = false;
        start(RANGE, "range", "name=" + encode(playerName) + "&value=" + value, null);
    }

    /**
     * News and the player's message come in one answer, so either request fills both.
     */
    final void requestNews() {
        connected = false;
        start(INFO, "info", "lang=" + language + "&region=" + region + "&name=" + encode(playerName), null);
    }

    final void requestMessage() {
        requestNews();
    }

    /**
     * Sends the last request again when none is running.
     */
    final void connect() {
        if (!busy && lastQuery != null) {
            start(lastOp, null, lastQuery, lastBody);
        }
    }

    final synchronized boolean isBusy() {
        return busy;
    }

    /**
     * True once, when the running request has taken longer than TIMEOUT; it is then dropped.
     */
    final synchronized boolean hasTimedOut() {
        if (busy && System.currentTimeMillis() - startTime > TIMEOUT) {
            cancel();
            return true;
        }
        return false;
    }

    /**
     * Drops the running request: its connection is closed and its answer ignored.
     */
    final synchronized void cancel() {
        generation++;
        busy = false;
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
    }

    final void close() {
        cancel();
        connected = false;
        failed = false;
    }

    private synchronized void start(int op, String path, String query, byte[] body) {
        cancel();
        if (url == null) {
            failed = true;
            return;
        }
        this.op = lastOp = op;
        this.query = lastQuery = path != null ? path + "?" + query : query;
        this.body = lastBody = body;
        busy = true;
        failed = false;
        responseReceived = false;
        connectionFailed = false;
        startTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void run() {
        int myOp, myGeneration;
        String target;
        byte[] data;
        HttpConnection c = null;
        synchronized (this) {
            myOp = op;
            myGeneration = generation;
            target = url + query;
            data = body;
        }
        byte[] answer = null;
        int code = 0;
        try {
            c = (HttpConnection) Connector.open(target);
            synchronized (this) {
                if (myGeneration != generation) {
                    c.close();
                    return;
                }
                connection = c;
            }
            if (data != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = c.openOutputStream();
                out.write(data);
                out.close();
            }
            code = c.getResponseCode();
            InputStream in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n;
            byte[] buffer = new byte[512];
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            answer = bytes.toByteArray();
        } catch (Exception e) {
            // code stays 0 when the server was not reached; a 404 throws after it is read.
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        finish(myOp, myGeneration, code, answer);
    }

    private synchronized void finish(int myOp, int myGeneration, int code, byte[] answer) {
        if (myGeneration != generation) {
            return;
        }
        connection = null;
        busy = false;
        if (code == 0) {
            failed = connectionFailed = true;
            return;
        }
        boolean ok = code == HttpConnection.HTTP_OK;
        if (myOp == GHOST) {
            if (ok && answer != null && answer.length > 0) {
                ghostBytes = answer;
                status = 8;
            } else {
                status = 1;
            }
            return;
        }
        String[] lines = lines(answer);
        if (!ok || lines.length == 0) {
            failed = connectionFailed = true;
            return;
        }
        if (myOp == REGISTER) {
            accepted = lines[0].equals("1");
            if (accepted) {
                playerName = pendingName;
                submitted = true;
                saveName();
            }
            responseReceived = true;
            game.entryActive = true;
        } else if (myOp == SCORE) {
            uploaded = accepted = lines[0].equals("1");
            uploadPending = !uploaded;
            // the submit screen waiting after an online race goes back to the menus
            status = 1;
            connected = true;
        } else if (myOp == BOARD) {
            playerRank = Integer.parseInt(lines[0]);
            entryCount = 0;
            for (int i = 1; i < lines.length && entryCount < 10; i++) {
                String line = lines[i];
                int rankEnd = line.indexOf('\t');
                int nameEnd = line.indexOf('\t', rankEnd + 1);
                int timeEnd = line.indexOf('\t', nameEnd + 1);
                entryRanks[entryCount] = Integer.parseInt(line.substring(0, rankEnd));
                entryNames[entryCount] = line.substring(rankEnd + 1, nameEnd);
                entryTimes[entryCount] = Integer.parseInt(line.substring(nameEnd + 1, timeEnd));
                entryPayloads[entryCount] = line.substring(timeEnd + 1);
                entryCount++;
            }
            connected = true;
        } else if (myOp == INFO) {
            newsText = lines[0];
            playerMessage = lines.length > 1 ? lines[1] : "";
            connected = true;
        } else if (myOp == RANGE) {
            uploadMessage = lines[0];
            connected = true;
        }
    }

    private void saveName() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(playerName);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("FFL_online", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String[] lines(byte[] answer) {
        String text = "";
        try {
            text = new String(answer, "UTF-8");
        } catch (Exception e) {
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        if (text.length() > 0 && !text.endsWith("\n")) {
            count++;
        }
        String[] lines = new String[count];
        int from = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            lines[i] = text.substring(from, end);
            from = end + 1;
        }
        return lines;
    }

    /**
     * Percent-encodes a query value as UTF-8; null is sent empty.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '_' || b == ',') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }
}
