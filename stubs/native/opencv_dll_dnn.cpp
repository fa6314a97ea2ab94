// Part of the stand-in for the maker's digit predictor "opencv_dll", loaded privately by opencv_dll.c: hands
// the work on to OpenCV 4's dnn module, which reads the Caffe model (lenet.prototxt + lenet.caffemodel).
#include <mutex>
#include <opencv2/core.hpp>
#include <opencv2/dnn.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

static cv::dnn::Net net;
static bool loaded = false;
static std::mutex lock;

// Loads the model; 0 on success, -1 when it cannot be read.
extern "C" int dnnInitSession(const char* model, const char* weights) {
	std::lock_guard<std::mutex> guard(lock);
	try {
		net = cv::dnn::readNetFromCaffe(model, weights);
		loaded = !net.empty();
	} catch (const cv::Exception&) {
		loaded = false;
	}
	return loaded ? 0 : -1;
}

// The digit in the image file: grey, white digit on black (a mostly light image is inverted), 28x28, 0..1.
// -1 when there is no model or the file cannot be read.
extern "C" int dnnPredict(const char* fileName) {
	std::lock_guard<std::mutex> guard(lock);
	if (!loaded) {
		return -1;
	}
	cv::Mat img = cv::imread(fileName, cv::IMREAD_GRAYSCALE);
	if (img.empty()) {
		return -1;
	}
	if (cv::mean(img)[0] > 127) {
		img = 255 - img;
	}
	cv::resize(img, img, cv::Size(28, 28), 0, 0, cv::INTER_AREA);
	net.setInput(cv::dnn::blobFromImage(img, 1.0 / 255));
	cv::Mat prob = net.forward();
	cv::Point best;
	cv::minMaxLoc(prob.reshape(1, 1), nullptr, nullptr, nullptr, &best);
	return best.x;
}
