/*
 * The native half of lightfilter.LightFilterHelper: a seeded plasma pattern and the colour
 * adjustments of a filter preset. Pixels are read and written through Bitmap.getPixels and
 * setPixels called over JNI, so nothing depends on the platform's bitmap library.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define PI 3.14159265358979f

static float clampf(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

static float smoothstep(float e0, float e1, float x) {
    if (e1 <= e0) return x < e0 ? 0.f : 1.f;
    float t = clampf((x - e0) / (e1 - e0), 0.f, 1.f);
    return t * t * (3.f - 2.f * t);
}

static int channel(float v) { return (int) lroundf(clampf(v, 0.f, 255.f)); }

/* Reads the bitmap's pixels into a new int[]; width and height go to w and h. */
static jintArray readPixels(JNIEnv *env, jobject bitmap, jint *w, jint *h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           pixels, 0, *w, 0, 0, *w, *h);
    return pixels;
}

static void writePixels(JNIEnv *env, jobject bitmap, jintArray pixels, jint w, jint h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           pixels, 0, w, 0, 0, w, h);
}

/* A phase in [0, 2 pi) from the seed's sequence. */
static float nextPhase(unsigned int *state) {
    *state = *state * 1103515245u + 12345u;
    return ((*state >> 16) & 0x7fff) / 32768.f * 2.f * PI;
}

static float blend(int mode, float base, float layer) {
    switch (mode) {
        case 1: return 255.f - (255.f - base) * (255.f - layer) / 255.f;            /* screen */
        case 2: return base * layer / 255.f;                                         /* multiply */
        case 3: return base < 128.f ? 2.f * base * layer / 255.f                     /* overlay */
                                    : 255.f - 2.f * (255.f - base) * (255.f - layer) / 255.f;
        case 4: return fminf(255.f, base + layer);                                   /* add */
        default: return layer;                                                       /* normal */
    }
}

/*
 * Type 0 draws nothing; type 2 draws rings about the centre; any other type draws crossing
 * waves. The pattern's period is scale times the shorter side, turned by angle degrees, and its
 * strength (pattern times intensity) mixes the blended colour in at the given opacity.
 */
JNIEXPORT void JNICALL
Java_com_bramerel_collage_musically_grid_lightfilter_LightFilterHelper_renderPlasma2(
        JNIEnv *env, jclass clazz, jobject bitmap, jint type, jint color, jfloat scale, jfloat intensity,
        jint blendMode, jfloat opacity, jfloat angle, jint seed) {
    if (type == 0) return;
    jint w, h;
    jintArray array = readPixels(env, bitmap, &w, &h);
    jint *px = (*env)->GetIntArrayElements(env, array, NULL);
    unsigned int state = (unsigned int) seed;
    float p1 = nextPhase(&state), p2 = nextPhase(&state), p3 = nextPhase(&state), p4 = nextPhase(&state);
    float size = (scale > 0 ? scale : 1.f) * (w < h ? w : h);
    float ca = cosf(angle * PI / 180.f), sa = sinf(angle * PI / 180.f);
    float lr = (color >> 16) & 0xff, lg = (color >> 8) & 0xff, lb = color & 0xff;
    for (jint y = 0; y < h; y++) {
        for (jint x = 0; x < w; x++) {
            float cx = x - w / 2.f, cy = y - h / 2.f;
            float u = (cx * ca + cy * sa) / size, v = (-cx * sa + cy * ca) / size;
            float p;
            if (type == 2) {
                p = 0.5f + 0.5f * sinf(2.f * PI * hypotf(u, v) + p1);
            } else {
                p = 0.5f + (sinf(2.f * PI * u + p1) + sinf(2.f * PI * v + p2)
                            + sinf(2.f * PI * (u + v) / 1.5f + p3) + sinf(2.f * PI * hypotf(u, v) + p4)) / 8.f;
            }
            float a = clampf(p * intensity, 0.f, 1.f) * clampf(opacity, 0.f, 1.f);
            jint c = px[y * w + x];
            float r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            r += (blend(blendMode, r, lr) - r) * a;
            g += (blend(blendMode, g, lg) - g) * a;
            b += (blend(blendMode, b, lb) - b) * a;
            px[y * w + x] = (c & 0xff000000) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
        }
    }
    (*env)->ReleaseIntArrayElements(env, array, px, 0);
    writePixels(env, bitmap, array, w, h);
}

/*
 * In this order: the composite curve, the red, green and blue curves, brightness (added),
 * contrast (percent about mid grey), hue (degrees about the grey axis), saturation (a factor),
 * exposure (stops), highlights and shadows (-1 to 1 on the bright and dark tones), temperature
 * (warmer above 0), tint (its colour mixed in by its alpha), a vignette darkening by amount from
 * radius over feather (distances from the rectangle's centre, 1 at its corners), and grain.
 */
JNIEXPORT void JNICALL
Java_com_bramerel_collage_musically_grid_lightfilter_LightFilterHelper_applyAdjustment(
        JNIEnv *env, jclass clazz, jobject bitmap, jintArray compositeCurve, jintArray redCurve,
        jintArray greenCurve, jintArray blueCurve, jint brightness, jint contrast, jint hue,
        jfloat saturation, jfloat exposure, jfloat highlights, jfloat shadows, jfloat temperature,
        jint tintColor, jfloat vignetteAmount, jfloat vignetteRadius, jfloat vignetteFeather,
        jint left, jint top, jint right, jint bottom, jfloat grainAmount) {
    jint w, h;
    jintArray array = readPixels(env, bitmap, &w, &h);
    jint *px = (*env)->GetIntArrayElements(env, array, NULL);
    jint comp[256], red[256], green[256], blue[256];
    (*env)->GetIntArrayRegion(env, compositeCurve, 0, 256, comp);
    (*env)->GetIntArrayRegion(env, redCurve, 0, 256, red);
    (*env)->GetIntArrayRegion(env, greenCurve, 0, 256, green);
    (*env)->GetIntArrayRegion(env, blueCurve, 0, 256, blue);

    float contrastFactor = (100.f + contrast) / 100.f;
    float exposureFactor = powf(2.f, exposure);
    /* Hue rotation about the grey axis, with the luminance weights kept. */
    float cosH = cosf(hue * PI / 180.f), sinH = sinf(hue * PI / 180.f);
    float m[9] = {
        0.213f + cosH * 0.787f - sinH * 0.213f, 0.715f - cosH * 0.715f - sinH * 0.715f, 0.072f - cosH * 0.072f + sinH * 0.928f,
        0.213f - cosH * 0.213f + sinH * 0.143f, 0.715f + cosH * 0.285f + sinH * 0.140f, 0.072f - cosH * 0.072f - sinH * 0.283f,
        0.213f - cosH * 0.213f - sinH * 0.787f, 0.715f - cosH * 0.715f + sinH * 0.715f, 0.072f + cosH * 0.928f + sinH * 0.072f
    };
    float tintA = ((tintColor >> 24) & 0xff) / 255.f;
    float tintR = (tintColor >> 16) & 0xff, tintG = (tintColor >> 8) & 0xff, tintB = tintColor & 0xff;
    float vcx = (left + right) / 2.f, vcy = (top + bottom) / 2.f;
    float vhw = (right - left) / 2.f, vhh = (bottom - top) / 2.f;

    for (jint y = 0; y < h; y++) {
        for (jint x = 0; x < w; x++) {
            jint c = px[y * w + x];
            float r = red[channel(comp[(c >> 16) & 0xff])];
            float g = green[channel(comp[(c >> 8) & 0xff])];
            float b = blue[channel(comp[c & 0xff])];
            r += brightness; g += brightness; b += brightness;
            r = (r - 128.f) * contrastFactor + 128.f;
            g = (g - 128.f) * contrastFactor + 128.f;
            b = (b - 128.f) * contrastFactor + 128.f;
            if (hue != 0) {
                float r0 = r, g0 = g, b0 = b;
                r = m[0] * r0 + m[1] * g0 + m[2] * b0;
                g = m[3] * r0 + m[4] * g0 + m[5] * b0;
                b = m[6] * r0 + m[7] * g0 + m[8] * b0;
            }
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            r = grey + (r - grey) * saturation;
            g = grey + (g - grey) * saturation;
            b = grey + (b - grey) * saturation;
            r *= exposureFactor; g *= exposureFactor; b *= exposureFactor;
            float lum = clampf((0.299f * r + 0.587f * g + 0.114f * b) / 255.f, 0.f, 1.f);
            float tone = 64.f * (highlights * smoothstep(0.5f, 1.f, lum) + shadows * (1.f - smoothstep(0.f, 0.5f, lum)));
            r += tone; g += tone; b += tone;
            r += temperature * 40.f;
            b -= temperature * 40.f;
            r += (tintR - r) * tintA;
            g += (tintG - g) * tintA;
            b += (tintB - b) * tintA;
            if (vignetteAmount != 0 && vhw > 0 && vhh > 0) {
                float dx = (x - vcx) / vhw, dy = (y - vcy) / vhh;
                float d = sqrtf((dx * dx + dy * dy) / 2.f);
                float dark = 1.f - vignetteAmount * smoothstep(vignetteRadius, vignetteRadius + vignetteFeather, d);
                r *= dark; g *= dark; b *= dark;
            }
            if (grainAmount != 0) {
                unsigned int n = (unsigned int) (x * 73856093) ^ (unsigned int) (y * 19349663);
                n = n * 1103515245u + 12345u;
                float noise = (((n >> 16) & 0x7fff) / 16383.5f - 1.f) * grainAmount * 64.f;
                r += noise; g += noise; b += noise;
            }
            px[y * w + x] = (c & 0xff000000) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
        }
    }
    (*env)->ReleaseIntArrayElements(env, array, px, 0);
    writePixels(env, bitmap, array, w, h);
}
