/*
 * STAND-IN for the maker's native library libnewnfcjni (see README), which can't be had here. It
 * implements NfcCardReader's native methods against the stand-in decoding server: the server
 * sends the card's APDUs, this library hands each to NfccallbacksousbWrite behind a 4-byte header
 * holding its length at index 3, the card's reply goes back to the server, and the server's
 * result is kept for NfcPROsecondprocess.
 */
#include "stubnet.h"

#define NFC(name) Java_com_solsatec_YSNfcCardReader_NfcCardReader_##name

static unsigned char *kept = NULL;
static int kept_len = 0;

JNIEXPORT jint JNICALL NFC(NfccallJNIconnectprocess)(JNIEnv *env, jobject thiz, jstring ip, jint port,
		jbyteArray licence, jstring model, jstring imei, jstring user) {
	int handle = stub_open(env, ip, port);
	if (handle <= 0) {
		return handle;
	}
	int answer = stub_licence(env, 'N', licence, imei);
	if (answer != 'O') {
		stub_close();
		return answer == 'R' ? -1000 : 0;
	}
	return handle;
}

/* 1, the handle of the kept result, when the server sent one; 0 when the exchange failed. */
JNIEXPORT jint JNICALL NFC(NfcPROfirstprocess)(JNIEnv *env, jobject thiz, jstring ip, jint port,
		jbyteArray licence, jstring model, jint handle, jint cardtype, jstring imei, jstring lic1,
		jstring lic2, jstring lic3, jstring org, jstring user, jstring plate, jint timeout) {
	free(kept);
	kept = NULL;
	if (server_fd < 0) {
		return 0;
	}
	set_timeout(timeout);
	for (;;) {
		unsigned char *data;
		int len;
		int msg = recv_msg(&data, &len);
		if (msg == 'E') {
			kept = data;
			kept_len = len;
			return 1;
		}
		if (msg != 'F' || len > 255) {
			if (msg >= 0) {
				free(data);
			}
			return 0;
		}
		unsigned char *frame = malloc(4 + len);
		frame[0] = frame[1] = frame[2] = 0;
		frame[3] = len;
		memcpy(frame + 4, data, len);
		free(data);
		jbyteArray reply = callback(env, thiz, "NfccallbacksousbWrite", frame, 4 + len);
		free(frame);
		if (reply == NULL) {
			return 0;
		}
		int sent = send_answer(env, reply);
		(*env)->DeleteLocalRef(env, reply);
		if (sent) {
			return 0;
		}
	}
}

/* The kept result; 00 00 when there is none. */
JNIEXPORT jbyteArray JNICALL NFC(NfcPROsecondprocess)(JNIEnv *env, jobject thiz, jint handle, jint cardtype) {
	static const unsigned char failed[2] = {0, 0};
	if (handle != 1 || kept == NULL || kept_len < 2) {
		return to_array(env, failed, 2);
	}
	return to_array(env, kept, kept_len);
}

JNIEXPORT jint JNICALL NFC(callCDROut)(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring imei, jstring device) {
	return stub_report(env, port, imei);
}
