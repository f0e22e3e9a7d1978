/*
 * Stands in for the media server's native library libspeexcodec, which is not rebuilt: the JNI
 * side of media.codec.audio.speex2.x8664.Speex16. The work is handed on to Debian's libspeex,
 * wideband mode (16 kHz, 20 ms frames of 320 samples).
 *
 * code() turns each whole frame of 16-bit little-endian PCM (640 bytes) into Speex and gives them
 * as one packet; decode() gives 640 bytes of PCM for each frame that the packet holds.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>

#define FRAME_SAMPLES 320
#define QUALITY 8
#define MAX_FRAMES 16

typedef struct {
	void *encoder;
	void *decoder;
	SpeexBits encoderBits;
	SpeexBits decoderBits;
} speex_t;

JNIEXPORT jlong JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_open
		(JNIEnv *env, jobject self)
{
	int quality = QUALITY;
	speex_t *c = calloc(1, sizeof(speex_t));
	if (c == NULL) return 0;
	c->encoder = speex_encoder_init(&speex_wb_mode);
	c->decoder = speex_decoder_init(&speex_wb_mode);
	speex_encoder_ctl(c->encoder, SPEEX_SET_QUALITY, &quality);
	speex_bits_init(&c->encoderBits);
	speex_bits_init(&c->decoderBits);
	return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_close
		(JNIEnv *env, jobject self, jlong pointer)
{
	speex_t *c = (speex_t *) (intptr_t) pointer;
	if (c == NULL) return;
	speex_encoder_destroy(c->encoder);
	speex_decoder_destroy(c->decoder);
	speex_bits_destroy(&c->encoderBits);
	speex_bits_destroy(&c->decoderBits);
	free(c);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_code
		(JNIEnv *env, jobject self, jbyteArray data, jlong pointer)
{
	speex_t *c = (speex_t *) (intptr_t) pointer;
	jsize n = (*env)->GetArrayLength(env, data);
	int frames = n / (2 * FRAME_SAMPLES);
	spx_int16_t pcm[FRAME_SAMPLES];
	char *bytes = NULL;
	int length = 0;
	jbyteArray out = NULL;
	jbyte *in;
	int f, i;

	if (c == NULL) return (*env)->NewByteArray(env, 0);
	in = (*env)->GetByteArrayElements(env, data, NULL);
	if (in == NULL) return NULL;
	speex_bits_reset(&c->encoderBits);
	for (f = 0; f < frames; f++) {
		const uint8_t *p = (const uint8_t *) in + f * 2 * FRAME_SAMPLES;
		for (i = 0; i < FRAME_SAMPLES; i++) {
			pcm[i] = (spx_int16_t) (p[2 * i] | (p[2 * i + 1] << 8));
		}
		speex_encode_int(c->encoder, pcm, &c->encoderBits);
	}
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	if (frames > 0) {
		bytes = malloc(speex_bits_nbytes(&c->encoderBits));
		if (bytes == NULL) return NULL;
		length = speex_bits_write(&c->encoderBits, bytes, speex_bits_nbytes(&c->encoderBits));
	}
	out = (*env)->NewByteArray(env, length);
	if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, length, (jbyte *) bytes);
	free(bytes);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_decode
		(JNIEnv *env, jobject self, jbyteArray frame, jlong pointer)
{
	speex_t *c = (speex_t *) (intptr_t) pointer;
	jsize n = (*env)->GetArrayLength(env, frame);
	spx_int16_t pcm[FRAME_SAMPLES];
	jbyte *in, *bytes;
	int frames = 0;
	jbyteArray out = NULL;
	int i;

	if (c == NULL) return (*env)->NewByteArray(env, 0);
	in = (*env)->GetByteArrayElements(env, frame, NULL);
	bytes = malloc(MAX_FRAMES * 2 * FRAME_SAMPLES);
	if (in == NULL || bytes == NULL) goto done;
	speex_bits_read_from(&c->decoderBits, (char *) in, n);
	/* a packet may carry several frames; fewer than 5 bits left is only padding */
	while (frames < MAX_FRAMES && speex_bits_remaining(&c->decoderBits) >= 5
			&& speex_decode_int(c->decoder, &c->decoderBits, pcm) == 0) {
		for (i = 0; i < FRAME_SAMPLES; i++) {
			bytes[frames * 2 * FRAME_SAMPLES + 2 * i] = (jbyte) (pcm[i] & 0xff);
			bytes[frames * 2 * FRAME_SAMPLES + 2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xff);
		}
		frames++;
	}
	out = (*env)->NewByteArray(env, frames * 2 * FRAME_SAMPLES);
	if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, frames * 2 * FRAME_SAMPLES, bytes);
done:
	if (in != NULL) (*env)->ReleaseByteArrayElements(env, frame, in, JNI_ABORT);
	free(bytes);
	return out;
}
