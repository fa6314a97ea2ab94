/* Stand-in for the maker's digit predictor library "opencv_dll" (com.milera.ias.java.OpenCvDll). JNA opens it
 * globally, and OpenCV 4 symbols there would displace those of OpenCV 2.4 (libopencv_java2413) in the same
 * process, so the work is done by libopencv_dll_dnn.so (opencv_dll_dnn.cpp), opened beside it privately. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int (*dnnInitSession)(const char*, const char*);
static int (*dnnPredict)(const char*);

static int loadDnn(void) {
	Dl_info info;
	char path[4096];
	char *slash;
	void *h;
	pthread_mutex_lock(&lock);
	if (dnnPredict == NULL && dladdr((void *)&loadDnn, &info) != 0 && info.dli_fname != NULL) {
		snprintf(path, sizeof(path), "%s", info.dli_fname);
		slash = strrchr(path, '/');
		snprintf(slash != NULL ? slash + 1 : path, sizeof(path) - (slash != NULL ? slash + 1 - path : 0),
				"libopencv_dll_dnn.so");
		h = dlopen(path, RTLD_NOW | RTLD_LOCAL);
		if (h == NULL) {
			fprintf(stderr, "opencv_dll: %s\n", dlerror());
		} else {
			dnnInitSession = (int (*)(const char*, const char*))dlsym(h, "dnnInitSession");
			dnnPredict = (int (*)(const char*))dlsym(h, "dnnPredict");
		}
	}
	pthread_mutex_unlock(&lock);
	return dnnPredict != NULL && dnnInitSession != NULL ? 0 : -1;
}

int initSession(const char* model, const char* weights) {
	if (loadDnn() != 0) {
		return -1;
	}
	return dnnInitSession(model, weights);
}

int predict(const char* fileName) {
	if (loadDnn() != 0) {
		return -1;
	}
	return dnnPredict(fileName);
}
