/*
 * Stands in for the media server's native library libtranscoder, which is not rebuilt: the JNI
 * side of media.transcoder.video.libavcodec.x8664.VideoTranscoder. The work is handed on to
 * Debian's libavcodec (decoding and encoding) and libswscale (scaling).
 *
 * open() reads the codec names that the registry uses ("H264", "H263", and "FLV" for Sorenson
 * Spark) through TranscoderConfig.getFrom() and getTo(), and gives 0 when one is unknown. The
 * decoder opens at the first packet, with the extradata that setExtraData() gave; the encoder
 * opens at the first decoded picture, at the size that setVideoResolutions() gave (else the
 * picture's own). Timestamps are milliseconds.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <libavcodec/avcodec.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

typedef struct {
	enum AVCodecID from;
	enum AVCodecID to;
	AVCodecContext *decoder;
	AVCodecContext *encoder;
	struct SwsContext *scaler;
	AVFrame *picture;
	AVFrame *scaled;
	AVPacket *packet;
	uint8_t *extradata;
	int extradataSize;
	int width;
	int height;
	int64_t lastPts;
} transcoder_t;

/* the encoded packets of one transcode() call */
typedef struct {
	jbyteArray *data;
	int count;
	jlong timestamp;
} packets_t;

static enum AVCodecID codec_id(JNIEnv *env, jobject config, const char *getter)
{
	jclass cls = (*env)->GetObjectClass(env, config);
	jmethodID method = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
	jstring name = (jstring) (*env)->CallObjectMethod(env, config, method);
	enum AVCodecID id = AV_CODEC_ID_NONE;
	const char *s;

	if ((*env)->ExceptionCheck(env) || name == NULL) return id;
	if ((s = (*env)->GetStringUTFChars(env, name, NULL)) == NULL) return id;
	if (strcasecmp(s, "H264") == 0) id = AV_CODEC_ID_H264;
	else if (strcasecmp(s, "H263") == 0) id = AV_CODEC_ID_H263;
	else if (strcasecmp(s, "FLV") == 0) id = AV_CODEC_ID_FLV1;
	(*env)->ReleaseStringUTFChars(env, name, s);
	return id;
}

static int open_decoder(transcoder_t *t)
{
	const AVCodec *codec = avcodec_find_decoder(t->from);

	t->decoder = avcodec_alloc_context3(codec);
	if (t->decoder == NULL) return -1;
	if (t->extradataSize > 0) {
		t->decoder->extradata = av_mallocz(t->extradataSize + AV_INPUT_BUFFER_PADDING_SIZE);
		if (t->decoder->extradata != NULL) {
			memcpy(t->decoder->extradata, t->extradata, t->extradataSize);
			t->decoder->extradata_size = t->extradataSize;
		}
	}
	if (avcodec_open2(t->decoder, codec, NULL) < 0) {
		avcodec_free_context(&t->decoder);
		return -1;
	}
	return 0;
}

static int open_encoder(transcoder_t *t, int width, int height)
{
	const AVCodec *codec = avcodec_find_encoder(t->to);

	t->encoder = avcodec_alloc_context3(codec);
	t->scaled = av_frame_alloc();
	if (t->encoder == NULL || t->scaled == NULL) return -1;
	t->encoder->width = width;
	t->encoder->height = height;
	t->encoder->pix_fmt = AV_PIX_FMT_YUV420P;
	t->encoder->time_base = (AVRational) {1, 1000};
	if (t->to == AV_CODEC_ID_H264) {
		/* a packet for every picture, without lookahead */
		av_opt_set(t->encoder->priv_data, "preset", "ultrafast", 0);
		av_opt_set(t->encoder->priv_data, "tune", "zerolatency", 0);
	} else if (t->to == AV_CODEC_ID_H263) {
		/* a GOB header at every row of macroblocks, so that RFC 2190 mode A packets can start at
		   each GOB and hold those that fit the MTU */
		av_opt_set_int(t->encoder->priv_data, "ps", 1, 0);
	}
	t->scaled->format = AV_PIX_FMT_YUV420P;
	t->scaled->width = width;
	t->scaled->height = height;
	if (av_frame_get_buffer(t->scaled, 0) < 0) return -1;
	return avcodec_open2(t->encoder, codec, NULL) < 0 ? -1 : 0;
}

static void close_encoder(transcoder_t *t)
{
	avcodec_free_context(&t->encoder);
	av_frame_free(&t->scaled);
	sws_freeContext(t->scaler);
	t->scaler = NULL;
}

static void add_packet(JNIEnv *env, packets_t *out, AVPacket *packet)
{
	jbyteArray *data = realloc(out->data, (out->count + 1) * sizeof(jbyteArray));
	jbyteArray bytes;

	if (data == NULL) return;
	out->data = data;
	bytes = (*env)->NewByteArray(env, packet->size);
	if (bytes == NULL) return;
	(*env)->SetByteArrayRegion(env, bytes, 0, packet->size, (jbyte *) packet->data);
	if (out->count == 0 && packet->pts != AV_NOPTS_VALUE) out->timestamp = packet->pts;
	out->data[out->count++] = bytes;
}

static void encode_picture(JNIEnv *env, transcoder_t *t, AVFrame *picture, packets_t *out)
{
	int64_t pts = picture->best_effort_timestamp != AV_NOPTS_VALUE ? picture->best_effort_timestamp : out->timestamp;

	if (t->encoder == NULL && open_encoder(t, t->width > 0 ? t->width : picture->width,
			t->height > 0 ? t->height : picture->height) < 0) {
		close_encoder(t);
		return;
	}
	t->scaler = sws_getCachedContext(t->scaler, picture->width, picture->height, picture->format,
			t->encoder->width, t->encoder->height, AV_PIX_FMT_YUV420P, SWS_BICUBIC, NULL, NULL, NULL);
	if (t->scaler == NULL || av_frame_make_writable(t->scaled) < 0) return;
	sws_scale(t->scaler, (const uint8_t * const *) picture->data, picture->linesize, 0, picture->height,
			t->scaled->data, t->scaled->linesize);
	/* the encoders refuse a timestamp that does not grow */
	if (pts <= t->lastPts) pts = t->lastPts + 1;
	t->lastPts = pts;
	t->scaled->pts = pts;
	if (avcodec_send_frame(t->encoder, t->scaled) < 0) return;
	while (avcodec_receive_packet(t->encoder, t->packet) == 0) {
		add_packet(env, out, t->packet);
		av_packet_unref(t->packet);
	}
}

static jobject new_result(JNIEnv *env, packets_t *out)
{
	jclass cls = (*env)->FindClass(env, "com/norvanix/media/transcoder/video/TranscoderResult");
	jclass bytes = (*env)->FindClass(env, "[B");
	jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jobjectArray data = (*env)->NewObjectArray(env, out->count, bytes, NULL);
	int i;

	if (result == NULL || data == NULL) return NULL;
	for (i = 0; i < out->count; i++) {
		(*env)->SetObjectArrayElement(env, data, i, out->data[i]);
	}
	(*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "data", "[[B"), data);
	(*env)->SetLongField(env, result, (*env)->GetFieldID(env, cls, "timestamp", "J"), out->timestamp);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_open
		(JNIEnv *env, jobject self, jobject transcoderConfig)
{
	enum AVCodecID from = codec_id(env, transcoderConfig, "getFrom");
	enum AVCodecID to = codec_id(env, transcoderConfig, "getTo");
	transcoder_t *t;

	if (avcodec_find_decoder(from) == NULL || avcodec_find_encoder(to) == NULL) return 0;
	t = calloc(1, sizeof(transcoder_t));
	if (t == NULL) return 0;
	t->from = from;
	t->to = to;
	t->lastPts = INT64_MIN;
	t->picture = av_frame_alloc();
	t->packet = av_packet_alloc();
	return (jlong) (intptr_t) t;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_close
		(JNIEnv *env, jobject self, jlong transcoder)
{
	transcoder_t *t = (transcoder_t *) (intptr_t) transcoder;

	if (t == NULL) return;
	avcodec_free_context(&t->decoder);
	close_encoder(t);
	av_frame_free(&t->picture);
	av_packet_free(&t->packet);
	free(t->extradata);
	free(t);
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_transcode
		(JNIEnv *env, jobject self, jlong transcoder, jbyteArray data, jlong timestamp)
{
	transcoder_t *t = (transcoder_t *) (intptr_t) transcoder;
	packets_t out = {NULL, 0, timestamp};
	jsize n = (*env)->GetArrayLength(env, data);
	jobject result;

	if (t != NULL && t->picture != NULL && t->packet != NULL && n > 0
			&& (t->decoder != NULL || open_decoder(t) == 0) && av_new_packet(t->packet, n) == 0) {
		(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) t->packet->data);
		t->packet->pts = timestamp;
		t->packet->dts = timestamp;
		if (avcodec_send_packet(t->decoder, t->packet) == 0) {
			while (avcodec_receive_frame(t->decoder, t->picture) == 0) {
				encode_picture(env, t, t->picture, &out);
				av_frame_unref(t->picture);
			}
		}
		av_packet_unref(t->packet);
	}
	result = new_result(env, &out);
	free(out.data);
	return result;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_setExtraData
		(JNIEnv *env, jobject self, jlong transcoder, jbyteArray extra)
{
	transcoder_t *t = (transcoder_t *) (intptr_t) transcoder;
	jsize n = extra != NULL ? (*env)->GetArrayLength(env, extra) : 0;

	if (t == NULL) return;
	free(t->extradata);
	t->extradata = n > 0 ? malloc(n) : NULL;
	t->extradataSize = t->extradata != NULL ? n : 0;
	if (t->extradata != NULL) (*env)->GetByteArrayRegion(env, extra, 0, n, (jbyte *) t->extradata);
	/* the decoder reads extradata when it opens, so it opens again at the next packet */
	avcodec_free_context(&t->decoder);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_setVideoResolutions
		(JNIEnv *env, jobject self, jlong transcoder, jint width, jint height)
{
	transcoder_t *t = (transcoder_t *) (intptr_t) transcoder;

	if (t == NULL || (width == t->width && height == t->height)) return;
	t->width = width;
	t->height = height;
	/* the encoder opens again, at the new size, at the next picture */
	close_encoder(t);
}
