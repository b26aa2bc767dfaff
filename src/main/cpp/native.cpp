/*
 * The JNI library "native" behind com.zalvoro.ar.ArPainting, over OpenCV.
 * applyColor recolours the region around each keypoint: the pixels connected to the point whose
 * colour lies within a tolerance of the point's own colour take the matching colour of `colors`
 * (Android ARGB ints), blended by transparencey / 10 (6 gives 60 % of the new colour); all other
 * pixels keep theirs. The output is an RGBA image of the input's size. The tolerance is
 * DEFAULT_TOLERANCE plus maxSliderValue, per channel on 0..255. The regions are found on a copy
 * scaled so that its longer side is at most `resolution` pixels. indoor and live are accepted
 * and change nothing.
 * calculateMovement keeps the previous frame and returns the shift {dx, dy} in pixels of the new
 * frame against it, by phase correlation of the grey images; {0, 0} on the first frame or when
 * the frame size changes.
 */
#include <jni.h>
#include <algorithm>
#include <cmath>
#include <mutex>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

static const double DEFAULT_TOLERANCE = 20.0;

extern "C" JNIEXPORT void JNICALL
Java_com_zalvoro_ar_ArPainting_applyColor(JNIEnv *env, jobject, jint resolution, jlong points,
                                          jfloat maxSliderValue, jboolean, jfloat transparencey,
                                          jlong output, jlong image, jint, jint, jintArray colors,
                                          jboolean)
{
    const cv::Mat &in = *reinterpret_cast<cv::Mat *>(image);
    const cv::Mat &keypoints = *reinterpret_cast<cv::Mat *>(points);
    cv::Mat &out = *reinterpret_cast<cv::Mat *>(output);
    in.copyTo(out);

    double scale = 1.0;
    int longer = std::max(in.cols, in.rows);
    if (resolution > 0 && longer > resolution) scale = double(resolution) / longer;
    cv::Mat small, rgb;
    cv::resize(in, small, cv::Size(), scale, scale, cv::INTER_AREA);
    cv::cvtColor(small, rgb, cv::COLOR_RGBA2RGB);

    double tolerance = DEFAULT_TOLERANCE + std::max(0.0f, maxSliderValue);
    double alpha = std::min(1.0, std::max(0.0, transparencey / 10.0));
    jsize nColors = env->GetArrayLength(colors);
    jint *argb = env->GetIntArrayElements(colors, nullptr);
    // A keypoint row holds x, y, size, angle, response, octave, class id as floats.
    for (int i = 0; i < keypoints.rows && i < nColors; i++) {
        const float *kp = keypoints.ptr<float>(i);
        cv::Point seed(int(kp[0] * scale), int(kp[1] * scale));
        if (seed.x < 0 || seed.y < 0 || seed.x >= rgb.cols || seed.y >= rgb.rows) continue;
        cv::Mat mask = cv::Mat::zeros(rgb.rows + 2, rgb.cols + 2, CV_8UC1);
        cv::Scalar diff(tolerance, tolerance, tolerance);
        cv::floodFill(rgb, mask, seed, cv::Scalar(), nullptr, diff, diff,
                      4 | cv::FLOODFILL_MASK_ONLY | cv::FLOODFILL_FIXED_RANGE | (255 << 8));
        cv::Mat region;
        cv::resize(mask(cv::Rect(1, 1, rgb.cols, rgb.rows)), region, in.size(), 0, 0, cv::INTER_NEAREST);

        uint32_t c = uint32_t(argb[i]);
        double colour[4] = {double((c >> 16) & 0xff), double((c >> 8) & 0xff), double(c & 0xff), 0};
        for (int y = 0; y < out.rows; y++) {
            cv::Vec4b *row = out.ptr<cv::Vec4b>(y);
            const uchar *inside = region.ptr<uchar>(y);
            for (int x = 0; x < out.cols; x++) {
                if (!inside[x]) continue;
                for (int k = 0; k < 3; k++)
                    row[x][k] = cv::saturate_cast<uchar>((1.0 - alpha) * row[x][k] + alpha * colour[k]);
            }
        }
    }
    env->ReleaseIntArrayElements(colors, argb, JNI_ABORT);
}

static std::mutex previousLock;
static cv::Mat previous;

extern "C" JNIEXPORT jintArray JNICALL
Java_com_zalvoro_ar_ArPainting_calculateMovement(JNIEnv *env, jobject, jlong newImage)
{
    const cv::Mat &in = *reinterpret_cast<cv::Mat *>(newImage);
    cv::Mat grey, current;
    cv::cvtColor(in, grey, in.channels() == 4 ? cv::COLOR_RGBA2GRAY : cv::COLOR_RGB2GRAY);
    grey.convertTo(current, CV_64F);

    jint shift[2] = {0, 0};
    {
        std::lock_guard<std::mutex> guard(previousLock);
        if (!previous.empty() && previous.size() == current.size()) {
            cv::Point2d d = cv::phaseCorrelate(previous, current);
            shift[0] = jint(std::lround(d.x));
            shift[1] = jint(std::lround(d.y));
        }
        previous = current;
    }
    jintArray result = env->NewIntArray(2);
    env->SetIntArrayRegion(result, 0, 2, shift);
    return result;
}
