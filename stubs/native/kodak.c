/* Stand-in for the scanner library "kodak" (com.milera.ias.java.kodak.KodakDll): one scanner with one sheet in
 * its feeder; Scan writes the page images into the given folder and reports them through the callbacks. */
#include <pthread.h>
#include <sys/time.h>
#include "bmp.h"

typedef void (*file_cb_t)(int index, const char *path);
typedef void (*end_cb_t)(void);
typedef void (*error_cb_t)(int code);

static file_cb_t fileCb;
static end_cb_t endCb;
static error_cb_t errorCb;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned int sheet = 0;

/* Keeps the callbacks and returns the list of scanners. */
const char* Init(file_cb_t fileCallback, end_cb_t endCallback, error_cb_t errorCallback) {
	fileCb = fileCallback;
	endCb = endCallback;
	errorCb = errorCallback;
	return "[{\"Name\":\"Kodak Scanner (stand-in)\",\"Serial\":\"STANDIN0001\"}]";
}

/* Scans the sheet on the calling thread: one page, two with duplex, A4 at the given dpi (200 when it is not
 * a dpi). Calls the file callback per page and the end callback, or the error callback with 1 when a page
 * cannot be written. Returns 0, or -1 on failure. */
int Scan(const char *dir, int sizeType, int duplex, int resolution, int index, int color, int light, int quality) {
	struct timeval tv;
	char path[1024];
	unsigned int n;
	int dpi = (resolution >= 50 && resolution <= 600) ? resolution : 200;
	int w = dpi * 827 / 100, h = dpi * 1169 / 100;
	int pages = duplex ? 2 : 1, i;
	pthread_mutex_lock(&lock);
	n = ++sheet;
	pthread_mutex_unlock(&lock);
	gettimeofday(&tv, NULL);
	for (i = 1; i <= pages; i++) {
		snprintf(path, sizeof(path), "%s/scan_%ld%03ld_%u_%d.bmp", dir,
				(long)tv.tv_sec, (long)(tv.tv_usec / 1000), n, i);
		if (bmp_write_page(path, w, h, w, h, 245, dpi) != 0) {
			if (errorCb != NULL) {
				errorCb(1);
			}
			return -1;
		}
		if (fileCb != NULL) {
			fileCb(i, path);
		}
	}
	if (endCb != NULL) {
		endCb();
	}
	return 0;
}
