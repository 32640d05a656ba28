/*
 * STAND-IN: the connection to the decoding server shared by the stand-ins of the maker's native
 * libraries libnewbtjni and libnewnfcjni (see README). It speaks the stand-in server's protocol
 * (stubs/test/java/com/solsatec/stubs/DecodeServer.java): each message is a type byte, a 4-byte
 * big-endian length and that many bytes.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static int server_fd = -1;

static void stub_close(void) {
	if (server_fd >= 0) {
		close(server_fd);
	}
	server_fd = -1;
}

static int write_all(const unsigned char *data, int len) {
	while (len > 0) {
		ssize_t n = send(server_fd, data, len, MSG_NOSIGNAL);
		if (n <= 0) {
			return -1;
		}
		data += n;
		len -= n;
	}
	return 0;
}

static int read_all(unsigned char *data, int len) {
	while (len > 0) {
		ssize_t n = recv(server_fd, data, len, 0);
		if (n <= 0) {
			return -1;
		}
		data += n;
		len -= n;
	}
	return 0;
}

static int send_msg(char type, const unsigned char *data, int len) {
	unsigned char head[5] = {type, len >> 24, len >> 16, len >> 8, len};
	return write_all(head, 5) || write_all(data, len) ? -1 : 0;
}

/* The message's type, or -1 on a closed connection or a timeout; *data is malloc'ed. */
static int recv_msg(unsigned char **data, int *len) {
	unsigned char head[5];
	if (read_all(head, 5)) {
		return -1;
	}
	*len = (head[1] << 24) | (head[2] << 16) | (head[3] << 8) | head[4];
	*data = malloc(*len > 0 ? *len : 1);
	if (*data == NULL || read_all(*data, *len)) {
		free(*data);
		return -1;
	}
	return head[0];
}

/* Sends a message and returns the type of the server's answer, or -1. */
static int ask(char type, const unsigned char *data, int len) {
	unsigned char *reply;
	int reply_len;
	if (send_msg(type, data, len)) {
		return -1;
	}
	int answer = recv_msg(&reply, &reply_len);
	if (answer >= 0) {
		free(reply);
	}
	return answer;
}

static void set_timeout(int seconds) {
	struct timeval tv = {seconds, 0};
	setsockopt(server_fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
}

/* Connects and greets, closing any connection still open: the socket, 0 when nothing answers,
 * -8 when the server is busy. */
static int stub_open(JNIEnv *env, jstring ip, jint port) {
	stub_close();
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
	int valid = inet_pton(AF_INET, host, &addr.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, ip, host);
	if (!valid || (server_fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) {
		return 0;
	}
	set_timeout(5);
	if (connect(server_fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
		stub_close();
		return 0;
	}
	int answer = ask('H', NULL, 0);
	if (answer != 'O') {
		stub_close();
		return answer == 'B' ? -8 : 0;
	}
	return server_fd;
}

/* Sends the licence and the seed for a session of the given kind ('B' Bluetooth, 'N' NFC);
 * the server's answer: 'O' accepted, 'R' licence refused, -1 on failure. */
static int stub_licence(JNIEnv *env, char kind, jbyteArray licence, jstring seed) {
	int lic_len = licence ? (*env)->GetArrayLength(env, licence) : 0;
	const char *text = (*env)->GetStringUTFChars(env, seed, NULL);
	int text_len = strlen(text);
	int len = 3 + lic_len + text_len;
	unsigned char *data = malloc(len);
	data[0] = kind;
	data[1] = lic_len >> 8;
	data[2] = lic_len;
	if (lic_len > 0) {
		(*env)->GetByteArrayRegion(env, licence, 0, lic_len, (jbyte *) data + 3);
	}
	memcpy(data + 3 + lic_len, text, text_len);
	(*env)->ReleaseStringUTFChars(env, seed, text);
	int answer = ask('L', data, len);
	free(data);
	return answer;
}

/* Reports the finished read and closes the connection. */
static jint stub_report(JNIEnv *env, jint type, jstring imei) {
	if (server_fd < 0) {
		return -1;
	}
	const char *text = (*env)->GetStringUTFChars(env, imei, NULL);
	int len = strlen(text);
	unsigned char *data = malloc(len + 1);
	data[0] = type;
	memcpy(data + 1, text, len);
	(*env)->ReleaseStringUTFChars(env, imei, text);
	int sent = send_msg('C', data, len + 1);
	free(data);
	stub_close();
	return sent;
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, int len) {
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
	return array;
}

/* Calls the reader's private Java callback byte[] name(byte[]) with the given bytes; NULL when it
 * threw, the exception then pending for the caller's return to Java. */
static jbyteArray callback(JNIEnv *env, jobject thiz, const char *name, const unsigned char *data, int len) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID method = (*env)->GetMethodID(env, cls, name, "([B)[B");
	jbyteArray arg = to_array(env, data, len);
	jbyteArray result = (jbyteArray) (*env)->CallObjectMethod(env, thiz, method, arg);
	(*env)->DeleteLocalRef(env, arg);
	(*env)->DeleteLocalRef(env, cls);
	return (*env)->ExceptionCheck(env) ? NULL : result;
}

/* Sends the bytes of a Java array to the server as one answer 'A'. */
static int send_answer(JNIEnv *env, jbyteArray answer) {
	int len = answer ? (*env)->GetArrayLength(env, answer) : 0;
	unsigned char *data = malloc(len > 0 ? len : 1);
	if (len > 0) {
		(*env)->GetByteArrayRegion(env, answer, 0, len, (jbyte *) data);
	}
	int sent = send_msg('A', data, len);
	free(data);
	return sent;
}
