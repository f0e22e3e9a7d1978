/*
 * Stands in for the media server's native library libg729codec, which is not rebuilt: the JNI
 * side of media.codec.audio.g729ba.x8664.G729BA. The work is handed on to Debian's libbcg729
 * (G.729 Annex A, no VAD, as the codec offers annexb=no).
 *
 * open() gives a handle (-1 on failure); code() turns 80 samples (160 bytes of 16-bit
 * little-endian PCM) into one 10-byte frame; decode() gives 160 bytes of PCM for each 10-byte
 * frame, and 160 bytes of comfort noise for a trailing 2-byte SID frame.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

#define SAMPLES 80
#define FRAME 10
#define SID_FRAME 2

typedef struct {
	bcg729EncoderChannelContextStruct *encoder;
	bcg729DecoderChannelContextStruct *decoder;
} g729_t;

JNIEXPORT jlong JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_open
		(JNIEnv *env, jobject self)
{
	g729_t *c = calloc(1, sizeof(g729_t));
	if (c == NULL) return -1;
	c->encoder = initBcg729EncoderChannel(0);
	c->decoder = initBcg729DecoderChannel();
	if (c->encoder == NULL || c->decoder == NULL) {
		if (c->encoder != NULL) closeBcg729EncoderChannel(c->encoder);
		if (c->decoder != NULL) closeBcg729DecoderChannel(c->decoder);
		free(c);
		return -1;
	}
	return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_close
		(JNIEnv *env, jobject self, jlong pointer)
{
	g729_t *c = (g729_t *) (intptr_t) pointer;
	if (c == NULL || pointer == -1) return;
	closeBcg729EncoderChannel(c->encoder);
	closeBcg729DecoderChannel(c->decoder);
	free(c);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_code
		(JNIEnv *env, jobject self, jbyteArray data, jlong pointer)
{
	g729_t *c = (g729_t *) (intptr_t) pointer;
	int16_t pcm[SAMPLES] = {0};
	uint8_t frame[FRAME] = {0};
	uint8_t length = 0;
	jbyte in[2 * SAMPLES] = {0};
	jsize n = (*env)->GetArrayLength(env, data);
	jbyteArray out;
	int i;

	/* a shorter input is padded with silence, a longer one cut to one frame */
	(*env)->GetByteArrayRegion(env, data, 0, n < 2 * SAMPLES ? n : 2 * SAMPLES, in);
	for (i = 0; i < SAMPLES; i++) {
		pcm[i] = (int16_t) ((uint8_t) in[2 * i] | ((uint8_t) in[2 * i + 1] << 8));
	}
	bcg729Encoder(c->encoder, pcm, frame, &length);
	out = (*env)->NewByteArray(env, FRAME);
	if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, FRAME, (jbyte *) frame);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_decode
		(JNIEnv *env, jobject self, jbyteArray data, jlong pointer)
{
	g729_t *c = (g729_t *) (intptr_t) pointer;
	jsize n = (*env)->GetArrayLength(env, data);
	int frames = n / FRAME + (n % FRAME == SID_FRAME ? 1 : 0);
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	jbyte *pcm = malloc(frames * 2 * SAMPLES + 1);
	int16_t signal[SAMPLES];
	jbyteArray out = NULL;
	int f, i;

	if (in == NULL || pcm == NULL) goto done;
	for (f = 0; f < frames; f++) {
		const uint8_t *bits = (const uint8_t *) in + f * FRAME;
		int sid = (f == n / FRAME);
		bcg729Decoder(c->decoder, bits, sid ? SID_FRAME : FRAME, 0, sid, 0, signal);
		for (i = 0; i < SAMPLES; i++) {
			pcm[f * 2 * SAMPLES + 2 * i] = (jbyte) (signal[i] & 0xff);
			pcm[f * 2 * SAMPLES + 2 * i + 1] = (jbyte) ((signal[i] >> 8) & 0xff);
		}
	}
	out = (*env)->NewByteArray(env, frames * 2 * SAMPLES);
	if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, frames * 2 * SAMPLES, pcm);
done:
	if (in != NULL) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	free(pcm);
	return out;
}
