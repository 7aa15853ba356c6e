/*
 * Stand-in for the native receiver library librtmpPublisher.so, which can't be had: the JNI
 * functions that FlyRtmpReceiver calls, doing the receiver's work on FFmpeg's libraries. It opens
 * rtmp:// (or any URL libavformat reads), hands over 16-bit interleaved PCM in 1 or 2 channels at the
 * stream's rate and I420 frames at the output size. FFmpeg reports no pause or resume, so neither is
 * sent.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

/* FlyRtmpReceiver's event numbers. */
enum { PLAYER_STOP, PLAYER_START, PLAYER_ERROR };
#define MAX_PLAYERS 16
#define PCM_MAX (1 << 20) /* queued PCM beyond this drops its oldest bytes */

typedef struct {
	int used, playing;
	volatile int stop;
	jobject receiver;
	jmethodID eventCallback, frameCallback;
	pthread_t thread;
	char *url;
	int rate, channels, width, height; /* of the stream; 0 where it has no such part */
	int outWidth, outHeight;           /* 0 until n_SetOutputVideoSize */
	pthread_mutex_t lock;
	pthread_cond_t pcmQueued;
	uint8_t *pcm;
	int pcmLen;
} Player;

static Player players[MAX_PLAYERS];
static JavaVM *vm;

static Player *player(int id) {
	return (id >= 0 && id < MAX_PLAYERS && players[id].used) ? &players[id] : NULL;
}

static void checkException(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void sendEvent(JNIEnv *env, Player *p, int evt, int result) {
	(*env)->CallVoidMethod(env, p->receiver, p->eventCallback, evt, result);
	checkException(env);
}

static int interrupted(void *opaque) {
	return ((Player *) opaque)->stop;
}

static void queueAudio(Player *p, SwrContext *swr, AVFrame *frame) {
	int bytesPerSample = 2 * p->channels;
	int room = swr_get_out_samples(swr, frame->nb_samples);
	uint8_t *out = malloc((size_t) room * bytesPerSample);
	int samples = swr_convert(swr, &out, room, (const uint8_t **) frame->extended_data, frame->nb_samples);
	int len = samples > 0 ? samples * bytesPerSample : 0;
	pthread_mutex_lock(&p->lock);
	if (p->pcmLen + len > PCM_MAX) {
		int drop = p->pcmLen + len - PCM_MAX;
		memmove(p->pcm, p->pcm + drop, p->pcmLen - drop);
		p->pcmLen -= drop;
	}
	memcpy(p->pcm + p->pcmLen, out, len);
	p->pcmLen += len;
	pthread_cond_signal(&p->pcmQueued);
	pthread_mutex_unlock(&p->lock);
	free(out);
}

static jbyteArray toJava(JNIEnv *env, const uint8_t *data, int len) {
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) data);
	return array;
}

/* Packs the planes with strides width, width / 2 and width / 2, as FlyRtmpPlayer reads them. */
static void sendVideo(JNIEnv *env, Player *p, struct SwsContext **sws, AVFrame *frame) {
	pthread_mutex_lock(&p->lock);
	int w = p->outWidth ? p->outWidth : frame->width;
	int h = p->outHeight ? p->outHeight : frame->height;
	pthread_mutex_unlock(&p->lock);
	*sws = sws_getCachedContext(*sws, frame->width, frame->height, frame->format, w, h,
			AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
	int chromaLen = (w / 2) * ((h + 1) / 2);
	uint8_t *buf = malloc((size_t) w * h + 2 * chromaLen + 2 * w);
	uint8_t *planes[4] = { buf, buf + w * h, buf + w * h + chromaLen + w, NULL };
	int strides[4] = { w, w / 2, w / 2, 0 };
	sws_scale(*sws, (const uint8_t * const *) frame->data, frame->linesize, 0, frame->height, planes, strides);
	jbyteArray y = toJava(env, planes[0], w * h);
	jbyteArray u = toJava(env, planes[1], chromaLen);
	jbyteArray v = toJava(env, planes[2], chromaLen);
	free(buf);
	(*env)->CallVoidMethod(env, p->receiver, p->frameCallback, y, u, v, w, h);
	checkException(env);
	(*env)->DeleteLocalRef(env, y);
	(*env)->DeleteLocalRef(env, u);
	(*env)->DeleteLocalRef(env, v);
}

static void *play(void *arg) {
	Player *p = arg;
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	AVFormatContext *format = avformat_alloc_context();
	format->interrupt_callback.callback = interrupted;
	format->interrupt_callback.opaque = p;
	AVCodecContext *decoders[2] = { NULL, NULL }; /* audio, video */
	int streams[2];
	SwrContext *swr = NULL;
	struct SwsContext *sws = NULL;
	AVPacket *packet = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();

	int ret = avformat_open_input(&format, p->url, NULL, NULL);
	if (ret >= 0) {
		ret = avformat_find_stream_info(format, NULL);
	}
	for (int k = 0; ret >= 0 && k < 2; k++) {
		streams[k] = av_find_best_stream(format, k ? AVMEDIA_TYPE_VIDEO : AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
		if (streams[k] < 0) {
			continue;
		}
		const AVCodec *codec = avcodec_find_decoder(format->streams[streams[k]]->codecpar->codec_id);
		decoders[k] = avcodec_alloc_context3(codec);
		avcodec_parameters_to_context(decoders[k], format->streams[streams[k]]->codecpar);
		ret = avcodec_open2(decoders[k], codec, NULL);
	}
	if (ret >= 0 && decoders[0]) {
		AVChannelLayout layout;
		p->rate = decoders[0]->sample_rate;
		p->channels = decoders[0]->ch_layout.nb_channels > 1 ? 2 : 1;
		av_channel_layout_default(&layout, p->channels);
		ret = swr_alloc_set_opts2(&swr, &layout, AV_SAMPLE_FMT_S16, p->rate, &decoders[0]->ch_layout,
				decoders[0]->sample_fmt, decoders[0]->sample_rate, 0, NULL);
		if (ret >= 0) {
			ret = swr_init(swr);
		}
	}
	if (ret >= 0) {
		if (decoders[1]) {
			p->width = decoders[1]->width;
			p->height = decoders[1]->height;
		}
		sendEvent(env, p, PLAYER_START, 0);
		while (!p->stop && (ret = av_read_frame(format, packet)) >= 0) {
			for (int k = 0; k < 2; k++) {
				if (decoders[k] && packet->stream_index == streams[k] && avcodec_send_packet(decoders[k], packet) >= 0) {
					while (avcodec_receive_frame(decoders[k], frame) >= 0) {
						if (k == 0) {
							queueAudio(p, swr, frame);
						} else {
							sendVideo(env, p, &sws, frame);
						}
					}
				}
			}
			av_packet_unref(packet);
		}
	}
	if (!p->stop) {
		sendEvent(env, p, ret == AVERROR_EOF ? PLAYER_STOP : PLAYER_ERROR, ret);
	}

	av_frame_free(&frame);
	av_packet_free(&packet);
	sws_freeContext(sws);
	swr_free(&swr);
	avcodec_free_context(&decoders[0]);
	avcodec_free_context(&decoders[1]);
	avformat_close_input(&format);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1CreatePlayer(JNIEnv *env, jobject thiz) {
	for (int id = 0; id < MAX_PLAYERS; id++) {
		Player *p = &players[id];
		if (!p->used) {
			memset(p, 0, sizeof(*p));
			(*env)->GetJavaVM(env, &vm);
			/* Method ids from the object's own class: a native thread can't find it by name. */
			jclass cls = (*env)->GetObjectClass(env, thiz);
			p->eventCallback = (*env)->GetMethodID(env, cls, "playerEventCallback", "(II)V");
			p->frameCallback = (*env)->GetMethodID(env, cls, "onReceiveVideoFrame", "([B[B[BII)V");
			p->receiver = (*env)->NewGlobalRef(env, thiz);
			p->pcm = malloc(PCM_MAX);
			pthread_mutex_init(&p->lock, NULL);
			pthread_cond_init(&p->pcmQueued, NULL);
			p->used = 1;
			return id;
		}
	}
	return -1;
}

JNIEXPORT jint JNICALL Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1StartPlay(JNIEnv *env, jobject thiz, jint id, jstring url) {
	Player *p = player(id);
	if (!p || p->playing) {
		return -1;
	}
	const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
	free(p->url);
	p->url = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, url, chars);
	p->stop = 0;
	p->rate = p->channels = p->width = p->height = p->pcmLen = 0;
	if (pthread_create(&p->thread, NULL, play, p) != 0) {
		return -2;
	}
	p->playing = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1StopPlay(JNIEnv *env, jobject thiz, jint id) {
	Player *p = player(id);
	if (p && p->playing) {
		p->stop = 1;
		pthread_join(p->thread, NULL);
		p->playing = 0;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1DestroyPlayer(JNIEnv *env, jobject thiz, jint id) {
	Player *p = player(id);
	if (p) {
		Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1StopPlay(env, thiz, id);
		(*env)->DeleteGlobalRef(env, p->receiver);
		free(p->pcm);
		free(p->url);
		pthread_mutex_destroy(&p->lock);
		pthread_cond_destroy(&p->pcmQueued);
		p->used = 0;
	}
}

JNIEXPORT void JNICALL Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1SetOutputVideoSize(JNIEnv *env, jobject thiz, jint id, jint width, jint height) {
	Player *p = player(id);
	if (p) {
		pthread_mutex_lock(&p->lock);
		p->outWidth = width;
		p->outHeight = height;
		pthread_mutex_unlock(&p->lock);
	}
}

JNIEXPORT jintArray JNICALL Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1GetAudioVideoInfo(JNIEnv *env, jobject thiz, jint id) {
	jint info[4] = { 0, 0, 0, 0 };
	Player *p = player(id);
	if (p) {
		pthread_mutex_lock(&p->lock);
		info[0] = p->rate;
		info[1] = p->channels;
		if (p->width > 0) {
			info[2] = p->outWidth ? p->outWidth : p->width;
			info[3] = p->outHeight ? p->outHeight : p->height;
		}
		pthread_mutex_unlock(&p->lock);
	}
	jintArray array = (*env)->NewIntArray(env, 4);
	(*env)->SetIntArrayRegion(env, array, 0, 4, info);
	return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_lorvalio_sixshot_player_FlyRtmpReceiver_n_1GetAudioData(JNIEnv *env, jobject thiz, jint id, jint dataToRead) {
	Player *p = player(id);
	if (!p) {
		return (*env)->NewByteArray(env, 0);
	}
	pthread_mutex_lock(&p->lock);
	if (p->pcmLen == 0) {
		struct timeval now;
		gettimeofday(&now, NULL);
		long nanos = now.tv_usec * 1000L + 100000000L; /* wait 100 ms at most */
		struct timespec until = { now.tv_sec + nanos / 1000000000L, nanos % 1000000000L };
		pthread_cond_timedwait(&p->pcmQueued, &p->lock, &until);
	}
	int len = dataToRead < p->pcmLen ? dataToRead : p->pcmLen;
	jbyteArray array = toJava(env, p->pcm, len);
	memmove(p->pcm, p->pcm + len, p->pcmLen - len);
	p->pcmLen -= len;
	pthread_mutex_unlock(&p->lock);
	return array;
}
