// Part of the stand-in for the app's API server: the native uploader's chunked upload (stubs/server/UPLOAD.md).
package server;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import server.ApiServer.ApiError;
import server.ApiServer.Reply;
import server.ApiServer.Req;

/**
 * POST /sdk/user_upload?action=create|chunk|complete|cancel|status. Bytes are kept in memory
 * until the transfer completes; then only its MD5 and size stay.
 */
final class Uploads {

    private static final class Transfer {
        String tid;
        String userId;
        String slotId;
        long size;
        String md5;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int nextChunk;
        boolean busy;
        boolean completed;
        boolean canceled;
    }

    private final Catalog catalog;
    private final State state;
    private final Map<String, Transfer> transfers = new LinkedHashMap<String, Transfer>();
    private final Map<String, String> completed = new LinkedHashMap<String, String>();
    private int lastTid;
    /** Test hooks: chunks wait while held; the next chunk arrives damaged. */
    private final Object hold = new Object();
    private boolean held;
    private boolean damageNext;

    Uploads(Catalog catalog, State state) {
        this.catalog = catalog;
        this.state = state;
    }

    Map<String, String> completed() {
        synchronized (state) {
            return new LinkedHashMap<String, String>(completed);
        }
    }

    int openCount() {
        synchronized (state) {
            int open = 0;
            for (Transfer transfer : transfers.values()) {
                if (!transfer.completed && !transfer.canceled) {
                    open++;
                }
            }
            return open;
        }
    }

    void hold(boolean on) {
        synchronized (hold) {
            held = on;
            hold.notifyAll();
        }
    }

    void damageNextChunk() {
        synchronized (state) {
            damageNext = true;
        }
    }

    /** Completed uploads of one user into one slot (the quota counts these). */
    int completedCount(String userId, String slotId) {
        int count = 0;
        for (Transfer transfer : transfers.values()) {
            if (transfer.completed && transfer.userId.equals(userId) && transfer.slotId.equals(slotId)) {
                count++;
            }
        }
        return count;
    }

    Reply handle(Req req) {
        try {
            if (!req.method.equals("POST")) {
                throw new ApiError(405, 405, "Use POST");
            }
            String action = req.param("action");
            if (action.equals("chunk")) {
                return Reply.ok(chunk(req));
            }
            synchronized (state) {
                State.User user = user(req);
                if (action.equals("create")) {
                    return Reply.ok(create(req, user));
                } else if (action.equals("complete")) {
                    return Reply.ok(complete(transfer(req, user)));
                } else if (action.equals("cancel")) {
                    Transfer transfer = transfer(req, user);
                    transfer.canceled = true;
                    transfer.data = null;
                    return Reply.ok(Json.obj("tid", transfer.tid));
                } else if (action.equals("status")) {
                    Transfer transfer = transfer(req, user);
                    return Reply.ok(Json.obj("next_chunk", transfer.nextChunk, "received", transfer.data.size()));
                }
            }
            throw new ApiError(400, 400, "Unknown action: " + action);
        } catch (ApiError e) {
            return e.reply();
        }
    }

    private State.User user(Req req) throws ApiError {
        State.User user = state.sessionUser(req.param("session_id"));
        if (user == null) {
            throw new ApiError(1103, "Your session has ended, please sign in again");
        }
        return user;
    }

    /** The caller's open, idle transfer named by tid (3006 unknown, 3007 completed, 3008 cancelled, 3005 busy). */
    private Transfer transfer(Req req, State.User user) throws ApiError {
        Transfer transfer = transfers.get(req.param("tid"));
        if (transfer == null || !transfer.userId.equals(user.id)) {
            throw new ApiError(3006, "Unknown transfer");
        } else if (transfer.completed) {
            throw new ApiError(3007, "This transfer is already complete");
        } else if (transfer.canceled) {
            throw new ApiError(3008, "This transfer was cancelled");
        } else if (transfer.busy) {
            throw new ApiError(3005, "This transfer is busy with another request");
        }
        return transfer;
    }

    @SuppressWarnings("unchecked")
    private Object create(Req req, State.User user) throws ApiError {
        Map<String, Object> params;
        try {
            params = (Map<String, Object>) Json.parse(new String(req.body, Media.UTF8).trim());
        } catch (RuntimeException e) {
            throw new ApiError(3004, "The upload parameters are not JSON");
        }
        Map<String, Object> slot = catalog.record(catalog.uploads, Json.str(params, "upload_id"));
        if (slot == null) {
            throw new ApiError(3004, "Unknown upload");
        }
        long size;
        try {
            size = Long.parseLong(req.param("size"));
        } catch (NumberFormatException e) {
            throw new ApiError(3010, "The file size is missing");
        }
        String md5 = req.param("md5").toLowerCase();
        if (!md5.matches("[0-9a-f]{32}")) {
            throw new ApiError(3000, "The file hash is missing");
        }
        if (!Catalog.onSchedule(slot)) {
            throw new ApiError(3003, "This upload is closed now");
        }
        long maxKb = Json.num(slot, "size_max_kb", 0);
        if (maxKb > 0 && size > maxKb * 1024L) {
            throw new ApiError(3001, "The file is larger than " + maxKb + " KB");
        }
        long quota = Json.num(slot, "quota", 0);
        if (quota > 0 && completedCount(user.id, Json.str(slot, "id")) >= quota) {
            throw new ApiError(3002, "You have used up your uploads here");
        }
        Transfer transfer = new Transfer();
        transfer.tid = "tid-" + (++lastTid);
        transfer.userId = user.id;
        transfer.slotId = Json.str(slot, "id");
        transfer.size = size;
        transfer.md5 = md5;
        transfers.put(transfer.tid, transfer);
        return Json.obj("tid", transfer.tid, "chunk_size", catalog.chunkSize, "next_chunk", 0);
    }

    /** Checks under the lock, writes outside it; a second request for the same tid meanwhile gets 3005. */
    private Object chunk(Req req) throws ApiError {
        Transfer transfer;
        synchronized (hold) {
            while (held) {
                try {
                    hold.wait();
                } catch (InterruptedException e) {
                    throw new ApiError(500, 500, "Stopped");
                }
            }
        }
        synchronized (state) {
            if (damageNext) {
                damageNext = false;
                req.body[0] ^= 1;
            }
            transfer = transfer(req, user(req));
            int number;
            try {
                number = Integer.parseInt(req.param("number"));
            } catch (NumberFormatException e) {
                number = -1;
            }
            if (number != transfer.nextChunk) {
                throw new ApiError(3009, "Expected chunk " + transfer.nextChunk);
            }
            long expected = Math.min(catalog.chunkSize, transfer.size - transfer.data.size());
            if (req.body.length != expected || expected <= 0) {
                throw new ApiError(3010, "Chunk " + number + " must be " + Math.max(expected, 0) + " bytes");
            }
            CRC32 crc = new CRC32();
            crc.update(req.body);
            if (!String.format("%08x", crc.getValue()).equalsIgnoreCase(req.param("crc"))) {
                throw new ApiError(3011, "Chunk " + number + " does not match its CRC");
            }
            transfer.busy = true;
        }
        int nextChunk, received;
        try {
            transfer.data.write(req.body, 0, req.body.length);
        } finally {
            synchronized (state) {
                transfer.busy = false;
                nextChunk = ++transfer.nextChunk;
                received = transfer.data.size();
            }
        }
        return Json.obj("next_chunk", nextChunk, "received", received);
    }

    private Object complete(Transfer transfer) throws ApiError {
        String md5 = md5(transfer.data.toByteArray());
        if (!md5.equals(transfer.md5) || transfer.data.size() != transfer.size) {
            throw new ApiError(3000, "The file that arrived does not match its hash");
        }
        transfer.completed = true;
        transfer.data = null;
        completed.put(transfer.tid, md5);
        return Json.obj("md5", md5, "size", transfer.size);
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
