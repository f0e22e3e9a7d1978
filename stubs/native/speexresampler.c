/*
 * Stands in for the media server's native library libSpeexResamplerNative, which is not rebuilt:
 * the JNI side of media.transcoder.audio.resample.speexresampler.x8664.SpeexResampler. The work
 * is handed on to Debian's libspeexdsp resampler, with the channel count, rates and quality that
 * the Java side passes. open() gives 0 on failure.
 */
#include <jni.h>
#include <stdint.h>
#include <speex/speex_resampler.h>

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_audio_resample_speexresampler_x8664_SpeexResampler_open
		(JNIEnv *env, jobject self, jint channels, jint sampleRate, jint rate, jint quality)
{
	int err = 0;
	SpeexResamplerState *st = speex_resampler_init(channels, sampleRate, rate, quality, &err);
	return err == RESAMPLER_ERR_SUCCESS ? (jlong) (intptr_t) st : 0;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_audio_resample_speexresampler_x8664_SpeexResampler_close
		(JNIEnv *env, jobject self, jlong state)
{
	if (state != 0) speex_resampler_destroy((SpeexResamplerState *) (intptr_t) state);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_audio_resample_speexresampler_x8664_SpeexResampler_process
		(JNIEnv *env, jobject self, jlong state, jint channelId, jfloatArray in, jint inlen, jfloatArray out, jint olen)
{
	spx_uint32_t inLength = inlen;
	spx_uint32_t outLength = olen;
	float *inF, *outF;

	if (state == 0) return;
	inF = (*env)->GetFloatArrayElements(env, in, NULL);
	outF = (*env)->GetFloatArrayElements(env, out, NULL);
	if (inF != NULL && outF != NULL) {
		speex_resampler_process_float((SpeexResamplerState *) (intptr_t) state, channelId, inF, &inLength, outF, &outLength);
	}
	if (outF != NULL) (*env)->ReleaseFloatArrayElements(env, out, outF, 0);
	if (inF != NULL) (*env)->ReleaseFloatArrayElements(env, in, inF, JNI_ABORT);
}
