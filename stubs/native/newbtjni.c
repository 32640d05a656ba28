/*
 * STAND-IN for the maker's native library libnewbtjni (see README), which can't be had here. It
 * implements BluetoothReader's native methods against the stand-in decoding server: the server
 * sends the frames for the reader, this library hands each to BTcallbacksoWrite, the reader's
 * answer from BTcallbacksoRead goes back to the server, and the server's result is returned.
 */
#include "stubnet.h"

#define BT(name) Java_com_solsatec_YSBluetoothCardReader_BluetoothReader_##name

JNIEXPORT jint JNICALL BT(BTcallJNIBeginconnectprocess)(JNIEnv *env, jobject thiz, jstring ip, jint port) {
	return stub_open(env, ip, port);
}

JNIEXPORT jint JNICALL BT(BTcallJNIserviceprocess)(JNIEnv *env, jobject thiz, jstring ip, jint port) {
	int sockid = stub_open(env, ip, port);
	return sockid > 0 ? sockid : 0;
}

/* The server's result; 00 00 when the exchange fails. */
JNIEXPORT jbyteArray JNICALL BT(BTPROfirstprocess)(JNIEnv *env, jobject thiz, jstring ip, jint port,
		jbyteArray licence, jstring filename, jint sockid, jint type, jstring seed, jstring ip1,
		jstring ip2, jstring ip3, jstring ip4, jstring ip5, jstring ip6, jint timeout) {
	static const unsigned char failed[2] = {0, 0};
	if (server_fd < 0) {
		return to_array(env, failed, 2);
	}
	set_timeout(timeout);
	if (stub_licence(env, 'B', licence, seed) != 'O') {
		return to_array(env, failed, 2);
	}
	for (;;) {
		unsigned char *data;
		int len;
		int msg = recv_msg(&data, &len);
		if (msg == 'E' && len >= 2) {
			jbyteArray result = to_array(env, data, len);
			free(data);
			return result;
		}
		if (msg != 'F') {
			if (msg >= 0) {
				free(data);
			}
			return to_array(env, failed, 2);
		}
		jbyteArray written = callback(env, thiz, "BTcallbacksoWrite", data, len);
		jbyteArray answer = written ? callback(env, thiz, "BTcallbacksoRead", data, len) : NULL;
		(*env)->DeleteLocalRef(env, written);
		free(data);
		if (answer == NULL) {
			return NULL;
		}
		int sent = send_answer(env, answer);
		(*env)->DeleteLocalRef(env, answer);
		if (sent) {
			return to_array(env, failed, 2);
		}
	}
}

JNIEXPORT jint JNICALL BT(callCDROut)(JNIEnv *env, jobject thiz, jstring ip, jint type, jstring imei, jstring imei2) {
	return stub_report(env, type, imei);
}
