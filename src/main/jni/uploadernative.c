/*
 * libuploadernative: the native half of net.minebex.soccer.InterfaceClass.
 * Resumable chunked video upload to <api_server>/sdk/user_upload, one worker thread per transfer,
 * progress reported through InterfaceClass.SetCallback(percent, id, state).
 * The wire format is written down in stubs/server/UPLOAD.md.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

#define STATE_RUNNING 0
#define STATE_PAUSED 2
#define STATE_COMPLETED 3
#define STATE_CRC_ERROR 4
#define STATE_INTERNAL_ERROR 6
#define STATE_SERVER_ERROR 7
#define ERROR_CRC_INVALID 3011

typedef struct transfer {
    int id;
    char *path;
    char *session_id;
    char *params;
    char tid[64];
    long size;
    long received;
    int chunk_size;
    long next_chunk;
    char md5[33];
    int state;
    int percent;
    int running;       /* a worker thread owns it */
    int pause_wanted;
    int stop_wanted;
    struct transfer *next;
} transfer;

static JavaVM *vm;
static jobject receiver;            /* the InterfaceClass instance */
static jmethodID set_callback;
static jmethodID add_data;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static transfer *transfers;
static int last_id;
static char *user_data;
static char host[256];
static char port[16];
static char path_prefix[512];

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars;
    char *copy;
    if (value == NULL) {
        return strdup("");
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static void keep_receiver(JNIEnv *env, jobject thiz) {
    jclass type;
    if (receiver != NULL) {
        return;
    }
    receiver = (*env)->NewGlobalRef(env, thiz);
    type = (*env)->GetObjectClass(env, thiz);
    set_callback = (*env)->GetMethodID(env, type, "SetCallback", "(III)V");
    add_data = (*env)->GetMethodID(env, type, "AddData", "(IIILjava/lang/String;)V");
}

/* Reports to Java from any thread. Callers hold the lock, so nothing is reported for a transfer once Stop has
   taken it (SetCallback only posts to the UI thread and never calls back in). */
static void report(transfer *t, int percent, int state) {
    JNIEnv *env;
    int attached = 0;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
        attached = 1;
    }
    (*env)->CallVoidMethod(env, receiver, set_callback, percent, t->id, state);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (attached) {
        (*vm)->DetachCurrentThread(vm);
    }
}

/* ---- CRC-32 and MD5 ---- */

static uint32_t crc32_of(const unsigned char *data, size_t length) {
    uint32_t crc = 0xFFFFFFFFu;
    size_t i;
    int bit;
    for (i = 0; i < length; i++) {
        crc ^= data[i];
        for (bit = 0; bit < 8; bit++) {
            crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
        }
    }
    return ~crc;
}

typedef struct {
    uint32_t a, b, c, d;
    uint64_t length;
    unsigned char buffer[64];
    size_t used;
} md5_state;

static const uint32_t md5_k[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};
static const int md5_r[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
};

static void md5_block(md5_state *s, const unsigned char *p) {
    uint32_t w[16], a = s->a, b = s->b, c = s->c, d = s->d, f, tmp;
    int i, g;
    for (i = 0; i < 16; i++) {
        w[i] = p[i * 4] | (p[i * 4 + 1] << 8) | (p[i * 4 + 2] << 16) | ((uint32_t) p[i * 4 + 3] << 24);
    }
    for (i = 0; i < 64; i++) {
        if (i < 16) {
            f = (b & c) | (~b & d); g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c); g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d; g = (3 * i + 5) % 16;
        } else {
            f = c ^ (b | ~d); g = (7 * i) % 16;
        }
        tmp = d;
        d = c;
        c = b;
        f = a + f + md5_k[i] + w[g];
        b = b + ((f << md5_r[i]) | (f >> (32 - md5_r[i])));
        a = tmp;
    }
    s->a += a; s->b += b; s->c += c; s->d += d;
}

static void md5_init(md5_state *s) {
    s->a = 0x67452301; s->b = 0xefcdab89; s->c = 0x98badcfe; s->d = 0x10325476;
    s->length = 0;
    s->used = 0;
}

static void md5_update(md5_state *s, const unsigned char *data, size_t length) {
    s->length += length;
    while (length > 0) {
        size_t n = 64 - s->used < length ? 64 - s->used : length;
        memcpy(s->buffer + s->used, data, n);
        s->used += n;
        data += n;
        length -= n;
        if (s->used == 64) {
            md5_block(s, s->buffer);
            s->used = 0;
        }
    }
}

static void md5_hex(md5_state *s, char out[33]) {
    unsigned char pad[72] = {0x80};
    uint64_t bits = s->length * 8;
    size_t pad_length = (s->used < 56 ? 56 : 120) - s->used;
    unsigned char length_bytes[8];
    uint32_t words[4];
    int i;
    for (i = 0; i < 8; i++) {
        length_bytes[i] = (unsigned char) (bits >> (8 * i));
    }
    md5_update(s, pad, pad_length);
    md5_update(s, length_bytes, 8);
    words[0] = s->a; words[1] = s->b; words[2] = s->c; words[3] = s->d;
    for (i = 0; i < 16; i++) {
        sprintf(out + i * 2, "%02x", (words[i / 4] >> (8 * (i % 4))) & 0xff);
    }
}

static int file_md5(const char *path, char out[33], long *size) {
    unsigned char buffer[65536];
    size_t n;
    md5_state s;
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return -1;
    }
    md5_init(&s);
    *size = 0;
    while ((n = fread(buffer, 1, sizeof buffer, file)) > 0) {
        md5_update(&s, buffer, n);
        *size += (long) n;
    }
    fclose(file);
    md5_hex(&s, out);
    return 0;
}

/* ---- HTTP ---- */

static void url_encode(const char *in, char *out, size_t room) {
    static const char hex[] = "0123456789ABCDEF";
    size_t o = 0;
    for (; *in && o + 4 < room; in++) {
        unsigned char c = (unsigned char) *in;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c)) {
            out[o++] = (char) c;
        } else {
            out[o++] = '%';
            out[o++] = hex[c >> 4];
            out[o++] = hex[c & 15];
        }
    }
    out[o] = 0;
}

/* POSTs body to the upload URL with the query; returns the answer's body (malloc'd) or NULL when the server
   cannot be reached. */
static char *post(const char *query, const char *body, size_t body_length) {
    struct addrinfo hints, *address;
    char head[2048];
    char *answer = NULL, *start;
    size_t answer_length = 0;
    char buffer[4096];
    ssize_t n;
    int fd;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &address) != 0) {
        return NULL;
    }
    fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
    if (fd < 0 || connect(fd, address->ai_addr, address->ai_addrlen) != 0) {
        if (fd >= 0) {
            close(fd);
        }
        freeaddrinfo(address);
        return NULL;
    }
    freeaddrinfo(address);
    snprintf(head, sizeof head, "POST %s?%s HTTP/1.0\r\nHost: %s:%s\r\n"
             "Content-Type: application/octet-stream\r\nContent-Length: %lu\r\n\r\n",
             path_prefix, query, host, port, (unsigned long) body_length);
    if (send(fd, head, strlen(head), 0) < 0 || (body_length > 0 && send(fd, body, body_length, 0) < 0)) {
        close(fd);
        return NULL;
    }
    while ((n = recv(fd, buffer, sizeof buffer, 0)) > 0) {
        answer = realloc(answer, answer_length + (size_t) n + 1);
        memcpy(answer + answer_length, buffer, (size_t) n);
        answer_length += (size_t) n;
        answer[answer_length] = 0;
    }
    close(fd);
    if (answer == NULL) {
        return NULL;
    }
    start = strstr(answer, "\r\n\r\n");
    start = strdup(start ? start + 4 : "");
    free(answer);
    return start;
}

/* Reads a number or string value of "key" in a flat reading of the JSON answer. */
static const char *json_value(const char *json, const char *key) {
    char pattern[64];
    const char *at;
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    at = strstr(json, pattern);
    if (at == NULL) {
        return NULL;
    }
    at = strchr(at + strlen(pattern), ':');
    if (at == NULL) {
        return NULL;
    }
    at++;
    while (*at == ' ') {
        at++;
    }
    return at;
}

static long json_long(const char *json, const char *key, long fallback) {
    const char *at = json_value(json, key);
    if (at == NULL) {
        return fallback;
    }
    if (*at == '"') {
        at++;
    }
    return strtol(at, NULL, 10);
}

static void json_string(const char *json, const char *key, char *out, size_t room) {
    const char *at = json_value(json, key);
    size_t o = 0;
    out[0] = 0;
    if (at == NULL || *at != '"') {
        return;
    }
    for (at++; *at && *at != '"' && o + 1 < room; at++) {
        out[o++] = *at;
    }
    out[o] = 0;
}

/* 0 when the answer says ok, else the server's error code (STATE_SERVER_ERROR when it gives none). */
static int answer_code(const char *answer) {
    char status[16];
    json_string(answer, "status", status, sizeof status);
    if (strcmp(status, "ok") == 0) {
        return 0;
    }
    return (int) json_long(answer, "code", STATE_SERVER_ERROR);
}

/* ---- transfers ---- */

static transfer *find(int id) {
    transfer *t;
    for (t = transfers; t != NULL; t = t->next) {
        if (t->id == id) {
            return t;
        }
    }
    return NULL;
}

static void unlink_transfer(transfer *gone) {
    transfer **at;
    for (at = &transfers; *at != NULL; at = &(*at)->next) {
        if (*at == gone) {
            *at = gone->next;
            break;
        }
    }
    free(gone->path);
    free(gone->session_id);
    free(gone->params);
    free(gone);
}

static void send_cancel(transfer *t) {
    char query[512], session[256], *answer;
    if (t->tid[0] == 0) {
        return;
    }
    url_encode(t->session_id, session, sizeof session);
    snprintf(query, sizeof query, "action=cancel&session_id=%s&tid=%s", session, t->tid);
    answer = post(query, NULL, 0);
    free(answer);
}

/* Ends the worker: stopped transfers are canceled on the server and forgotten without a report. */
static int finish_worker(transfer *t, int percent, int state) {
    int stopped;
    pthread_mutex_lock(&lock);
    stopped = t->stop_wanted;
    t->running = 0;
    if (!stopped) {
        t->state = state;
        t->percent = percent;
        report(t, percent, state);
    }
    pthread_mutex_unlock(&lock);
    if (stopped) {
        send_cancel(t);
        pthread_mutex_lock(&lock);
        unlink_transfer(t);
        pthread_mutex_unlock(&lock);
        return 1;
    }
    return 0;
}

/* Reports progress of a running transfer unless it has been stopped. */
static void report_running(transfer *t) {
    pthread_mutex_lock(&lock);
    if (!t->stop_wanted) {
        report(t, t->percent, STATE_RUNNING);
    }
    pthread_mutex_unlock(&lock);
}

static void *worker(void *argument) {
    transfer *t = argument;
    char query[1024], session[256], *answer;
    unsigned char *chunk = NULL;
    FILE *file = NULL;
    int code, pause_now, stop_now;

    url_encode(t->session_id, session, sizeof session);
    if (t->tid[0] == 0) {
        if (file_md5(t->path, t->md5, &t->size) != 0) {
            finish_worker(t, 0, STATE_INTERNAL_ERROR);
            return NULL;
        }
        snprintf(query, sizeof query, "action=create&session_id=%s&size=%ld&md5=%s", session, t->size, t->md5);
        answer = post(query, t->params, strlen(t->params));
        if (answer == NULL) {
            finish_worker(t, t->percent, STATE_PAUSED);
            return NULL;
        }
        code = answer_code(answer);
        if (code == 0) {
            json_string(answer, "tid", t->tid, sizeof t->tid);
            t->chunk_size = (int) json_long(answer, "chunk_size", 65536);
            t->next_chunk = 0;
            t->received = 0;
        }
        free(answer);
        if (code != 0) {
            finish_worker(t, t->percent, code);
            return NULL;
        }
    } else {
        snprintf(query, sizeof query, "action=status&session_id=%s&tid=%s", session, t->tid);
        answer = post(query, NULL, 0);
        if (answer == NULL) {
            finish_worker(t, t->percent, STATE_PAUSED);
            return NULL;
        }
        code = answer_code(answer);
        if (code == 0) {
            t->next_chunk = json_long(answer, "next_chunk", t->next_chunk);
            t->received = json_long(answer, "received", t->received);
        }
        free(answer);
        if (code != 0) {
            finish_worker(t, t->percent, code);
            return NULL;
        }
    }
    report_running(t);

    chunk = malloc((size_t) t->chunk_size);
    file = fopen(t->path, "rb");
    if (chunk == NULL || file == NULL) {
        free(chunk);
        if (file != NULL) {
            fclose(file);
        }
        finish_worker(t, t->percent, STATE_INTERNAL_ERROR);
        return NULL;
    }
    while (t->next_chunk * (long) t->chunk_size < t->size) {
        size_t n;
        pthread_mutex_lock(&lock);
        pause_now = t->pause_wanted;
        stop_now = t->stop_wanted;
        pthread_mutex_unlock(&lock);
        if (stop_now || pause_now) {
            break;
        }
        fseek(file, t->next_chunk * (long) t->chunk_size, SEEK_SET);
        n = fread(chunk, 1, (size_t) t->chunk_size, file);
        snprintf(query, sizeof query, "action=chunk&session_id=%s&tid=%s&number=%ld&crc=%08x",
                 session, t->tid, t->next_chunk, crc32_of(chunk, n));
        answer = post(query, (const char *) chunk, n);
        if (answer == NULL) {
            pause_now = 1;
            break;
        }
        code = answer_code(answer);
        if (code == 0) {
            t->next_chunk = json_long(answer, "next_chunk", t->next_chunk + 1);
            t->received = json_long(answer, "received", t->received + (long) n);
        }
        free(answer);
        if (code != 0) {
            fclose(file);
            free(chunk);
            finish_worker(t, t->percent, code == ERROR_CRC_INVALID ? STATE_CRC_ERROR : code);
            return NULL;
        }
        t->percent = (int) (t->received * 99 / (t->size > 0 ? t->size : 1));
        report_running(t);
    }
    fclose(file);
    free(chunk);
    if (stop_now || pause_now) {
        finish_worker(t, t->percent, STATE_PAUSED);
        return NULL;
    }

    snprintf(query, sizeof query, "action=complete&session_id=%s&tid=%s", session, t->tid);
    answer = post(query, NULL, 0);
    if (answer == NULL) {
        finish_worker(t, t->percent, STATE_PAUSED);
        return NULL;
    }
    code = answer_code(answer);
    free(answer);
    finish_worker(t, code == 0 ? 100 : t->percent, code == 0 ? STATE_COMPLETED : code);
    return NULL;
}

/* Starts a worker for the transfer unless one runs or it is done; the caller holds the lock. */
static void run(transfer *t) {
    pthread_t thread;
    if (t->running || t->state == STATE_COMPLETED) {
        return;
    }
    t->running = 1;
    t->pause_wanted = 0;
    t->state = STATE_RUNNING;
    if (pthread_create(&thread, NULL, worker, t) == 0) {
        pthread_detach(thread);
    } else {
        t->running = 0;
    }
}

static int set_url(const char *url) {
    const char *rest = strstr(url, "://");
    const char *slash, *colon;
    rest = rest ? rest + 3 : url;
    slash = strchr(rest, '/');
    colon = memchr(rest, ':', slash ? (size_t) (slash - rest) : strlen(rest));
    if (colon != NULL) {
        snprintf(host, sizeof host, "%.*s", (int) (colon - rest), rest);
        snprintf(port, sizeof port, "%.*s", (int) ((slash ? slash : rest + strlen(rest)) - colon - 1), colon + 1);
    } else {
        snprintf(host, sizeof host, "%.*s", (int) (slash ? (size_t) (slash - rest) : strlen(rest)), rest);
        snprintf(port, sizeof port, "80");
    }
    snprintf(path_prefix, sizeof path_prefix, "%s", slash ? slash : "/");
    return host[0] != 0;
}

JNIEXPORT jstring JNICALL Java_net_minebex_soccer_InterfaceClass_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "uploadernative 1.0");
}

JNIEXPORT jchar JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandInit(JNIEnv *env, jobject thiz,
                                                                                  jstring userData) {
    keep_receiver(env, thiz);
    pthread_mutex_lock(&lock);
    free(user_data);
    user_data = copy_string(env, userData);
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT jchar JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandInitWithUrl(JNIEnv *env, jobject thiz,
                                                                                         jstring userData, jstring apiUrl) {
    char *url = copy_string(env, apiUrl);
    int ok;
    Java_net_minebex_soccer_InterfaceClass_NativeUpCommandInit(env, thiz, userData);
    pthread_mutex_lock(&lock);
    ok = set_url(url);
    pthread_mutex_unlock(&lock);
    free(url);
    return (jchar) ok;
}

JNIEXPORT jint JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandCreate(JNIEnv *env, jobject thiz,
                                                                                   jstring basicPath, jstring sessionId,
                                                                                   jstring params) {
    transfer *t = calloc(1, sizeof *t);
    keep_receiver(env, thiz);
    t->path = copy_string(env, basicPath);
    t->session_id = copy_string(env, sessionId);
    t->params = copy_string(env, params);
    t->state = 1;
    pthread_mutex_lock(&lock);
    t->id = ++last_id;
    t->next = transfers;
    transfers = t;
    run(t);
    pthread_mutex_unlock(&lock);
    return t->id;
}

JNIEXPORT jint JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandStart(JNIEnv *env, jobject thiz,
                                                                                  jint id, jstring sessionId) {
    transfer *t;
    pthread_mutex_lock(&lock);
    t = find(id);
    if (t != NULL && !t->running) {
        free(t->session_id);
        t->session_id = copy_string(env, sessionId);
        run(t);
    } else if (t != NULL) {
        t->pause_wanted = 0;
    }
    pthread_mutex_unlock(&lock);
    return t != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandPause(JNIEnv *env, jobject thiz,
                                                                                  jint id, jstring sessionId) {
    transfer *t;
    pthread_mutex_lock(&lock);
    t = find(id);
    if (t != NULL && t->running) {
        t->pause_wanted = 1;
    } else if (t != NULL && t->state != STATE_COMPLETED) {
        t->state = STATE_PAUSED;
        report(t, t->percent, STATE_PAUSED);
    }
    pthread_mutex_unlock(&lock);
    return t != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandStop(JNIEnv *env, jobject thiz,
                                                                                 jint id, jstring sessionId) {
    transfer *t;
    int idle = 0;
    pthread_mutex_lock(&lock);
    t = find(id);
    if (t != NULL && t->running) {
        t->stop_wanted = 1;
    } else if (t != NULL) {
        idle = 1;
    }
    pthread_mutex_unlock(&lock);
    if (idle) {
        if (t->state != STATE_COMPLETED) {
            send_cancel(t);
        }
        pthread_mutex_lock(&lock);
        unlink_transfer(t);
        pthread_mutex_unlock(&lock);
    }
    return t != NULL ? 0 : -1;
}

JNIEXPORT jchar JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandShutdown(JNIEnv *env, jobject thiz) {
    transfer *t;
    pthread_mutex_lock(&lock);
    for (t = transfers; t != NULL; t = t->next) {
        t->pause_wanted = 1;
    }
    pthread_mutex_unlock(&lock);
    return 1;
}

JNIEXPORT void JNICALL Java_net_minebex_soccer_InterfaceClass_NativeUpCommandQuery(JNIEnv *env, jobject thiz) {
    transfer *t;
    keep_receiver(env, thiz);
    pthread_mutex_lock(&lock);
    for (t = transfers; t != NULL; t = t->next) {
        jstring path = (*env)->NewStringUTF(env, t->path);
        (*env)->CallVoidMethod(env, receiver, add_data, t->id, t->state, t->percent, path);
        (*env)->DeleteLocalRef(env, path);
    }
    pthread_mutex_unlock(&lock);
}
