/* Stand-in for the document camera library "gpy" (com.milera.ias.java.JNATestDll): a camera that is always
 * present; InitGPY holds the camera thread until Close, SaveIMG writes a plain page into ./tempFile/. */
#include <pthread.h>
#include <sys/stat.h>
#include <sys/time.h>
#include "bmp.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static int closePending = 0; /* a Close not yet taken by an InitGPY */
static unsigned int shot = 0;
static __thread char pathBuf[256];

/* Opens the camera and holds the calling thread until Close; a Close that came first ends it at once. */
int InitGPY(void) {
	pthread_mutex_lock(&lock);
	while (closePending == 0) {
		pthread_cond_wait(&cond, &lock);
	}
	closePending = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

int Close(void) {
	pthread_mutex_lock(&lock);
	closePending = 1;
	pthread_cond_broadcast(&cond);
	pthread_mutex_unlock(&lock);
	return 0;
}

int DevState(void) {
	return 0;
}

const char* GetFriendlyName(int index, int size) {
	return "GPY Document Camera (stand-in)";
}

/* Writes the current frame (a white page on a grey desk) and returns its path. */
const char* SaveIMG(void) {
	struct timeval tv;
	unsigned int n;
	pthread_mutex_lock(&lock);
	n = ++shot;
	pthread_mutex_unlock(&lock);
	gettimeofday(&tv, NULL);
	mkdir("./tempFile", 0755);
	snprintf(pathBuf, sizeof(pathBuf), "./tempFile/gpy_%ld%03ld_%u.bmp",
			(long)tv.tv_sec, (long)(tv.tv_usec / 1000), n);
	if (bmp_write_page(pathBuf, 1600, 1200, 800, 1130, 90, 150) != 0) {
		return "";
	}
	return pathBuf;
}

int Show(void) {
	return 0;
}

int Hide(void) {
	return 0;
}
